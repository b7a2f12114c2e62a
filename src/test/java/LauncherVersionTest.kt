/*
 * Checks the launcher self-update flow against a local HTTP server that serves a version number
 * and a launcher binary. The periodic check only moves the state to DownloadLauncherUpdate when
 * the served version is newer. Calling downloadLauncherUpdate then stages the new executable and
 * an update batch script, and moves the state to PerformLauncherUpdate. A download with no server
 * behind it leaves the update on offer.
 */
import java.io.File
import models.LauncherState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import utils.downloadLauncherUpdate
import utils.getLauncherState
import utils.periodicTaskCheckLauncherNeedsUpdating
import utils.setLauncherState

class LauncherVersionTest {
    @Test
    fun `only a newer launcher on the server is offered, then downloaded and staged`() {
        // Mutable so the route lambda reads the current value on each request; raising it to 16
        // later turns the same server into one that offers an update.
        var serverVersion = 15
        var versionAsked = false
        val server = httpServer(mapOf(
            "/version.txt" to { _ -> versionAsked = true; "$serverVersion\n" },
            "/launcher.exe" to { _ -> "new launcher" },
        ))
        try {
            newGameDir()
            setLauncherState(LauncherState.GameReadyToPlay)
            periodicTaskCheckLauncherNeedsUpdating()
            waitFor { versionAsked }
            // Waiting until the version was requested is not enough, since the state change would
            // land after it; the pause gives a wrong transition time to show before the assert.
            Thread.sleep(300)
            assertEquals(LauncherState.GameReadyToPlay, getLauncherState())

            serverVersion = 16
            periodicTaskCheckLauncherNeedsUpdating()
            waitFor { getLauncherState() == LauncherState.DownloadLauncherUpdate }
            downloadLauncherUpdate()
            waitFor { getLauncherState() == LauncherState.PerformLauncherUpdate }
            assertEquals("new launcher", File("new_secura_swgnge_launcher.exe").readText())
            assertTrue(File("update_swg_launcher.bat").readText().contains("start \"\" \"secura_swgnge_launcher.exe\""))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a failed launcher download offers the update again`() {
        newGameDir()
        setLauncherState(LauncherState.DownloadLauncherUpdate)
        // No httpServer is started here, so the download request gets no answer.
        downloadLauncherUpdate() // no server answers
        waitFor { getLauncherState() == LauncherState.DownloadLauncherUpdate }
    }
}
