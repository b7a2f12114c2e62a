/*
 * Tests the settings section and the install-directory move. Values typed or toggled are saved to
 * data.properties, written into the right sections of user.cfg and shown again on the next start.
 * A changed game dir moves the files, and the background timer changes the image while the
 * launcher runs.
 */
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import props.LAUNCHER_CONFIG_GAME_DIR
import props.getDataProperties
import props.setLauncherConfig
import ui.LauncherSettingsSection
import utils.getGameDirectory
import utils.launcherBackgroundImage
import utils.moveGameFiles
import utils.periodicChangeLauncherBackground

@OptIn(ExperimentalTestApi::class)
class LauncherSettingsTest {
    @Test
    fun `login and game settings are saved, written to user_cfg and shown at the next start`() {
        val dir = newGameDir()
        File(dir, "user.cfg").writeText("[ClientGame]\n\n[ClientUserInterface]\n")
        runComposeUiTest {
            setContent { LauncherSettingsSection() }
            // The first two text fields are taken as username and password, in composition order.
            onAllNodes(hasSetTextAction())[0].performTextInput("pilot")
            onAllNodes(hasSetTextAction())[1].performTextInput("pw")
            listOf("Enable Auto Login", "Enable 4K UI", "Toggle Debug Strings", "Show Object IDs", "Show Debug Examine")
                .forEach { onNodeWithText(it).performClick() }
            // Lets the saves finish before the composition is torn down.
            waitForIdle()
        }
        mapOf(
            "username" to "pilot", "password" to "pw", "autoLogin" to "true", "4kUiEnabled" to "true",
            "debugStringsEnabled" to "true", "showObjectIdsEnabled" to "true", "showDebugExamineEnabled" to "true",
        ).forEach { (key, value) -> assertEquals(value, getDataProperties(dir.path, key), key) }
        val userCfg = File(dir, "user.cfg").readLines()
        val clientUi = userCfg.indexOf("[ClientUserInterface]")
        listOf("loginClientID=\"pilot\"", "loginClientPassword=\"pw\"", "autoConnectToLoginServer=true", "debugStringIds=true")
            .forEach { assertTrue(userCfg.indexOf(it) in 1 until clientUi, it) }
        listOf("use4kResolutionInterface=true", "drawNetworkIds=1", "debugExamine=1")
            .forEach { assertTrue(userCfg.indexOf(it) > clientUi, it) }

        // A new composition reads the saved username back into the field.
        runComposeUiTest {
            setContent { LauncherSettingsSection() }
            onNodeWithText("pilot").assertExists()
        }
    }

    @Test
    fun `a new install directory is saved and the game files move into it`() {
        val oldDir = newGameDir()
        File(oldDir, "data/sku0").mkdirs()
        File(oldDir, "data/sku0/terrain.tre").writeText("terrain")
        File(oldDir, "user.cfg").writeText("cfg")
        // The target doesn't exist yet; it sits inside a fresh temp dir.
        val newDir = File(Files.createTempDirectory("moved").toFile(), "game").path

        setLauncherConfig(LAUNCHER_CONFIG_GAME_DIR, newDir)
        moveGameFiles(oldDir.path, newDir)
        // Two files are moved, terrain.tre and user.cfg, and afterwards the old dir is gone.
        waitFor { logged("moved 2 files") }
        assertEquals(newDir, getGameDirectory())
        assertEquals("terrain", File(newDir, "data/sku0/terrain.tre").readText())
        assertFalse(oldDir.exists())
    }

    @Test
    fun `the background changes while the launcher runs`() {
        val first = launcherBackgroundImage.value
        periodicChangeLauncherBackground()
        // 45 s covers the 30 s initial delay before the first change.
        waitFor(45) { launcherBackgroundImage.value != first }
    }
}
