/*
 * Talks to the game's FTP file server. open connects and logs in anonymously, then the listing
 * calls walk the server tree recursively and the download calls stream files into the game
 * directory. Every call shares one FTPClient connection and the download counters. So open comes
 * first and close last, and calls must not overlap. getRemoteFiles records dirToExclude, which
 * downloadMissingFile later strips from server paths. Each download, finished or failed, advances
 * the overall progress toward the total given to setTotalFilesToDownload.
 */
package ftp

import java.io.File
import java.io.IOException
import java.util.Date
import models.LogType
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPFile
import props.DATA_CUSTOM_LOCAL_FTP_IP
import props.DATA_CUSTOM_LOCAL_FTP_PORT
import props.getDataProperties
import props.getProperties
import utils.addLauncherLog
import utils.createGameDirectory
import utils.setFileDownloadMessage
import utils.setFileDownloadProgress
import utils.setFullDownloadMessage
import utils.setFullDownloadProgress

// MD5 manifest at the server's root, one "hash  path" line per game file, as md5sum writes it
private const val MANIFEST_FILE = "manifest.md5"

/**
 * The game's file server: lists the game files under ftpDir and downloads them into the game dir.
 */
class FtpClient {
    private val client = FTPClient()
    /**
     * Server prefix recorded by getRemoteFiles and removed from server paths to build local ones;
     * it stays empty until then.
     */
    private var dirToExclude = ""
    private var totalFilesToDownload = 0
    private var filesDownloaded = 0

    /** Connects and logs in; false, with the failure logged, when the file server can't be reached. */
    fun open(): Boolean {
        val gameDir = createGameDirectory()
        // A host or port saved in the game dir's data.properties wins, and an empty value falls
        // back to config.properties.
        val host = getDataProperties(gameDir, DATA_CUSTOM_LOCAL_FTP_IP).ifEmpty { getProperties("ftpHost") }
        val port = getDataProperties(gameDir, DATA_CUSTOM_LOCAL_FTP_PORT).ifEmpty { getProperties("ftpPort") }
        filesDownloaded = 0
        return try {
            // A port that isn't a number throws here and ends in the same logged false.
            client.connect(host, port.toInt())
            if (!client.login("anonymous", "anonymous")) throw IOException(client.replyString.trim())
            // Passive mode and binary type are set after login and before any transfer; binary
            // keeps the file bytes unchanged.
            client.enterLocalPassiveMode()
            client.setFileType(FTP.BINARY_FILE_TYPE)
            true
        } catch (e: Exception) {
            addLauncherLog("failed to connect to the file server $host:$port: ${e.message}", LogType.Error)
            false
        }
    }

    fun close() {
        try {
            if (client.isConnected) client.disconnect()
        } catch (e: IOException) {
            addLauncherLog("failed to close the file server connection: ${e.message}", LogType.Error)
        }
    }

    /**
     * Also resets the count, so the overall progress restarts at 0 of the new total.
     */
    fun setTotalFilesToDownload(total: Int) {
        totalFilesToDownload = total
        filesDownloaded = 0
    }

    fun getTotalFileCount() = totalFilesToDownload

    /**
     * Walks dirToExclude/remoteDir on the server. Returns each game file as (name, modified date,
     * size) and adds (name, server path, size) to files; dirToExclude is left out of local paths.
     */
    fun getRemoteFiles(
        remoteDir: String,
        dirToExclude: String,
        files: MutableList<Triple<String, String, Long>>
    ): List<Triple<String, Date, Long>> {
        this.dirToExclude = dirToExclude
        val remoteFileData = mutableListOf<Triple<String, Date, Long>>()
        // With dirToExclude "/client" and remoteDir "", the trailing slash is trimmed and the walk
        // starts at "/client". A file then comes back with the path "/client/misc/readme.txt". A
        // listing without a timestamp gets the epoch date.
        walk("$dirToExclude/$remoteDir".trimEnd('/')) { path, file ->
            remoteFileData.add(Triple(file.name, file.timestamp?.time ?: Date(0), file.size))
            files.add(Triple(file.name, path, file.size))
        }
        return remoteFileData
    }

