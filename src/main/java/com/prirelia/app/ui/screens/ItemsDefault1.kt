package com.prirelia.app.ui.screens

// Default content type of a list item: none.
val ItemsDefault1: (Any?) -> Any? = { null }
