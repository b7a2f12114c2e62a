/*
 * Lays out the launcher screen as three columns beside each other. Also holds small styled
 * building blocks: headers, spacers, buttons, detail text, label-value rows and an input field
 * saved to data.properties.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import props.PANEL_PADDING
import props.getDataProperties
import props.updateDataProperties
import utils.createGameDirectory

/**
 * The left panel, the update notes and the right panel, side by side.
 */
@Composable
fun LauncherScreen(onNavigateToResources: () -> Unit) {
    // Weights 1, 1 and 0.8 split the width left after the spacers. The notes column gets 1/2.8,
    // about 36%, and the right panel 0.8/2.8, about 29%.
    Row(modifier = Modifier.fillMaxSize().padding(PANEL_PADDING)) {
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            LeftLauncherPanel(onNavigateToResources)
        }
        Spacer(Modifier.width(PANEL_PADDING))
        // Modifier order matters here: clip comes before background so the fill is rounded, and
        // padding after background insets the content inside that fill.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(12.dp))
                .background(sectionBackgroundColor)
                .padding(16.dp)
        ) {
            SectionHeader("Update Notes")
            UpdateNotesSection()
        }
        Spacer(Modifier.width(PANEL_PADDING))
        Column(modifier = Modifier.weight(0.8f).fillMaxHeight()) {
            RightLauncherPanel()
        }
    }
}

/**
 * Defaults to the panel padding, matching the horizontal gaps between columns.
 */
@Composable
fun SectionSpacer(height: Dp = PANEL_PADDING) {
    Spacer(Modifier.height(height))
}

@Composable
fun SectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(bottom = 4.dp),
        color = primaryAccent,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Disabled buttons get a grey background and secondary text colour instead of the accent colours.
 */
@Composable
fun StyledButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            backgroundColor = primaryAccent,
            contentColor = Color.Black,
            disabledBackgroundColor = Color(0xFF4A4A4A),
            disabledContentColor = textSecondary
        )
    ) {
        Text(text = text, fontSize = 12.sp)
    }
}

@Composable
fun SectionDetailText(message: String) {
    Text(text = message, color = textSecondary, fontSize = 12.sp)
}

/**
 * The subtext carries its own span colours, so no colour is set on it here.
 */
@Composable
fun SubHeadSubText(subhead: String, subtext: AnnotatedString) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text = subhead, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(8.dp))
        Text(text = subtext, fontSize = 14.sp)
    }
}

/**
 * An input field that shows and saves propertiesKey in the game dir's data.properties.
 */
@Composable
fun SectionSubHeadAndInputField(subhead: String, placeholderText: String, propertiesKey: String) {
    // The saved value is read once, on first composition, and after that the field shows local
    // state. Every keystroke writes the whole current text back to data.properties.
    var value by remember { mutableStateOf(getDataProperties(createGameDirectory(), propertiesKey)) }
    SettingsInputField(
        label = subhead,
        value = value,
        onValueChange = { value = it; updateDataProperties(createGameDirectory(), propertiesKey, it, true) },
        placeholderText = placeholderText
    )
}
