package com.prirelia.app.ui.screens

// Maps a list index to the content type computed from the item at that index.
fun ItemContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { items[it].let(contentType) }
