/*
 * A titled update note whose date defaults to construction time, with empty subtitle and notes.
 */
package models

import java.time.Instant
import java.util.Date

data class UpdateNote (
    val title: String,
    val subtitle: String = "",
    val date: Date = Date.from(Instant.now()),
    val notes: List<String> = emptyList(),
)
