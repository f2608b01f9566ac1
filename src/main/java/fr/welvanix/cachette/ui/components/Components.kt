/*
 * Provides shared pieces for media rows. Artwork loads a cover through an in-memory LRU cache
 * keyed by URL and falls back to a lettered tile. MediaRow combines Artwork and TitleLines and
 * picks a trailing control from the entry's OfflineState. formatBytes and formatDuration turn
 * sizes and times into display text.
 */
package fr.welvanix.cachette.ui.components

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.MediaKind
import fr.welvanix.cachette.offline.OfflineState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/** Covers already fetched, by URL: rows that share one, or come back into view, fetch it once. */
private val covers = LruCache<String, ImageBitmap>(64)

/**
 * The cover at [url], fetched over HTTP off the main thread; until it arrives, or without one, a
 * solid tile with the title's first letter.
 */
@Composable
fun Artwork(
    url: String?,
    title: String,
    kind: MediaKind,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(8.dp),
) {
    // The colour scheme is read here in composition, because it is used in the modifier and text
    // below, outside any lambda.
    val colors = MaterialTheme.colorScheme
    // The initial value comes straight from the cache, so a cached cover shows on the first frame.
    // The producer restarts whenever url changes.
    val cover by produceState(url?.let(covers::get), url) {
        // A network fetch happens only on a cache miss with a non-null URL.
        if (value == null && url != null) {
            value = withContext(Dispatchers.IO) {
                // Any failure becomes null and leaves the tile in place: a malformed URL, an I/O
                // error, or bytes that decodeStream cannot decode. Failures are not cached, so
                // they are tried again the next time this enters composition.
                runCatching { URL(url).openStream().use(BitmapFactory::decodeStream)?.asImageBitmap() }.getOrNull()
            }?.also { covers.put(url, it) }
        }
    }
    // The background shows whether a URL exists: secondary without one, tertiary when there is one
    // but the image is still loading or failed.
    Box(
        modifier.clip(shape).background(if (url == null) colors.secondaryContainer else colors.tertiaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder is the first character in upper case, so "radio" gives "R". An empty
        // title shows ♪ for audio and ? for other kinds.
        cover?.let { Image(it, title, Modifier.matchParentSize(), contentScale = ContentScale.Crop) } ?: Text(
            title.firstOrNull()?.uppercase() ?: if (kind == MediaKind.AUDIO) "♪" else "?",
            color = if (url == null) colors.onSecondaryContainer else colors.onTertiaryContainer,
        )
    }
}

/**
 * One entry with its offline state: a tap plays (or toggles [selected] when that is not null),
 * a long press calls [onLongClick], the trailing button stores the entry or frees its copy.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MediaRow(
    entry: MediaEntry,
    downloadState: OfflineState?,
    isCurrent: Boolean,
    onClick: () -> Unit,
    onDownload: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean? = null,
    onLongClick: (() -> Unit)? = null,
) {
    // When onLongClick is null, combinedClickable offers no long press.
    Surface(
        modifier = modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = if (isCurrent) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The checkbox is shown only in selection mode, and its tap goes through onClick just
            // like a tap on the row.
            if (selected != null) Checkbox(checked = selected, onCheckedChange = { onClick() })
            Artwork(entry.coverUrl, entry.title, entry.mediaKind, Modifier.size(44.dp))
            TitleLines(entry.title, entry.subtitle, Modifier.weight(1f).padding(horizontal = 10.dp))
            // The first matching case wins: a complete copy shows a button to free it, an active
            // download shows a progress ring, and otherwise a remote entry shows a download
            // button. A local entry with neither state gets no trailing control.
            when {
                downloadState?.isComplete == true -> IconButton(onClick = onRemove) {
                    Icon(Icons.Rounded.CheckCircle, contentDescription = "Libérer la copie")
                }
                // percent is out of 100, so 45 gives 0.45.
                downloadState?.isActive == true -> CircularProgressIndicator(
                    progress = { downloadState.percent / 100f },
                    modifier = Modifier.size(24.dp),
                )
                entry.isRemote -> IconButton(onClick = onDownload) {
                    Icon(Icons.Rounded.Download, contentDescription = "Télécharger")
                }
            }
        }
    }
}

/** A title over its subtitle, one line each. */
@Composable
fun TitleLines(title: String, subtitle: String, modifier: Modifier = Modifier) {
    // Both lines are cut to one line with an ellipsis, so long titles never change the row's
    // height.
    Column(modifier) {
        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(subtitle, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 1536 → "1,5 Ko": bytes in the largest unit that keeps the number at or above one. */
fun formatBytes(bytes: Long): String {
    // Each index is a step of 1024 above the one before it; To is the last unit.
    val units = listOf("o", "Ko", "Mo", "Go", "To")
    var value = bytes.toDouble()
    var unit = 0
    // The loop divides until the value is below 1024 or the last unit is reached, so larger sizes
    // stay in To. Negative input never enters the loop.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Plain bytes print as a whole number, such as "512 o". Larger units use one decimal with the
    // French comma: 1536 gives 1.5 in unit 1, "1,5 Ko".
    return if (unit == 0) "$bytes ${units[0]}" else String.format(java.util.Locale.FRANCE, "%.1f %s", value, units[unit])
}

/** Milliseconds as m:ss, or h:mm:ss from one hour. */
fun formatDuration(ms: Long): String {
    // Negative input is clamped to zero, and leftover milliseconds are dropped: 61999 gives 61
    // seconds.
    val total = ms.coerceAtLeast(0) / 1000
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    // For example, 61 seconds gives "1:01", and 3723 seconds gives h 1, m 2, s 3, so "1:02:03".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
