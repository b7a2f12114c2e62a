/*
 * Builds the desktop application's single fixed-size window, centred on screen, with the app title
 * and a logo icon, whose body renders ApplicationUI. The content lambda is run inside the
 * application scope that main creates. It then calls applicationInitialization from that same
 * composable scope, after the window is declared.
 */
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import props.APP_NAME
import props.SCREEN_HEIGHT
import props.SCREEN_WIDTH
import utils.applicationInitialization

internal object LauncherApplication {
    internal val windowContent: @Composable FrameWindowScope.() -> Unit = {
        ApplicationUI()
    }

    internal val content: @Composable ApplicationScope.() -> Unit = {
        val painter: Painter = painterResource("swg_secura_logo_cropped_circle.png")
        val state: WindowState = rememberWindowState(
            position = WindowPosition(Alignment.Center),
            size = DpSize(SCREEN_WIDTH, SCREEN_HEIGHT)
        )
        val onCloseRequest = remember(this) { this::exitApplication }
        Window(
            onCloseRequest = onCloseRequest,
            state = state,
            title = APP_NAME,
            icon = painter,
            resizable = false,
            content = windowContent
        )
        applicationInitialization()
    }
}
