/*
 * Starts the Compose desktop application and defines its root UI: a transparent Material surface
 * over a background image, showing either the launcher or the resources screen. Navigation is one
 * remembered Screen value. Each screen gets a callback that sets that value to the other screen,
 * and the change triggers recomposition.
 */
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.application
import ui.LauncherScreen
import ui.ResourcesScreen
import utils.launcherBackgroundImage

public fun main() {
    application(
        content = LauncherApplication.content
    )
}

@Composable
public fun ApplicationUI() {
    // Remembered so the chosen screen survives recomposition; the app always opens on Launcher.
    val currentScreen: MutableState<Screen> = remember {
        mutableStateOf<Screen>(
            Screen.Launcher
        )
    }
    MaterialTheme {
        // Transparent so the background image, scaled to fill the width, shows behind whichever
        // screen is drawn.
        Surface(
            modifier = Modifier.fillMaxWidth().paint(
                painter = painterResource(launcherBackgroundImage.value),
                contentScale = ContentScale.FillWidth
            ),
            color = Color.Transparent
        ) {
            // Exhaustive over the sealed Screen class, so a new subclass needs its own branch
            // here.
            when (currentScreen.value) {
                is Screen.Launcher -> LauncherScreen {
                    currentScreen.value = Screen.Resources
                }
                is Screen.Resources -> ResourcesScreen {
                    currentScreen.value = Screen.Launcher
                }
            }
        }
    }
}
