package fr.welvanix.cachette.radio

/** A web radio from the directory. */
data class RadioStation(
    val id: String,
    val name: String,
    val subtitle: String,
    val streamUrl: String,
    val faviconUrl: String?,
)

/** Directory tags offered as chips, lower case as the directory spells them. */
val RADIO_GENRES = listOf("jazz", "classique", "rock", "pop", "news", "electronic")
