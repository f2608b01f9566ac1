/*
 * Item-key function that ignores its argument and always returns null.
 */
package fr.welvanix.cachette.ui.offline

private object NullItemKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
