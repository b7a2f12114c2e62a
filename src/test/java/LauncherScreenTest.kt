/*
 * Drives the launcher UI in Compose tests: the full screen with its panels and links, and the rule
 * that Settings must run once before Play. A further check confirms that every config.properties
 * copy holds the same keys.
 */
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.net.URI
import java.util.Properties
import models.LauncherState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import props.DATA_HAS_LAUNCHED_SETUP
import props.getDataProperties
import ui.LeftLauncherPanel
import utils.setLauncherState

@OptIn(ExperimentalTestApi::class)
class LauncherScreenTest {
    @Test
    fun `the launcher screen shows both panels and the notes over the background, and leads to Resources`() =
        runComposeUiTest {
            newGameDir()
            // Starts from ApplicationUI, so the background and screen switching are part of the
            // test.
            setContent { ApplicationUI() }
            listOf(
                "Game Options", "Update Progress", "Launcher Logs", "Update Notes",
                "Server & Launcher Details", "Login Credentials", "Install Directory",
            ).forEach { onNodeWithText(it).assertExists() }
            onNodeWithContentDescription("SWG Secura Logo").assertExists()

            // the links ask the system browser for config.properties' addresses
            listOf("Website", "Wiki", "Accounts").forEach { onNodeWithText(it).performClick() }
            onNodeWithContentDescription("Discord icon image link").performClick()

            // Resources switches the screen and Back returns to the launcher.
            onNodeWithText("Resources").performClick()
            onNodeWithText("Back").performClick()
            onNodeWithText("Game Options").assertExists()
        }

    @Test
    fun `Play is refused until Settings ran once, then each writes and runs its bat`() = runComposeUiTest {
        // a space in the path, as in a Windows profile with a two-word name
        val dir = newGameDir("game dir")
        // The state is forced to ready, so the Play button acts at once.
        setLauncherState(LauncherState.GameReadyToPlay)
        setContent { Column { LeftLauncherPanel {} } }

        // Refused before Settings ran: an error is logged and no client bat is written.
        onNodeWithText("Play Game").performClick()
        assertTrue(logged("must launch \"settings\" at least once before playing game"))
        assertFalse(File(dir, "run_swgclient.bat").exists())

        // Settings sets the flag in data.properties and writes a bat that starts the setup client.
        onNodeWithText("Settings").performClick()
        assertEquals("true", getDataProperties(dir.path, DATA_HAS_LAUNCHED_SETUP))
        assertTrue(File(dir, "run_swgsetupclient.bat").readText().contains("start SwgClientSetup_r.exe"))

        // Now Play writes its own bat and logs the start with no failure, even with the space in
        // the path.
        onNodeWithText("Play Game").performClick()
        assertTrue(File(dir, "run_swgclient.bat").readText().contains("start SwgClient_r.exe"))
        assertTrue(logged("Attempting to start client"))
        assertFalse(logged("Failed to run"))
    }

    /**
     * The main, test and stub configs must have exactly the same keys, and each of the four links
     * must use https.
     */
    @Test
    fun `every config_properties holds each setting and the links are web addresses`() {
        fun keys(path: String) = Properties().apply {
            // Reads each file relative to the basedir system property.
            File(System.getProperty("basedir"), path).reader().use { load(it) }
        }
        val main = keys("src/main/resources/config.properties")
        assertEquals(keys("src/test/resources/config.properties").keys, main.keys)
        assertEquals(main.keys, keys("stubs/config.properties").keys)
        listOf("webURL", "wikiURL", "accountURL", "discordURL").forEach {
            assertEquals("https", URI(main.getProperty(it)).scheme, it)
        }
    }
}
