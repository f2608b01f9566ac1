package fr.welvanix.cachette.ui.radio

/** Type de contenu par défaut : aucun. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
