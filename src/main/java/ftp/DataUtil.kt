/*
 * Formats byte counts as two-decimal strings in decimal units, with the unit chosen from a
 * separate total size.
 */
package ftp

import java.util.Locale

const val GIGABYTE = 1000000000
const val MEGABYTE = 1000000
const val KILOBYTE = 1000
const val BYTE = 1

// Formats this byte count in the unit picked from fileSize.
fun Long.toReadableBytes(fileSize: Long): String {
    // Integer division with > 1 needs at least twice the unit: fileSize 1,500,000,000 gives 1, so
    // MB is used.
    return when {
        fileSize / GIGABYTE > 1 -> "%.2f GB".format(Locale.US, this / GIGABYTE.toFloat())
        fileSize / MEGABYTE > 1 -> "%.2f MB".format(Locale.US, this / MEGABYTE.toFloat())
        fileSize / KILOBYTE > 1 -> "%.2f KB".format(Locale.US, this / KILOBYTE.toFloat())
        else -> "%.2f B".format(Locale.US, this / BYTE.toFloat())
    }
}
