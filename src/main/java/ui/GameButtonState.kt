package ui

/**
 * UI state for a game button: its label and whether it is enabled.
 */
data class GameButtonState(
    val text: String,
    val enabled: Boolean,
)
