package fr.welvanix.cachette

import android.app.Application

/** Holds the one [AppContainer] of the process. */
class CachetteApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
