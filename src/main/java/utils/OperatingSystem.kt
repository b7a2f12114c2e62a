/*
 * Maps the JVM's lowercased os.name to a platform by substring, checked in the order Windows,
 * Linux, Mac, then Other.
 */
package utils

enum class OperatingSystem {
    Windows,
    Linux,
    Mac,
    Other,
}

fun getOperatingSystem(): OperatingSystem {
    val name = System.getProperty("os.name").lowercase()
    return when {
        name.contains("win") -> OperatingSystem.Windows
        name.contains("linux") -> OperatingSystem.Linux
        name.contains("mac") -> OperatingSystem.Mac
        else -> OperatingSystem.Other
    }
}
