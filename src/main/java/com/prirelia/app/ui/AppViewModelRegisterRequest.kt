/*
 * Forwards registration to the repository, moving the invite code before the nickname and turning
 * a null nickname into an empty string.
 */
package com.prirelia.app.ui

internal suspend fun AppViewModel.registerRequest(phone: String, password: String, nickname: String?, inviteCode: String, agreedToTerms: Boolean) =
    repo.register(phone, password, inviteCode, nickname.orEmpty(), agreedToTerms)
