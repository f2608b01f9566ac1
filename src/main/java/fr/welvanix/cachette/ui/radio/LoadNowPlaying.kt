package fr.welvanix.cachette.ui.radio

import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.radio.RadioStation

/**
 * Récupère le titre en cours d'une station et renvoie la paire
 * (stationId, titre).
 */
internal suspend fun loadNowPlaying(
    station: RadioStation,
    container: AppContainer,
): Pair<String, String?> = station.id to container.radio.nowPlaying(station)
