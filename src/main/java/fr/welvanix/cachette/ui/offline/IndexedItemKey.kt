/*
 * Adapts an item-key function to lazy-list indices by keying the item found at each index.
 */
package fr.welvanix.cachette.ui.offline

private class IndexedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
