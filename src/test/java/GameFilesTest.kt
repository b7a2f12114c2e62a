/*
 * Tests the game-file jobs end to end against an in-memory FTP server started once for the class.
 * It covers a first download, update detection by MD5 manifest or by size, cleanup of files the
 * server lacks, and what happens when the server can't be reached. All tests share that server and
 * the launcher state, and each starts from newGameDir.
 */
import java.io.File
import java.security.MessageDigest
import models.LauncherState
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.mockftpserver.fake.FakeFtpServer
import org.mockftpserver.fake.UserAccount
import org.mockftpserver.fake.filesystem.FileEntry
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem
import props.DATA_CUSTOM_LOCAL_FTP_PORT
import props.DATA_HAS_LAUNCHED_SETUP
import props.DATA_USERNAME
import props.getDataProperties
import props.updateDataProperties
import utils.checkForUpdates
import utils.cleanupGame
import utils.downloadGame
import utils.fullDownloadProgress
import utils.getLauncherState
import utils.setLauncherState
import utils.updateGame

class GameFilesTest {
    companion object {
        // the game's file server: its game files under ftpDir, the manifest at its root
        val gameFiles = mapOf(
            "SwgClient_r.exe" to "client v2",
            "user.cfg" to "[ClientGame]\n\n[ClientUserInterface]\n",
            "data/sku0/terrain.tre" to "terrain data",
            "misc/readme.txt" to "read me",
        )
        /**
         * Each line is the lowercase hex MD5 of a file's text, then two spaces and "./path". This
         * is the md5sum layout that FtpClient.downloadManifest splits on whitespace.
         */
        val manifest = FileEntry("/manifest.md5", gameFiles.entries.joinToString("\n") { (path, text) ->
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) } + "  ./$path"
        })
        val server = FakeFtpServer()

        @BeforeAll
        @JvmStatic
        fun startServer() {
            // Uses a fixed control port, so the port must be free to bind; the anonymous account
            // logs in at the root.
            server.serverControlPort = 21210
            server.addUserAccount(UserAccount("anonymous", "anonymous", "/"))
            server.fileSystem = UnixFakeFileSystem().apply {
                // Game files live under /client, while the manifest sits at the root beside that
                // directory.
                gameFiles.forEach { (path, text) -> add(FileEntry("/client/$path", text)) }
                add(manifest)
            }
            server.start()
        }

        @AfterAll
        @JvmStatic
        fun stopServer() = server.stop()
    }

    /**
     * Forces the checking state first, so the wait ends only once checkForUpdates has moved on to
     * its result.
     */
    private fun check(): LauncherState {
        setLauncherState(LauncherState.CheckingGameFileStatus)
        checkForUpdates()
        waitFor { getLauncherState() != LauncherState.CheckingGameFileStatus }
        return getLauncherState()
    }

    /**
     * Checks first, then downloads and waits until the state reaches GameReadyToPlay.
     */
    private fun download() {
        check()
        downloadGame()
        waitFor { getLauncherState() == LauncherState.GameReadyToPlay }
    }

    @Test
    fun `an empty game dir offers Download Game`() {
        newGameDir()
        assertEquals(LauncherState.DownloadGameFiles, check())
    }

    @Test
    fun `Download Game fetches the server's tree into the game dir`() {
        val dir = newGameDir()
        download()
        gameFiles.forEach { (path, text) -> assertEquals(text, File(dir, path).readText()) }
        assertEquals(1f, fullDownloadProgress.value)
        assertEquals(LauncherState.GameReadyToPlay, check())
    }

    @Test
    fun `Update Game restores changed and missing files and writes the settings again`() {
        val dir = newGameDir()
        download()
        // same size: only the manifest's MD5 tells the change
        File(dir, "SwgClient_r.exe").writeText("client v3")
        File(dir, "misc/readme.txt").delete()
        updateDataProperties(dir.path, DATA_USERNAME, "pilot")
        updateDataProperties(dir.path, DATA_HAS_LAUNCHED_SETUP, "true")
        // The wrong MD5 and the missing file both make the check offer an update.
        assertEquals(LauncherState.UpdateGameFiles, check())

        updateGame()
        waitFor { getLauncherState() == LauncherState.GameReadyToPlay }
        assertEquals("client v2", File(dir, "SwgClient_r.exe").readText())
        assertEquals("read me", File(dir, "misc/readme.txt").readText())
        // The update also rewrites user.cfg from the saved username and resets the
        // settings-launched flag to false.
        assertTrue(File(dir, "user.cfg").readText().contains("loginClientID=\"pilot\""))
        assertEquals("false", getDataProperties(dir.path, DATA_HAS_LAUNCHED_SETUP))
    }

    @Test
    fun `without a manifest files are compared by size`() {
        // The manifest is added back in finally so the other tests see it again.
        server.fileSystem.delete(manifest.path)
        try {
            val dir = newGameDir()
            download()
            File(dir, "SwgClient_r.exe").writeText("client v3")
            // "client v3" has the same size as "client v2", 9 bytes, so without MD5 it passes.
            // "client v10" is 10 bytes and is flagged.
            assertEquals(LauncherState.GameReadyToPlay, check())
            File(dir, "SwgClient_r.exe").writeText("client v10")
            assertEquals(LauncherState.UpdateGameFiles, check())
        } finally {
            server.fileSystem.add(manifest)
        }
    }

    @Test
    fun `Clean Up deletes what the server lacks and keeps the player's files`() {
        val dir = newGameDir()
        download()
        // Of these, only data/extra.tre is expected to be deleted; macros.txt and screenshot.jpg
        // must survive.
        listOf("data/extra.tre", "macros.txt", "screenshot.jpg").forEach { File(dir, it).writeText("local") }
        cleanupGame()
        waitFor { logged("file cleanup successfully completed") }
        assertFalse(File(dir, "data/extra.tre").exists())
        listOf("macros.txt", "screenshot.jpg", "user.cfg", "data.properties", "SwgClient_r.exe").forEach {
            assertTrue(File(dir, it).exists(), it)
        }
    }

    @Test
    fun `with the file server unreachable nothing is deleted and Download and Update are offered again`() {
        val dir = newGameDir()
        download()
        // Port 1 in data.properties overrides the server port, so every connection attempt fails.
        updateDataProperties(dir.path, DATA_CUSTOM_LOCAL_FTP_PORT, "1")
        cleanupGame()
        waitFor { logged("failed to connect") }
        // Gives the failed job a moment to finish before the file is checked.
        Thread.sleep(300)
        assertTrue(File(dir, "SwgClient_r.exe").exists())
        // Each job ends on the state that offers it again: Update for updateGame and Download for
        // downloadGame.
        listOf(::updateGame to LauncherState.UpdateGameFiles, ::downloadGame to LauncherState.DownloadGameFiles)
            .forEach { (job, offered) ->
                job()
                waitFor { getLauncherState() != LauncherState.DownloadInProgress }
                assertEquals(offered, getLauncherState())
            }
    }
}
