package com.peldelor.capacitor.healthconnect.failsafe

import org.json.JSONObject

/**
 * A plain-field failure marker for a page that could not be read. The stack trace is kept here
 * but not included in [toJSONObject].
 */
data class FailureDescriptor(
    val category: FailureCategory,
    val exceptionClass: String,
    val message: String?,
    val stackTrace: String?,
    val readerCrashed: Boolean = false,
) {
    /**
     * stackTrace is left out. org.json drops the key on a null put, so a null message means no
     * "message" key.
     */
    fun toJSONObject(): JSONObject = JSONObject().apply {
        put("category", category.name)
        put("exceptionClass", exceptionClass)
        put("message", message)
        put("readerCrashed", readerCrashed)
    }
}
