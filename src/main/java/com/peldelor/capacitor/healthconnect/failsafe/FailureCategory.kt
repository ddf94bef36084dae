package com.peldelor.capacitor.healthconnect.failsafe

/** Why a page failed, derived from the [Throwable] we observed. */
enum class FailureCategory {
    /** Likely-transient IPC / rate-limit trouble that may succeed on retry. */
    TRANSIENT,

    /** Missing permission / unsupported / unavailable — retrying will not help. */
    CONFIGURATION,

    /** Anything else. */
    DATA_OR_UNKNOWN,
}
