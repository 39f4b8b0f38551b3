package com.prirelia.app.ui.screens

// Maps a list index to the key computed from the item at that index.
fun ItemKey(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { items[it].let(key) }
