package com.bravebex.livepro.ui.screens

// contentType por defecto de items(): ninguna fila declara tipo.
object DefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null, so no row is distinguished by type.
     */
    override fun invoke(item: Any?): Any? = null
}
