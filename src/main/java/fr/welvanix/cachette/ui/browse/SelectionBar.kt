/*
 * Draws a floating bar for a multi-selection, showing how many items are picked, a button that
 * clears the selection and one action button. The bar keeps no state of its own: the caller owns
 * the selection and passes in the count and both callbacks. When the action is marked destructive,
 * its button uses the theme's error colours.
 */
package fr.welvanix.cachette.ui.browse

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The bar of a multi-selection: how many are picked, clear, and one action; hidden when empty. */
@Composable
fun SelectionBar(
    count: Int,
    actionLabel: String,
    actionDestructive: Boolean,
    onClear: () -> Unit,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before emitting anything means a count of zero takes up no space at all.
    if (count == 0) return
    Surface(modifier.fillMaxWidth().padding(16.dp), shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clearing is left entirely to onClear; the bar does not reset anything itself.
            IconButton(onClick = onClear) { Icon(Icons.Rounded.Close, contentDescription = "Tout désélectionner") }
            // For example, a count of 3 reads "3 sélectionné(s)". The weight pushes the action
            // button to the end of the row.
            Text("$count sélectionné(s)", Modifier.weight(1f))
            Button(
                onClick = onAction,
                colors = if (actionDestructive) {
                    // For a destructive action, error is the container colour and onError the
                    // content colour.
                    ButtonDefaults.buttonColors(MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.onError)
                } else {
                    // Otherwise the button uses the theme's default button colours.
                    ButtonDefaults.buttonColors()
                },
            ) { Text(actionLabel) }
        }
    }
}
