package fr.welvanix.cachette.ui.radio

/** Type de contenu de l'élément à l'index donné. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The content type function gets the element, and the index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
