/*
 * Fixed version identifiers for the launcher, one text and one numeric.
 */
package org.veltelin.swglauncher

object BuildConfig {
    const val APP_VERSION = "3.0.0"

    const val LAUNCHER_VERSION = 15
}
