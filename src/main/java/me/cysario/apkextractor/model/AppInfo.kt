/*
 * Holds one app's icon, label, file path, package name, size and system flag, and tests it against
 * a search query.
 */
package me.cysario.apkextractor.model

import android.graphics.drawable.Drawable

data class AppInfo(
        val icon: Drawable,
        val name: String,
        val path: String,
        val packageName: String,
        val size: Long,
        val systemApp: Boolean,
) {
    val userApp = !systemApp

    /**
     * Only the name and package name are lowercased, so the query must already be lowercase. For
     * example, "mail" matches "Gmail", but "Mail" matches nothing.
     */
    fun matchesQuery(query: String): Boolean {
        return when {
            name.toLowerCase().contains(query) -> true
            packageName.toLowerCase().contains(query) -> true
            else -> false
        }
    }

    override fun toString(): String {
        return "App(icon=$icon, name=$name, path=$path, packageName=$packageName, size=$size, systemApp=$systemApp)"
    }
}
