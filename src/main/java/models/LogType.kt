/*
 * Four kinds used to tag a log entry: normal, warning, error and accent.
 */
package models

enum class LogType {
    Normal,
    Warning,
    Error,
    Accent,
}
