import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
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
    // launcherBackgroundImage is itself a state, so the background follows its changes
    val launcherBackgroundState: MutableState<MutableState<String>> = remember {
        mutableStateOf<MutableState<String>>(launcherBackgroundImage)
    }
    // Reading through the delegate observes the outer state, and the .value read below observes
    // the inner one, so either change repaints the background.
    val launcherBackground: MutableState<String> by launcherBackgroundState
    // Starts on the launcher. It is remembered, so the chosen screen survives recomposition but
    // not leaving composition.
    val currentScreen: MutableState<Screen> = remember {
        mutableStateOf<Screen>(
            Screen.Launcher
        )
    }
    MaterialTheme {
        val modifier: Modifier = Modifier.fillMaxWidth()
        val modifier_1: Modifier = modifier.paint(
            painter = painterResource(launcherBackground.value),
            contentScale = ContentScale.FillWidth
        )
        // Transparent so the painted background stays visible behind the screens.
        Surface(
            modifier = modifier_1,
            color = Color.Transparent
        ) {
            // Each screen gets a callback that switches to the other one.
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
