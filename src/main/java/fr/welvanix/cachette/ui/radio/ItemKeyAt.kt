package fr.welvanix.cachette.ui.radio

/** Clé de l'élément à l'index donné. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The key function gets the element, not the index, and the index must be valid.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
