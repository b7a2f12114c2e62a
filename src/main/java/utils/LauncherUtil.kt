/*
 * Holds the launcher's shared Compose state and the top-level operations that act on it: checking
 * and downloading game files over FTP, updating the launcher, starting the client, polling server
 * status and rewriting user.cfg. Startup calls checkForUpdates, which lists the remote files on a
 * background thread and passes them to checkGameStatus. That function compares them with the files
 * on disk, fills missingFiles and sets launcherState, which decides whether the UI offers
 * downloadGame, updateGame or play. updateGame downloads only what missingFiles holds, so a status
 * check must run first, and it then copies the saved settings back into user.cfg. The FTP jobs run
 * on plain threads that share the one ftpClient, and they report to the UI only through the state
 * holders declared below.
 */
package utils

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy

import com.google.gson.Gson
import com.google.gson.JsonObject

import ftp.FtpClient

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

import java.awt.Desktop
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Date

import kotlinx.coroutines.runBlocking

import ktor.getSecuraApi

import models.LauncherState
import models.LogType
import models.ServerStatus
import models.UpdateNote

import props.DATA_4K_UI_ENABLED
import props.DATA_AUTO_LOGIN
import props.DATA_DEBUG_STRINGS_ENABLED
import props.DATA_FILE
import props.DATA_HAS_LAUNCHED_SETUP
import props.DATA_PASSWORD
import props.DATA_SHOW_DEBUG_EXAMINE_ENABLED
import props.DATA_SHOW_OBJECT_IDS_ENABLED
import props.DATA_USERNAME
import props.LAUNCHER_CONFIG_GAME_DIR
import props.getDataProperties
import props.getLauncherConfig
import props.getProperties
import props.updateDataProperties

/**
 * Current step of the launcher flow, read by the UI to pick the available action; checkGameStatus
 * never replaces DownloadLauncherUpdate, so a pending launcher update outranks any game-file
 * state.
 */
var launcherState = mutableStateOf<LauncherState>(LauncherState.CheckingGameFileStatus)
/**
 * Each entry pairs a message with its LogType; addLauncherLog replaces the whole list instead of
 * mutating it, so the state holder sees a new value on every append.
 */
val launcherLogs = mutableStateOf<List<Pair<String, LogType>>>(mutableListOf())
/**
 * These four holders are set to 0f and "" when a download starts and to 1f at its end, so progress
 * runs as a fraction from 0 to 1.
 */
var fileDownloadProgress = mutableStateOf(0f)
var fileDownloadMessage = mutableStateOf("")
var fullDownloadProgress = mutableStateOf(0f)
var fullDownloadMessage = mutableStateOf("")
// setServerUpdateNotes refills the shown list in place, so an equal new list must still recompose
val updateNotes = mutableStateOf<MutableList<UpdateNote>>(mutableListOf(), neverEqualPolicy())
/**
 * Each pair holds a remote file's name and the second field of its remote entry, which
 * downloadMissingFile receives as is; as a set, a repeated check adds no second copy of an
 * identical pair.
 */
var missingFiles = mutableSetOf<Pair<String, String>>()
var gameServerStatus = mutableStateOf(ServerStatus.Offline)
var loginServerStatus = mutableStateOf(ServerStatus.Offline)
/**
 * Player count shown by the UI; getServerPopulation resets it to 0 when the status reply can't be
 * parsed.
 */
var serverPopulation = mutableStateOf(0)
val launcherBackgroundImages = listOf(
    "beastmaster.png",
    "bounty_hunter.png",
    "commando.png",
    "entertainer.png",
    "jedi.png",
    "medic.png",
    "officer.png",
    "smuggler.png",
    "spy.png",
    "trader.png"
)
/**
 * One background is chosen at random when this state is first created.
 */
var launcherBackgroundImage = mutableStateOf(launcherBackgroundImages.random())

/**
 * Single client shared by every background job; each job opens it before its FTP work and closes
 * it afterwards.
 */
val ftpClient = FtpClient()

/**
 * Called from several worker threads at once; the copy, append and assign steps run under one
 * lock, so two concurrent appends can't both copy the old list and lose an entry.
 */
@Synchronized
fun addLauncherLog(message: String, logType: LogType = LogType.Normal) {
    val tempList = mutableListOf<Pair<String, LogType>>()
    tempList.addAll(launcherLogs.value)
    tempList.add(Pair(message, logType))
    launcherLogs.value = tempList
}

fun setFileDownloadMessage(message: String) {
    fileDownloadMessage.value = message
}

fun setFullDownloadMessage(message: String) {
    fullDownloadMessage.value = message
}

fun setFileDownloadProgress(progress: Float) {
    fileDownloadProgress.value = progress
}

fun setFullDownloadProgress(progress: Float) {
    fullDownloadProgress.value = progress
}

fun setLauncherState(state: LauncherState) {
    launcherState.value = state
}

fun getLauncherState() = launcherState.value

/**
 * The file check starts first, and then the periodic background tasks are started.
 */
