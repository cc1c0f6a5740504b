package v3.arch.permissions

/**
 * Gives the next queued [Chain], or null when none waits.
 */
interface Calls {
    fun beginCall(): Chain?
}

/**
 * A holder fragment: beginCall takes the next chain when it is idle, inCall asks for one.
 */
interface Holder {
    fun beginCall()

    fun inCall(chain: Chain)
}
