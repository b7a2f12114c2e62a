/*
 * Builds the launcher's left panel in Compose: a logo and Discord link row, a game options card,
 * an update progress card and a scrolling log card. Each part reads shared values from utils
 * through `.value` (launcherState, the two download progress and message pairs, and launcherLogs),
 * and each button hands its work to a utils function. The main game button's label, enabled flag
 * and click action all come from the current LauncherState, through getGameButtonState and
 * handleGameButtonClick, so the two must cover the same states. Playing depends on a data property
 * that only the Settings button writes here.
 */
package ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI
import models.LauncherState
import models.LogType
import props.DATA_HAS_LAUNCHED_SETUP
import props.getDataProperties
import props.getProperties
import props.updateDataProperties
import utils.addLauncherLog
import utils.checkForUpdates
import utils.cleanupGame
import utils.createGameDirectory
import utils.downloadGame
import utils.downloadLauncherUpdate
import utils.fileDownloadMessage
import utils.fileDownloadProgress
import utils.fullDownloadMessage
import utils.fullDownloadProgress
import utils.gameSettings
import utils.launcherLogs
import utils.launcherState
import utils.openWebpage
import utils.performLauncherUpdate
import utils.playGame
import utils.updateGame

/**
 * Emits the five sections and two spacers in this order into the caller's layout. The log section
 * uses fillMaxSize, so it takes whatever space is left after the sections above it.
 */
@Composable
fun LeftLauncherPanel(
    onNavigateToResources: () -> Unit
) {
    LogoSection()
    GameOptionsSection(onNavigateToResources)
    SectionSpacer()
    UpdateProgressSection()
    SectionSpacer()
    LogDisplaySection()
}

@Composable
fun LogoSection() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The logo is a fixed 75 dp square, the same size as the social icon on the other side, so
        // SpaceBetween pushes the two to opposite edges.
        Image(
            painter = painterResource("swg_secura_logo_cropped_circle.png"),
            contentDescription = "SWG Secura Logo",
            modifier = Modifier.size(75.dp)
        )
        SocialIconImageButton(
            "Discord",
            "icons8-discord-240.png",
            "Discord icon image link",
            "discordURL",
            showName = false
        )
    }
}

/**
 * Opens the URL stored under propertyKey. The key is looked up through getProperties inside the
 * click handler, so the value is read on each click rather than once at composition.
 */
@Composable
fun SocialIconImageButton(
    socialName: String,
    pngImagePath: String,
    logoContentDescription: String,
    propertyKey: String, showName: Boolean = true
) {
    Column(
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With showName false, as in LogoSection, only the icon is drawn and socialName is unused.
        if (showName) {
            Text(
                text = socialName,
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // The clip comes before clickable, so the click ripple is drawn inside the circle instead
        // of the square bounds.
        Box(
            modifier = Modifier
                .size(75.dp)
                .clip(CircleShape)
                .clickable { openWebpage(URI(getProperties(propertyKey))) },
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(pngImagePath),
                contentDescription = logoContentDescription,
                contentScale = ContentScale.Inside
            )
        }
    }
}

@Composable
fun GameOptionsSection(onNavigateToResources: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(sectionBackgroundColor)
            .padding(16.dp)
    ) {
        // Two rows of equally weighted buttons: game control first, then external links and in-app
        // navigation.
        SectionHeader("Game Options")

        // Game control buttons
        val buttonState = getGameButtonState(launcherState.value)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Label and enabled flag come from buttonState at composition. The click passes
            // launcherState.value as read at click time. For example, DownloadInProgress gives a
            // disabled "Downloading" button.
            StyledButton(
                text = buttonState.text,
                modifier = Modifier.weight(1f),
                enabled = buttonState.enabled,
            ) {
                handleGameButtonClick(launcherState.value)
            }

            // Check Client appears only when the game is ready. The first row then has four
            // weight-1 buttons, and three in every other state, each sharing the width equally.
            if (launcherState.value == LauncherState.GameReadyToPlay) {
                StyledButton("Check Client", Modifier.weight(1f)) {
                    checkForUpdates()
                }
            }

            StyledButton("Clean Up", Modifier.weight(1f)) {
                cleanupGame()
            }

            StyledButton("Settings", Modifier.weight(1f)) {
                // Writes DATA_HAS_LAUNCHED_SETUP = "true" into the data properties of the
                // directory from createGameDirectory, and opens the game settings only if that
                // write returns true. This is the flag the Play Game branch of
                // handleGameButtonClick checks, so Settings must be used once before playing.
                if (
                    updateDataProperties(
                        createGameDirectory(),
                        DATA_HAS_LAUNCHED_SETUP,
                        "true"
                    )
                ) {
                    gameSettings()
                }
            }
        }

        // Navigation buttons
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StyledButton("Website", Modifier.weight(1f)) {
                openWebpage(URI(getProperties("webURL")))
            }
            StyledButton("Wiki", Modifier.weight(1f)) {
                openWebpage(URI(getProperties("wikiURL")))
            }
            // Resources is the only button here that stays in the app: it calls the caller's
            // callback instead of opening a browser.
            StyledButton("Resources", Modifier.weight(1f), onClick = onNavigateToResources)
            StyledButton("Accounts", Modifier.weight(1f)) {
                openWebpage(URI(getProperties("accountURL")))
            }
        }
    }
}

