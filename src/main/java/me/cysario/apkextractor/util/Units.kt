/*
 * Exposes ApkExtractor's kilobyte, megabyte and gigabyte values as top-level properties for Kotlin
 * callers.
 */
package me.cysario.apkextractor.util

import me.cysario.apkextractor.task.ApkExtractor

// The binary size units, as ApkExtractor holds them.
val kilobyte = ApkExtractor.getKilobyte()
val megabyte = ApkExtractor.getMegabyte()
val gigabyte = ApkExtractor.getGigabyte()