    /**
     * Reads manifest.md5 from the login directory and keys each hash by file name only. For
     * example, "ABC123  ./misc/readme.txt" becomes "readme.txt" to "abc123". Lines without two
     * fields are dropped, and a later file of the same name replaces an earlier one. A missing
     * manifest gives null, and completePendingCommand runs only after a stream was read.
     */
    fun downloadManifest(): Map<String, String>? = try {
        client.retrieveFileStream(MANIFEST_FILE)?.bufferedReader()?.use { reader ->
            reader.readLines().map { it.trim().split(Regex("\\s+"), limit = 2) }.filter { it.size == 2 }
                .associate { (hash, path) -> path.substringAfterLast('/') to hash.lowercase() }
        }?.also { client.completePendingCommand() }
    } catch (e: IOException) {
        addLauncherLog("failed to read the file manifest: ${e.message}", LogType.Error)
        null
    }

    /**
     * Local paths drop the remoteDir prefix, so "/client/data/a.tre" under remoteDir "/client"
     * lands at localDir/data/a.tre.
     */
    fun downloadAllFilesInDirectory(localDir: String, remoteDir: String) {
        walk(remoteDir) { path, file ->
            download(path, File(localDir, path.removePrefix(remoteDir).trimStart('/')), file.size)
        }
    }

    /**
     * item.second is a full server path. If its size can't be listed, the size is 0 and only the
     * byte count is shown, with no per-file fraction.
     */
    fun downloadMissingFile(item: Pair<String, String>) {
        val size = try {
            client.listFiles(item.second).firstOrNull()?.size ?: 0L
        } catch (e: IOException) {
            0L
        }
        download(item.second, File(createGameDirectory(), item.second.removePrefix(dirToExclude).trimStart('/')), size)
    }

    /**
     * Goes depth first through directories. A listing that fails is logged and only that subtree
     * is skipped. Entries that are neither file nor directory are ignored.
     */
    private fun walk(dir: String, onFile: (String, FTPFile) -> Unit) {
        try {
            client.listFiles(dir).filter { it.name != "." && it.name != ".." }.forEach { file ->
                val path = "$dir/${file.name}"
                if (file.isDirectory) walk(path, onFile) else if (file.isFile) onFile(path, file)
            }
        } catch (e: IOException) {
            addLauncherLog("failed to list \"$dir\": ${e.message}", LogType.Error)
        }
    }

    /**
     * Failures are logged rather than thrown, so one bad file doesn't stop the rest of a batch.
     */
    private fun download(remotePath: String, localFile: File, size: Long) {
        setFileDownloadProgress(0f)
        try {
            localFile.parentFile?.mkdirs()
            val input = client.retrieveFileStream(remotePath)
                ?: throw IOException(client.replyString.trim())
            var done = 0L
            input.use {
                localFile.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        output.write(buffer, 0, read)
                        done += read
                        // With size 0 the fraction is skipped instead of dividing by zero.
                        if (size > 0) setFileDownloadProgress(done.toFloat() / size)
                        setFileDownloadMessage(
                            "${localFile.name}: ${done.toReadableBytes(size)} of ${size.toReadableBytes(size)}"
                        )
                    }
                }
            }
            // The transfer is confirmed after the stream is closed; otherwise the next command on
            // the connection would read this reply.
            if (!client.completePendingCommand()) throw IOException(client.replyString.trim())
        } catch (e: IOException) {
            addLauncherLog("failed to download \"$remotePath\": ${e.message}", LogType.Error)
        }
        // Failed files count too, so the overall fraction can reach 1. With a total of 0 only the
        // message is set, not the fraction.
        filesDownloaded++
        if (totalFilesToDownload > 0) setFullDownloadProgress(filesDownloaded.toFloat() / totalFilesToDownload)
        setFullDownloadMessage("$filesDownloaded of $totalFilesToDownload files downloaded")
    }
}
