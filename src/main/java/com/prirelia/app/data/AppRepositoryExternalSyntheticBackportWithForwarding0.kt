/*
 * Declares an empty class with no members, constructor parameters or behaviour.
 */
package com.prirelia.app.data

class AppRepositoryExternalSyntheticBackportWithForwarding0
