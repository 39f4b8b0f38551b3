/*
 * Forwards a WeChat payee's phone and name to the repository unchanged.
 */
package com.prirelia.app.ui

internal suspend fun AppViewModel.saveWechatPayeeRequest(phone: String, name: String) =
    repo.saveWechatPayee(phone, name)
