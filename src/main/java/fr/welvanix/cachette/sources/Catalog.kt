package fr.welvanix.cachette.sources

/** The public catalogs that can be browsed; routes carry the constant's name. */
enum class CatalogId(val label: String) {
    ARCHIVE("Internet Archive"),
}

/** One item of a catalog, as its search lists it. */
data class CatalogItem(
    val catalog: CatalogId,
    val id: String,
    val title: String,
    val creator: String,
    val coverUrl: String?,
)