@Composable
fun UpdateProgressSection() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(sectionBackgroundColor)
            .padding(16.dp)
    ) {
        SectionHeader("Update Progress")

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // While file status is being checked, an indeterminate spinner replaces both bars and
            // their messages. Every other state shows the bars.
            val showCircularProgress = launcherState.value == LauncherState.CheckingGameFileStatus

            if (showCircularProgress) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .width(64.dp)
                        .padding(8.dp),
                    color = primaryAccent,
                    backgroundColor = Color.White.copy(alpha = 0.3f)
                )
            } else {
                // Upper bar and message track the current file; lower bar and message track the
                // whole download. Material's determinate LinearProgressIndicator expects progress
                // as a fraction from 0 to 1.
                LinearProgressIndicator(
                    progress = fileDownloadProgress.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    color = primaryAccent,
                    backgroundColor = Color.White.copy(alpha = 0.3f)
                )
                FileDownloadSubText(fileDownloadMessage.value)

                LinearProgressIndicator(
                    progress = fullDownloadProgress.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    color = primaryAccent,
                    backgroundColor = Color.White.copy(alpha = 0.3f)
                )
                FileDownloadSubText(fullDownloadMessage.value)
            }
        }
    }
}

@Composable
fun LogDisplaySection() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(sectionBackgroundColor)
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
    ) {
        SectionHeader(title = "Launcher Logs")

        // Log display
        val listState = rememberLazyListState()

        // Keyed on the log count, so the effect restarts whenever entries are added or removed,
        // but not when existing entries change. It scrolls only if the last visible row is within
        // 2 of the final log, so a user who scrolled up is not pulled back down. Example: with 10
        // logs (lastIndex 9), a last visible index of 7 gives 2 and scrolls, while 6 gives 3 and
        // does not. With nothing laid out yet, the visible index counts as 0.
        LaunchedEffect(launcherLogs.value.size) {
            if (
                launcherLogs.value.lastIndex - (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
                    ?: 0) <= 2
            ) {
                val lastIndex = launcherLogs.value.lastIndex
                // An empty log list gives lastIndex -1, which passes the distance test above (-1 -
                // 0 ≤ 2). This check keeps it from scrolling to a negative index.
                if (lastIndex >= 0) {
                    listState.animateScrollToItem(lastIndex)
                }
            }
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 8.dp),
            state = listState
        ) {
            // The index from itemsIndexed is ignored. Each entry is drawn by LogText.
            itemsIndexed(launcherLogs.value) { _, log ->
                LogText(log)
            }
        }
    }
}

/**
 * Maps each LauncherState to a button label and enabled flag. As an expression `when` with no
 * else, it must list every state. Only CheckingGameFileStatus and DownloadInProgress give a
 * disabled button.
 */
private fun getGameButtonState(launcherState: LauncherState) = when (launcherState) {
    LauncherState.CheckingGameFileStatus -> GameButtonState("Checking Files", false)
    LauncherState.DownloadGameFiles -> GameButtonState("Download Game", true)
    LauncherState.UpdateGameFiles -> GameButtonState("Update Game", true)
    LauncherState.DownloadLauncherUpdate -> GameButtonState("Update Launcher", true)
    LauncherState.DownloadInProgress -> GameButtonState("Downloading", false)
    LauncherState.GameReadyToPlay -> GameButtonState("Play Game", true)
    LauncherState.PerformLauncherUpdate -> GameButtonState("Perform Launcher Update", true)
}

/**
 * Runs the action for the state at click time. The two states whose button is disabled only log a
 * warning here; the rest start a utils operation.
 */
private fun handleGameButtonClick(launcherState: LauncherState) {
    when (launcherState) {
        LauncherState.CheckingGameFileStatus ->
            addLauncherLog("checking game files...", LogType.Warning)

        LauncherState.DownloadGameFiles -> downloadGame()
        LauncherState.UpdateGameFiles -> updateGame()
        LauncherState.DownloadLauncherUpdate -> downloadLauncherUpdate()
        LauncherState.DownloadInProgress -> addLauncherLog("game download in progress...", LogType.Warning)
        LauncherState.GameReadyToPlay -> {
            // Reads the flag written by the Settings button from the game directory's data
            // properties.
            val hasLaunchedSetup = getDataProperties(createGameDirectory(), DATA_HAS_LAUNCHED_SETUP)

            // Only the exact value "true" allows play. An empty string, or any other value such as
            // "false", logs an error asking the user to open settings first.
            if (hasLaunchedSetup.isNotEmpty() && hasLaunchedSetup == "true") {
                playGame()
            } else {
                addLauncherLog(
                    "must launch \"settings\" at least once before playing game",
                    LogType.Error
                )
            }
        }
        LauncherState.PerformLauncherUpdate -> performLauncherUpdate()
    }
}

/**
 * Small left-aligned secondary text under each progress bar. It is inset 10 dp horizontally, a
 * little more than the bars' 8 dp padding.
 */
@Composable
fun FileDownloadSubText(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp),
        color = textSecondary,
        fontSize = 10.sp,
        textAlign = TextAlign.Start
    )
}

/**
 * Draws one log entry: the text is `first`, and `second` picks the colour. Warnings share
 * primaryAccent with the progress bars, and errors are plain red. Monospace 12 sp keeps the lines
 * aligned like a console.
 */
@Composable
fun LogText(log: Pair<String, LogType>) {
    val color = when (log.second) {
        LogType.Normal -> textPrimary
        LogType.Warning -> primaryAccent
        LogType.Error -> Color.Red
        LogType.Accent -> secondaryAccent
    }
    Text(
        text = log.first,
        color = color,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace
    )
}