fun applicationInitialization() {
    checkForUpdates()

    // startup background launcher tasks
    periodicTaskCheckLauncherNeedsUpdating()
    periodicTaskGetUpdateNotes()
    periodicTaskGetServerStatus()
    periodicChangeLauncherBackground()
}

/**
 * Returns at once; the empty list is filled by the worker thread in getRemoteFiles and then handed
 * to checkGameStatus.
 */
fun checkForUpdates() {
    getRemoteFiles(mutableListOf())
}

/**
 * Returns the game directory path, creating it when needed, or an empty string when creation
 * fails. An existing directory returns at once with no log entry, so the repeated calls in
 * updateGameSettingsAfterGameUpdate stay cheap.
 */
fun createGameDirectory(): String {
    val gameDir = File(getGameDirectory())

    // return if the directory already exists
    if (gameDir.exists()) return gameDir.path

    // directory does not exist, we should attempt to create it
    addLauncherLog("Directory \"${gameDir.path}\" does not exist, creating it...")

    try {
        // mkdirs also creates any missing parent folders, and it returns false both on failure and
        // when nothing was created.
        if (gameDir.mkdirs()) {
            addLauncherLog("Directory \"${gameDir.path}\" created successfully")

            // let's make sure we can also write to the folder
            if (gameDir.setWritable(true)) {
                addLauncherLog("Current game directory is accessible")
            } else {
                addLauncherLog(
                    message = "Current game directory is read-only",
                    logType = LogType.Warning
                )
            }

            return gameDir.path
        } else {
            addLauncherLog("Failed to create directory \"${gameDir.path}\"", LogType.Error)
        }
    } catch (e: SecurityException) {
        addLauncherLog(
            message = "Failed to create directory \"${gameDir.path}\" due to security exception: ${e.message}",
            logType = LogType.Error
        )
        e.printStackTrace()
    }

    // Reached only when creation failed; callers receive "" in place of a path.
    return ""
}

/**
 * A non-empty custom directory from the launcher config always wins. Otherwise the gameDir
 * property is joined to the user's home, which on Windows comes from USERPROFILE. For example, a
 * home of "/home/u" and a gameDir of "game" give "/home/u/game".
 */
fun getGameDirectory(): String {
    // check launcher config for a custom game directory
    val customDir = getLauncherConfig(LAUNCHER_CONFIG_GAME_DIR)
    if (customDir.isNotEmpty()) {
        return customDir
    }

    val rootDir = when (getOperatingSystem()) {
        OperatingSystem.Windows -> System.getenv("USERPROFILE")
        OperatingSystem.Linux -> System.getProperty("user.home")
        OperatingSystem.Mac -> System.getProperty("user.home")
        OperatingSystem.Other -> System.getProperty("user.home")
    }

    return Paths.get(rootDir, getProperties("gameDir")).toString()
}

/**
 * Returns at once while a worker thread moves every file, keeping each file's path relative to
 * oldDir. For example, oldDir/a/b.dat goes to newDir/a/b.dat. Errors are only written to the
 * launcher log.
 */
fun moveGameFiles(oldDir: String, newDir: String) {
    addLauncherLog("moving game files from \"$oldDir\" to \"$newDir\"...")
    Thread {
        try {
            val oldRoot = File(oldDir)
            val newRoot = File(newDir)
            newRoot.mkdirs()
            var moved = 0
            oldRoot.walkTopDown().filter { it.isFile }.forEach { source ->
                val relative = source.relativeTo(oldRoot)
                val destination = File(newRoot, relative.path)
                destination.parentFile?.mkdirs()
                // renameTo can fail, for example across file systems, so a copy that overwrites
                // the target followed by a delete of the source stands in for it.
                if (!source.renameTo(destination)) {
                    source.copyTo(destination, overwrite = true)
                    source.delete()
                }
                moved++
            }
            // Bottom-up order deletes child folders before their parents. File.delete fails
            // quietly on a folder that still holds files, so any folder with leftovers stays.
            oldRoot.walkBottomUp().filter { it.isDirectory && it != oldRoot }.forEach { it.delete() }
            oldRoot.delete()
            addLauncherLog("moved $moved files to \"$newDir\"")
        } catch (e: Exception) {
            addLauncherLog("file migration error: ${e.message}", LogType.Error)
        }
    }.start()
}

/**
 * Returns true only when the desktop supports browsing and the browse call did not throw; in every
 * other case it returns false.
 */
