/*
 * Hands a login to the repository, always passing true as the third argument.
 */
package com.prirelia.app.ui

internal suspend fun AppViewModel.loginForRegister(phone: String, password: String) =
    repo.login(phone, password, true)
