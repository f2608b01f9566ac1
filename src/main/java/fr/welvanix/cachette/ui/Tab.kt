package fr.welvanix.cachette.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom bar's tabs, in display order. */
enum class Tab(val route: String, val icon: ImageVector) {
    LIBRARY("library", Icons.Rounded.LibraryMusic),
    OFFLINE("offline", Icons.Rounded.CloudDownload),
    PLAYLISTS("playlists", Icons.Rounded.QueueMusic),
    SOURCES("sources", Icons.Rounded.Explore),
    ;

    companion object {
        /** The tab whose route this is, or null on a detail route. */
        fun fromRoute(route: String?): Tab? = entries.firstOrNull { it.route == route }
    }
}
