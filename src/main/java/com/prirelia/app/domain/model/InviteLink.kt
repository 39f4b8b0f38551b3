/*
 * Pairs an invite code with a custom-scheme flag that defaults to false.
 */
package com.prirelia.app.domain.model

data class InviteLink(val inviteCode: String, val customScheme: Boolean = false)
