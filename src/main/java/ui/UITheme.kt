/*
 * Shared UI colors: a translucent dark surface used for section backgrounds, plus accent and text
 * colors.
 */
package ui

import androidx.compose.ui.graphics.Color

// Theme
val DarkSurface = Color(0xCC1A1A1A)
val sectionBackgroundColor = DarkSurface
val primaryAccent = Color(0xFFFFC107)
val secondaryAccent = Color(0xFF03A9F4)
val textPrimary = Color.White
val textSecondary = Color(0xFFB3B3B3)