fun openWebpage(uri: URI?): Boolean {
    val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
        try {
            desktop.browse(uri)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return false
}

/**
 * remoteFileData entries are (name, date, size) and remoteFiles entries are (name, second field,
 * size). When hashManifest has an entry for a file, that file is compared by MD5; otherwise it is
 * compared by size. Files that need downloading are added to missingFiles, and the launcher state
 * is then set to UpdateGameFiles or GameReadyToPlay.
 */
fun checkGameStatus(
    remoteFileData: List<Triple<String, Date, Long>>,
    remoteFiles: List<Triple<String, String, Long>>,
    hashManifest: Map<String, String>? = null
) {
    val localFiles = mutableListOf<Triple<String, String, Long>>()
    getLocalFiles(getGameDirectory(), localFiles)
    // the launcher's own settings file is no game file
    localFiles.removeAll { it.first == DATA_FILE }
    addLauncherLog("${localFiles.size} - local files", LogType.Warning)

    // With no game files on disk, a full download is offered instead of a per-file comparison.
    if (localFiles.isEmpty()) {
        if (getLauncherState() != LauncherState.DownloadLauncherUpdate) {
            setLauncherState(LauncherState.DownloadGameFiles)
        }

        return
    }

    // store any missing or outdated files here
    val tempMissingFiles = mutableListOf<Pair<String, Long>>()

    // compare each remote file against the matching local file
    for (remote in remoteFileData) {
        // Matching uses only the bare file name, ignoring case, so the first local file with that
        // name is used wherever it sits in the directory tree.
        val localEntry = localFiles.find { local -> local.first.equals(remote.first, ignoreCase = true) }
        if (localEntry == null) {
            tempMissingFiles.add(Pair(remote.first, remote.third))
        } else {
            val localPath = localEntry.second
            val localSize = localEntry.third

            // This check comes after the null check, so a user.cfg that is missing locally is
            // still queued, while an existing one is never replaced.
            if (remote.first.equals("user.cfg", ignoreCase = true)) {
                // skip user.cfg
                continue
            }

            val localFile = File(localPath)
            val expectedHash = hashManifest?.get(remote.first)
            // The hash check applies only when the manifest lists this file. For example, with no
            // manifest entry, a local size of 100 against a remote size of 120 marks the file as
            // needing an update.
            val needsUpdate = if (expectedHash != null) {
                val actualHash = computeMD5(localFile)
                val mismatch = actualHash != expectedHash
                if (mismatch) addLauncherLog("hash mismatch for: \"${remote.first}\"")
                mismatch
            } else {
                localSize != remote.third
            }

            if (needsUpdate) {
                tempMissingFiles.add(Pair(remote.first, remote.third))
            }
        }
    }

    // collect all missing or incorrect files, excluding files that can change
    val filteredMissingFiles = tempMissingFiles.filter {
        // These tests match substrings, so any path containing these names is kept out of the
        // download list; toSet drops duplicate pairs.
        !it.first.contains("local_machine_options.iff") && !it.first.contains("options.cfg")
    }.toSet()

    if (filteredMissingFiles.isNotEmpty()) {
        filteredMissingFiles.forEach { missingFile ->
            addLauncherLog("missing files: ${missingFile.first} (${missingFile.second})", LogType.Warning)
            // The full remote entry is looked up again, ignoring case, because downloadMissingFile
            // needs its second field, which remoteFileData lacks.
            val remoteFile = remoteFiles.first { it.first.equals(missingFile.first, ignoreCase = true) }
            missingFiles.add(Pair(remoteFile.first, remoteFile.second))
        }

        if (getLauncherState() != LauncherState.DownloadLauncherUpdate) {
            setLauncherState(LauncherState.UpdateGameFiles)
        }

        return
    } else {
        // The state and progress are only set when no launcher update is pending, so a pending
        // update keeps its button.
        if (getLauncherState() != LauncherState.DownloadLauncherUpdate) {
            setLauncherState(LauncherState.GameReadyToPlay)
            addLauncherLog("game is ready to play!", LogType.Accent)
            setFileDownloadProgress(1f)
            setFileDownloadMessage("")
            setFullDownloadProgress(1f)
            setFullDownloadMessage("all files are up to date")
        }
    }
}

/**
 * Runs on a worker thread. The FTP listing fills files and also returns dated entries, skipping
 * the ftpDir folder. The file count is handed to the client, the hash manifest is fetched, and the
 * connection is closed before the comparison starts.
 */
fun getRemoteFiles(files: MutableList<Triple<String, String, Long>>) {
    Thread {
        ftpClient.open()
        val remoteFileData = ftpClient.getRemoteFiles(remoteDir = "", dirToExclude = getProperties("ftpDir"), files)
        ftpClient.setTotalFilesToDownload(files.size)
        val hashManifest = ftpClient.downloadManifest()
        ftpClient.close()
        addLauncherLog("${files.size} - remote files", LogType.Warning)

        checkGameStatus(remoteFileData, files, hashManifest)
    }.start()
}

/**
 * Walks the tree depth first and adds (name, absolute path, size in bytes) for every file.
 * listFiles returns null for a missing or unreadable directory, and in that case nothing is added.
 */
fun getLocalFiles(directory: String, files: MutableList<Triple<String, String, Long>>) {
    val allFiles = File(directory).listFiles()

    allFiles?.forEach {
        if (it.isFile) {
            files.add(Triple(it.name, it.absolutePath, it.length()))
        } else if (it.isDirectory) {
            // recursively get files from subdirectories
            getLocalFiles(it.absolutePath, files)
        }
    }
}

/**
 * The in-progress state is set on the calling thread, so the UI changes before the worker starts.
 * If the connection fails to open, the state goes back to DownloadGameFiles so the user can retry.
 */
fun downloadGame() {
    addLauncherLog("attempting to download game files...")
    // set launcher state to DownloadInProgress
    setLauncherState(LauncherState.DownloadInProgress)

    Thread(Runnable {
        if (!ftpClient.open()) {
            setLauncherState(LauncherState.DownloadGameFiles)
            return@Runnable
        }
        // set all the progress to 0
        setFileDownloadProgress(0f)
        setFileDownloadMessage("")
        setFullDownloadProgress(0f)
        setFullDownloadMessage("")
        addLauncherLog("preparing to download files...")

        val totalFilesToDownload = ftpClient.getTotalFileCount()
        addLauncherLog("total files to download: $totalFilesToDownload")
        // createGameDirectory makes sure the target exists before any file is written, and the
        // whole ftpDir tree is downloaded into it.
        ftpClient.downloadAllFilesInDirectory(localDir = createGameDirectory(), remoteDir = getProperties("ftpDir"))
        setFileDownloadProgress(1f)
        setFileDownloadMessage("")
        setFullDownloadProgress(1f)
        setFullDownloadMessage("all files successfully updated")
        addLauncherLog("game download successfully completed", LogType.Accent)
        ftpClient.close()

        setLauncherState(LauncherState.GameReadyToPlay)
    }).start()
}

/**
 * Depends on the batch file that downloadLauncherUpdate wrote into the working directory. cmd's
 * start takes the empty string as the window title and runs the script minimized. The launcher
 * then exits so the script can replace the executable.
 */
fun performLauncherUpdate() {
    val currentDirectory = Paths.get("").toAbsolutePath().toString()

    addLauncherLog("performing launcher update...", LogType.Accent)
    val runtime = Runtime.getRuntime()
    runtime.exec(
        arrayOf("cmd", "/c", "start", "", "/MIN", "update_swg_launcher.bat"),
        null,
        File(currentDirectory)
    )

    Thread.sleep(500) // give enough time for the launcher update process to start

    System.exit(0)
}

/**
 * Downloads the new launcher next to the current one under a new_ prefix and writes a batch file
 * that swaps the two executables. It then moves to PerformLauncherUpdate, and
 * performLauncherUpdate runs that script.
 */
fun downloadLauncherUpdate() {
    addLauncherLog("attempting to download launcher update...")
    setLauncherState(LauncherState.DownloadInProgress)

    Thread(Runnable {
        val currentDirectory = Paths.get("").toAbsolutePath().toString()

        // set all the progress to 0
        setFileDownloadProgress(0f)
        setFileDownloadMessage("")
        setFullDownloadProgress(0f)
        setFullDownloadMessage("")
        val url = getProperties("launcherDownloadURL")
        val destination = currentDirectory + File.separator + "new_secura_swgnge_launcher.exe"
        val newLauncherFile = downloadFile(url, destination)

        // A null result means the download failed; returning to DownloadLauncherUpdate lets the
        // user retry.
        if (newLauncherFile == null) {
            addLauncherLog("download failed, no new launcher file found")
            setLauncherState(LauncherState.DownloadLauncherUpdate)
        }

        if (newLauncherFile != null) {
            addLauncherLog("launcher update has been downloaded", LogType.Accent)

            try {
                // Create the .bat file so we can build out the launcher upgrade process
                val filePath = currentDirectory + File.separator + "update_swg_launcher.bat"
                // The ping line only adds a delay so the closing launcher process has released its
                // executable before the del runs.
                val commands = listOf(
                    "@echo off",
                    // wait for the launcher to fully exit
                    "ping 127.0.0.1 -n 5 >nul",
                    // use /D flag to change both drive and directory
                    "cd /D \"$currentDirectory\"",
                    // verify we're in the right location
                    "if errorlevel 1 (",
                    "    echo Error: could not change to launcher directory.",
                    "    pause",
                    "    exit /b 1",
                    ")",
                    // delete the current launcher
                    "del /F /Q \"secura_swgnge_launcher.exe\"",
                    // strip the new_ prefix on the new launcher
                    "ren \"new_secura_swgnge_launcher.exe\" \"secura_swgnge_launcher.exe\"",
                    // verify rename succeeded
                    "if errorlevel 1 (",
                    "    echo Error: could not rename new launcher. Please rename manually.",
                    "    pause",
                    "    exit /b 1",
                    ")",
                    // start the new launcher that now has the correct name
                    "start \"\" \"secura_swgnge_launcher.exe\"",
                    // exit the batch process
                    "exit /b 0"
                )
                // Batch files are joined with CRLF line endings.
                File(filePath).writeText(commands.joinToString("\r\n"))

                setFileDownloadProgress(1f)
                setFileDownloadMessage("")
                setFullDownloadProgress(1f)
                setFullDownloadMessage("launcher successfully downloaded")
                addLauncherLog(
                    message = "Press the \"Perform Launcher Update\" button to start the launcher update",
                    logType = LogType.Accent,
                )
                setLauncherState(LauncherState.PerformLauncherUpdate)
            } catch (e: IOException) {
                e.message?.let { addLauncherLog(it, LogType.Error) }
                // If the script can't be written, the launcher falls back to the ready state, and
                // the new executable stays on disk under its new_ name.
                setLauncherState(LauncherState.GameReadyToPlay)
            }
        }
    }).start()
}

/**
 * Downloads exactly the entries gathered in missingFiles by the last checkGameStatus. After the
 * download it closes the FTP connection and then writes the saved user settings back into
 * user.cfg, since that file may have just been downloaded.
 */
fun updateGame() {
    addLauncherLog("attempting to download missing game files...")
    // set launcher state to DownloadInProgress
    setLauncherState(LauncherState.DownloadInProgress)

    Thread(Runnable {
        if (!ftpClient.open()) {
            setLauncherState(LauncherState.UpdateGameFiles)
            return@Runnable
        }
        // set all the progress to 0
        setFileDownloadProgress(0f)
        setFileDownloadMessage("")
        setFullDownloadProgress(0f)
        setFullDownloadMessage("")
        addLauncherLog("preparing to download files...")

        val totalFilesToDownload = missingFiles.size
        // The client is told the total count so it can report progress across all files.
        ftpClient.setTotalFilesToDownload(totalFilesToDownload)
        addLauncherLog("total missing files to download: $totalFilesToDownload")

        missingFiles.forEach {
            ftpClient.downloadMissingFile(item = it)

            // when the game executable is downloaded, reset the hasLaunchedSetup flag
            if (it.first.contains("SwgClient_r.exe", ignoreCase = true)
                && !updateDataProperties(createGameDirectory(), DATA_HAS_LAUNCHED_SETUP, "false")) {
                addLauncherLog(
                    message = "If issues occur while starting game, launch the setup at least once!",
                    logType = LogType.Warning,
                )
            }
        }

        setFileDownloadProgress(1f)
        setFileDownloadMessage("")
        setFullDownloadProgress(1f)
        setFullDownloadMessage("all files successfully updated")
        addLauncherLog("missing files download successfully completed", LogType.Accent)
        ftpClient.close()
        // Runs after the downloads so any freshly downloaded user.cfg picks up the stored 4K,
        // login and debug choices.
        updateGameSettingsAfterGameUpdate()

        // set to ready to play again
        setLauncherState(LauncherState.GameReadyToPlay)
    }).start()
}

/**
 * Writes a two-line batch file into the game directory that changes into that folder and starts
 * the executable, then runs it with the game directory as the working directory. An IOException is
 * logged and not passed on.
 */
private fun createAndRunBat(
    fileName: String,
    executableName: String,
) {
    val gameDir = getGameDirectory()
    try {
        addLauncherLog("Creating runnable .bat to launch $executableName", LogType.Normal)

        // Create the .bat file
        val filePath = File(gameDir, fileName)
        val commands = listOf(
            "cd \"${gameDir}\"",
            "start $executableName"
        )
        filePath.writeText(commands.joinToString("\r\n"))
        filePath.setExecutable(true)

        addLauncherLog("Attempting to start client: " + File(gameDir, executableName), LogType.Accent)
        Runtime.getRuntime().exec(arrayOf(filePath.absolutePath), null, File(gameDir))
    } catch (e: IOException) {
        e.message?.let { addLauncherLog("Failed to run $executableName: $it", LogType.Error) }
        e.printStackTrace()
    }
}

fun playGame() {
    createAndRunBat("run_swgclient.bat", "SwgClient_r.exe")
}

fun gameSettings() {
    createAndRunBat("run_swgsetupclient.bat", "SwgClientSetup_r.exe")
}

/**
 * Deletes local files that the server no longer lists. The remote listing comes first, because
 * without it every local file would look unused. Comparison uses (name, size) pairs matched
 * exactly and case-sensitively. For example, a local "a.dat" of 100 bytes against a remote "a.dat"
 * of 120 bytes counts as unused and is removed unless a filter below keeps it.
 */
fun cleanupGame() {
    addLauncherLog("cleaning game directory, removing unused game files...")
    Thread(Runnable {
        // without the server's list every local file would look unused
        if (!ftpClient.open()) return@Runnable
        addLauncherLog("retrieving remote files...")
        val remoteFiles = mutableListOf<Triple<String, String, Long>>()
        ftpClient.getRemoteFiles(remoteDir = "", dirToExclude = getProperties("ftpDir"), remoteFiles)
        ftpClient.close()

        addLauncherLog("retrieving local files...")
        val localFiles = mutableListOf<Triple<String, String, Long>>()
        getLocalFiles(getGameDirectory(), localFiles)

        // Get store files that are in local and not part of remote files
        val extraFiles = localFiles.map { it.first to it.third }.toSet() - remoteFiles.map { it.first to it.third }.toSet()
        // Filter out user based generated content
        val filteredExtraFiles = extraFiles.filter {
                // Substring tests keep user-generated content, launcher scripts, the data file and
                // images; for example, any name containing ".iff" is never deleted.
                !it.first.contains("characterlist_") &&
                !it.first.contains("run_swgclient.bat") &&
                !it.first.contains("run_swgsetupclient.bat") &&
                !it.first.contains(".inc") &&
                !it.first.contains(".ui") &&
                !it.first.contains(".iff") &&
                !it.first.contains("_friend_data.iff") &&
                !it.first.contains("local_machine_options.iff") &&
                !it.first.contains("chat_colors.iff") &&
                !it.first.contains(".ca") &&
                !it.first.contains(".cht") &&
                !it.first.contains(".opt") &&
                !it.first.contains(".uis") &&
                !it.first.contains(".inp") &&
                !it.first.contains(".wpg") &&
                !it.first.contains("_chatlog.txt") &&
                !it.first.contains("options.cfg") &&
                !it.first.contains("macros.txt") &&
                !it.first.contains("notes.txt") &&
                !it.first.contains("ui.log") &&
                !it.first.contains(DATA_FILE) &&
                !it.first.contains(".png") &&
                !it.first.contains(".jpg") &&
                !it.first.contains(".jpeg") &&
                !it.first.equals("user.cfg", ignoreCase = true)
        }.toSet()

        if (filteredExtraFiles.isNotEmpty()) {
            addLauncherLog("removing [${filteredExtraFiles.size}] unused files...")
            filteredExtraFiles.forEach { extraFile ->
                localFiles.filter { it.first.equals(extraFile.first) && it.third == extraFile.second }.forEach { localFile ->
                    val file = File(localFile.second)
                    if (file.delete()) {
                        addLauncherLog(" deleted -- ${localFile.first}",
                            logType = LogType.Warning)
                    } else {
                        addLauncherLog(" failed to delete -- ${localFile.first}",
                            logType = LogType.Error)
                    }
                }
            }
        } else {
            addLauncherLog("no unused files found")
        }
        addLauncherLog("file cleanup successfully completed", LogType.Accent)
    }).start()
}

/**
 * Online only when isSocketOpen reports the port as open.
 */
fun getGameServerStatus() {
    if (isSocketOpen(port = 44452)) {
        gameServerStatus.value = ServerStatus.Online
    } else {
        gameServerStatus.value = ServerStatus.Offline
    }
}

fun getLoginServerStatus() {
    if (isSocketOpen(port = 44451)) {
        loginServerStatus.value = ServerStatus.Online
    } else {
        loginServerStatus.value = ServerStatus.Offline
    }
}

/**
 * Blocks the caller until both sources answer. The status JSON's totalPlayerCount is read first,
 * and an unparsable reply sets it to 0. The API count replaces it only when it is larger. For
 * example, a status of 12 and an API answer of "15" give 15, while a non-numeric API answer leaves
 * 12. The HTTP request itself sits outside both try blocks.
 */
fun getServerPopulation() {
    runBlocking {
        val serverStatus: String = HttpClient(CIO).use { client ->
            client.get(getProperties("statusURL")).bodyAsText()
        }
        try {
            val gsonStatus = Gson().fromJson(serverStatus, JsonObject::class.java)
            serverPopulation.value = gsonStatus.getAsJsonPrimitive("totalPlayerCount").asInt
        } catch (e: Exception) {
            serverPopulation.value = 0
        }
        try {
            val securaApi = getSecuraApi()
            val playerCount = securaApi.getOnlinePlayerCount().toIntOrNull()
            if (playerCount != null && playerCount > serverPopulation.value) {
                serverPopulation.value = playerCount
            }
        } catch (e: Exception) {
            addLauncherLog("(dev error) failed to connect to secura api", LogType.Error)
        }
    }
}

/**
 * Needs an existing, readable and writable user.cfg. The [ClientUserInterface] header is appended
 * when absent, the use4kResolutionInterface line is updated or inserted, and the file is rewritten
 * only if a line changed.
 */
fun toggle4kUI(isEnabled: Boolean) {
    val configFile = File(getGameDirectory(), "user.cfg")
    if (!configFile.exists()) {
        addLauncherLog("user.cfg not found. Could not toggle 4k.", LogType.Warning)
        return
    }

    if (!configFile.canRead() || !configFile.canWrite()) {
        addLauncherLog("Cannot read/write to user.cfg. Check file permissions.", LogType.Error)
        return
    }

    try {
        val originalLines = configFile.readLines()
        val lines = originalLines.toMutableList()

        var clientUserInterfaceIndex = lines.indexOfFirst { it.trim() == "[ClientUserInterface]" }
        // if the [ClientUserInterface] section doesn't exist, add it to the end of the file
        if (clientUserInterfaceIndex == -1) {
            lines.add("") // blank line for separation
            lines.add("[ClientUserInterface]")
            clientUserInterfaceIndex = lines.lastIndex
        }

        val toggle4kLine = if (isEnabled) "use4kResolutionInterface=true" else "use4kResolutionInterface=false"
        toggle4kUIUpdateOrInsert(lines, clientUserInterfaceIndex, "use4kResolutionInterface", toggle4kLine)

        if (originalLines != lines) {
            configFile.writeText(lines.joinToString(separator = System.lineSeparator()))
        }
    } catch (e: IOException) {
        addLauncherLog("Error reading or writing to user.cfg: ${e.message}", LogType.Error)
        e.printStackTrace()
    }
}

private fun toggle4kUIUpdateOrInsert(
    lines: MutableList<String>,
    clientUserInterfaceIndex: Int,
    key: String,
    value: String,
) {
    // The key is searched across the whole file, not only inside the section, and a line commented
    // out with # also matches. For example, "# use4kResolutionInterface=false" is replaced by the
    // uncommented new line. Because matching uses startsWith, any longer key sharing this prefix
    // would match too.
    val lineIndex = lines.indexOfFirst { it.trim().removePrefix("#").trim().startsWith(key) }
    if (lineIndex != -1) {
        // line exists, update it
        lines[lineIndex] = value
    } else {
        // line does not exist, insert it
        lines.add(clientUserInterfaceIndex + 1, value)
    }
}

/**
 * Applies the specified user login credentials to the user.cfg file.
 *
 * This function writes the provided username, password, and auto-login setting
 * into the user.cfg file.
 *
 * @param username The username to apply.
 * @param password The password to apply.
 * @param autoLogin Whether to enable automatic login.
 */
fun applyUserLoginCredentials(username: String, password: String, autoLogin: Boolean) {
    val configFile = File(getGameDirectory(), "user.cfg")
    if (!configFile.exists()) {
        addLauncherLog("user.cfg not found. Cannot apply login credentials.", LogType.Warning)
        return
    }

    if (!configFile.canRead() || !configFile.canWrite()) {
        addLauncherLog("Cannot read/write to user.cfg. Check file permissions.", LogType.Error)
        return
    }

    try {
        val originalLines = configFile.readLines()
        val lines = originalLines.toMutableList()

        var clientGameIndex = lines.indexOfFirst { it.trim() == "[ClientGame]" }
        // if the [ClientGame] section doesn't exist, add it
        if (clientGameIndex == -1) {
            lines.add("") // blank line for separation
            lines.add("[ClientGame]")
            clientGameIndex = lines.lastIndex
        }

        // Each insert lands right after the header and pushes earlier inserts down. So if none of
        // the keys exist, the final order is loginClientPassword, loginClientID,
        // autoConnectToLoginServer.
        val autoLoginLine = if (autoLogin) "autoConnectToLoginServer=true" else "autoConnectToLoginServer=false"
        applyUserLoginCredentialsUpdateOrInsert(lines, clientGameIndex, "autoConnectToLoginServer", autoLoginLine)

        val usernameLine = if (username.isNotEmpty()) "loginClientID=\"$username\"" else "loginClientID=\"\""
        applyUserLoginCredentialsUpdateOrInsert(lines, clientGameIndex, "loginClientID", usernameLine)

        val passwordLine = if (password.isNotEmpty()) "loginClientPassword=\"$password\"" else "loginClientPassword=\"\""
        applyUserLoginCredentialsUpdateOrInsert(lines, clientGameIndex, "loginClientPassword", passwordLine)

        // An unchanged file is not rewritten. Joining with the platform separator drops any
        // trailing newline the file had.
        if (originalLines != lines) {
            configFile.writeText(lines.joinToString(separator = System.lineSeparator()))
        }
    } catch (e: IOException) {
        addLauncherLog("Error reading or writing to user.cfg: ${e.message}", LogType.Error)
        e.printStackTrace()
    }
}

/**
 * Updates or inserts the login settings section in the user.cfg file.
 *
 * This function ensures that the login settings are correctly written into the
 * [ClientGame] section of the user.cfg file.
 *
 * @param lines The lines of the user.cfg file.
 * @param clientGameIndex The index of the [ClientGame] section.
 * @param key The setting key (e.g., "autoConnectToLoginServer").
 * @param value The setting value to apply.
 */
private fun applyUserLoginCredentialsUpdateOrInsert(
    lines: MutableList<String>,
    clientGameIndex: Int,
    key: String,
    value: String
) {
    val lineIndex = lines.indexOfFirst {
        it.trim().removePrefix("#").trim().startsWith(key)
    }
    if (lineIndex != -1) {
        // Update existing line
        lines[lineIndex] = value
    } else {
        // Insert new line after the section header
        lines.add(clientGameIndex + 1, value)
    }
}

/**
 * Applies the specified debug settings to the user.cfg file.
 *
 * This function writes the provided debug settings into the appropriate sections
 * of the user.cfg file.
 *
 * @param debugStrings Whether to enable debug strings.
 * @param showObjectIds Whether to show object IDs.
 * @param showDebugExamine Whether to show debug examine information.
 */
fun applyDebugSettings(debugStrings: Boolean, showObjectIds: Boolean, showDebugExamine: Boolean) {
    val configFile = File(getGameDirectory(), "user.cfg")
    if (!configFile.exists()) {
        addLauncherLog("user.cfg not found. Cannot apply debug settings.", LogType.Warning)
        return
    }

    if (!configFile.canRead() || !configFile.canWrite()) {
        addLauncherLog("Cannot read/write to user.cfg. Check file permissions.", LogType.Error)
        return
    }

    try {
        val originalLines = configFile.readLines()
        val lines = originalLines.toMutableList()

        // When [ClientGame] is missing it is appended at the end of the file.
        val clientGameIndex = findOrCreateSection(lines, "[ClientGame]")

        val debugStringIds = if (debugStrings) "debugStringIds=true" else "debugStringIds=false"
        applyDebugSettingsUpdateOrInsert(lines, "debugStringIds", debugStringIds, clientGameIndex)

        // looked up after the insert above, which may shift the section's index
        val clientUiIndex = findOrCreateSection(lines, "[ClientUserInterface]")

        // Both UI keys use the shifted index, so each insert lands right under the
        // [ClientUserInterface] header and the second one ends up above the first.
        val drawNetworkIds = if (showObjectIds) "drawNetworkIds=1" else "drawNetworkIds=0"
        applyDebugSettingsUpdateOrInsert(lines, "drawNetworkIds", drawNetworkIds, clientUiIndex)

        val debugExamine = if (showDebugExamine) "debugExamine=1" else "debugExamine=0"
        applyDebugSettingsUpdateOrInsert(lines, "debugExamine", debugExamine, clientUiIndex)

        if (originalLines != lines) {
            configFile.writeText(lines.joinToString(separator = System.lineSeparator()))
        }
    } catch (e: IOException) {
        addLauncherLog("Error reading or writing to user.cfg: ${e.message}", LogType.Error)
        e.printStackTrace()
    }
}

/**
 * Finds the header by exact match after trimming. When it is absent, a blank line and the header
 * are appended, and the header's index is returned.
 */
private fun findOrCreateSection(lines: MutableList<String>, sectionName: String): Int {
    var sectionIndex = lines.indexOfFirst { it.trim() == sectionName }
    if (sectionIndex == -1) {
        lines.add("") // blank line for separation
        lines.add(sectionName)
        sectionIndex = lines.lastIndex
    }
    return sectionIndex
}

/**
 * Same update-or-insert rule as the other two helpers: a key matching anywhere in the file, even
 * commented out, is overwritten in place.
 */
private fun applyDebugSettingsUpdateOrInsert(
    lines: MutableList<String>,
    key: String,
    value: String,
    sectionIndex: Int
) {
    val lineIndex = lines.indexOfFirst {
        it.trim().removePrefix("#").trim().startsWith(key)
    }
    if (lineIndex != -1) {
        // Update existing line
        lines[lineIndex] = value
    } else {
        // Insert new line after the section header
        lines.add(sectionIndex + 1, value)
    }
}

/**
 * Reads the file in 8 KB chunks so large files never sit fully in memory. Each digest byte,
 * negative ones included, becomes two lowercase hex digits, for example 0x0a gives "0a", so the
 * result has 32 characters. checkGameStatus compares it with the manifest value by exact string
 * equality, so letter case matters.
 */
fun computeMD5(file: File): String {
    val digest = MessageDigest.getInstance("MD5")
    file.inputStream().use { fis ->
        val buffer = ByteArray(8192)
        var bytesRead: Int
        while (fis.read(buffer).also { bytesRead = it } != -1) {
            digest.update(buffer, 0, bytesRead)
        }
    }
    val digestBytes = digest.digest()

    // Convert the byte array into a hex string
    return digestBytes.joinToString(separator = "") { byte ->
        "%02x".format(byte)
    }
}

/**
 * Updates the game settings after a successful game update.
 *
 * This function reads the saved settings from the data.properties file and
 * applies them to the user.cfg file using dedicated functions.
 */
fun updateGameSettingsAfterGameUpdate() {
    // 4K UI settings
    val is4kEnabled = getDataProperties(createGameDirectory(), DATA_4K_UI_ENABLED) == "true"
    // Only the exact string "true" enables a setting; any other stored value counts as false. Each
    // of the three steps reads and rewrites user.cfg on its own.
    toggle4kUI(is4kEnabled)

    // User login settings
    val username = getDataProperties(createGameDirectory(), DATA_USERNAME)
    val password = getDataProperties(createGameDirectory(), DATA_PASSWORD)
    val autoLogin = getDataProperties(createGameDirectory(), DATA_AUTO_LOGIN) == "true"
    applyUserLoginCredentials(username, password, autoLogin)

    // Debug settings
    val debugStrings = getDataProperties(createGameDirectory(), DATA_DEBUG_STRINGS_ENABLED) == "true"
    val showObjectIds = getDataProperties(createGameDirectory(), DATA_SHOW_OBJECT_IDS_ENABLED) == "true"
    val showDebugExamine = getDataProperties(createGameDirectory(), DATA_SHOW_DEBUG_EXAMINE_ENABLED) == "true"
    // All three debug flags go into one call, so user.cfg is rewritten at most once for them.
    applyDebugSettings(debugStrings, showObjectIds, showDebugExamine)
}
