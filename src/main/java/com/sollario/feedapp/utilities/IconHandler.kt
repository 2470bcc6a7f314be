/*
 * Turns an icon name into a drawable resource ID in the given package, or null when no such
 * drawable exists. getIcon builds the name, adding the part of the folder string after its first
 * slash when the folder is non-empty. returnIcon then checks that the drawable exists through
 * checkIconExists before looking up its ID.
 */
package com.sollario.feedapp.utilities

import android.content.res.Resources

class IconHandler {
    companion object {
        fun getIcon(icon: String, iconFolder: String, packageName: String, resources: Resources): Int? {

            var newIcon: Int? = null

            if (iconFolder != "") {
                // Append the part of the folder after the first "/" to the icon name
                val newIconStr = icon + iconFolder.split("/")[1]
                newIcon = returnIcon(newIconStr, iconFolder, packageName, resources)
            } else {
                newIcon = returnIcon(icon, iconFolder, packageName, resources)
            }
            return newIcon
        }

        private fun checkIconExists(
            icon: String,
            iconFolder: String,
            packageName: String,
            resources: Resources
        ): Boolean {

            val id = resources.getIdentifier(
                icon,
                "drawable", packageName
            )
            // getIdentifier returns 0 when nothing matches, so 0 means the drawable is missing.
            return !(id == 0)
        }

        private fun returnIcon(
            icon: String,
            iconFolder: String,
            packageName: String,
            resources: Resources
        ): Int? {
            // Stays null unless the existence check passes, which is how getIcon signals a missing
            // icon.
            var returnIcon: Int? = null
            if (checkIconExists(icon, iconFolder, packageName, resources)) {
                returnIcon =
                    resources.getIdentifier(icon, "drawable", packageName)
            }
            return returnIcon
        }
    }
}
