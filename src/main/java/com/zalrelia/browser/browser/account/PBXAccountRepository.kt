/*
 * Holds a PBXAccountState in memory only, with no persistence. clearState resets it to defaults.
 */
package com.zalrelia.browser.browser.account

class PBXAccountRepository {

    var state: PBXAccountState =
        PBXAccountState()
        private set

    fun saveState(
        newState: PBXAccountState
    ) {
        state = newState
    }

    fun clearState() {
        state = PBXAccountState()
    }
}
