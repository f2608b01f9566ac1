package fr.welvanix.cachette

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import fr.welvanix.cachette.ui.CachetteRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as CachetteApplication).container
        setContent { MaterialTheme { CachetteRoot(container) } }
    }
}
