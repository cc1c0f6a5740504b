package v3.arch.permissions

/**
 * The library's settings: the dialogs and the rationale strategy a new request starts with.
 */
class DefaultProfiles {
    val uiFactory = UIProfile()

    var globalRationalStrategy: RationalUIStrategy? = null

    /**
     * The global strategy once one is set, else the rationale is shown as often as the chain allows.
     */
    val rationaleUIStrategy: RationalUIStrategy
        get() = globalRationalStrategy ?: RationalUIStrategy { _, _, _ -> true }
}
