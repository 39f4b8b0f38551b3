package com.prirelia.app.ui.screens

// Default key of the record list: no key
object WithdrawItemsDefaultKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every record, so list items get no explicit key.
     */
    override fun invoke(item: Any?) = null
}
