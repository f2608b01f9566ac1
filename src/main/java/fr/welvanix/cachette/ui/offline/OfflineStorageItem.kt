/*
 * Lazy-list item that draws the offline screen's header, a title above the storage card with
 * spacing around it. The completed and running counts are fixed when the object is built. The
 * cache size and the clear-confirmation flag are mutable states owned by the caller, so they can
 * change without rebuilding this item.
 */
package fr.welvanix.cachette.ui.offline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class OfflineStorageItem(
    private val completed: Int,
    private val running: Int,
    private val cacheSize: MutableLongState,
    private val confirmClear: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        Column(
            modifier = Modifier.padding(top = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Hors ligne", style = MaterialTheme.typography.displaySmall)
            Spacer(Modifier.size(14.dp))
            // Reading longValue during composition subscribes this item to cacheSize, so a new
            // size redraws the card.
            StorageCard(
                cacheSize = cacheSize.longValue,
                completed = completed,
                running = running,
                onClear = { confirmClear.value = true },
            )
            Spacer(Modifier.size(14.dp))
        }
    }
}
