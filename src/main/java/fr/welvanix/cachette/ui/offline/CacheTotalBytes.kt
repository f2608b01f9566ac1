package fr.welvanix.cachette.ui.offline

import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry

/** Disque occupé par le cache des téléchargements + les enregistrements conservés. */
internal fun cacheTotalBytes(
    container: AppContainer,
    recordings: List<MediaEntry>,
): Long = container.downloads.cacheSizeBytes() + recordings.sumOf { it.sizeBytes ?: 0L }
