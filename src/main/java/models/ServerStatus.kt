/*
 * Two-valued server availability: online or offline.
 */
package models

enum class ServerStatus {
    Online,
    Offline,
}
