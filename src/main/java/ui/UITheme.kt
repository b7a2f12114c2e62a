package ui

import androidx.compose.ui.graphics.Color

// Theme
val DarkSurface = Color(0xCC1A1A1A)
/**
 * Sections share DarkSurface, whose 0xCC alpha (204/255) is about 80% opaque.
 */
val sectionBackgroundColor = DarkSurface
val PrimaryAccent = Color(0xFFFFC107)
val SecondaryAccent = Color(0xFF03A9F4)
val TextPrimary = Color.White
val TextSecondary = Color(0xFFB3B3B3)
