/*
 * Describes a skipped time range of one record type, with the failure attached to it, and flattens
 * it into a JSON object.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import java.time.Instant
import org.json.JSONObject

data class SkippedRange(
  val recordType: String,
  val start: Instant,
  val end: Instant,
  val recoveryDepth: Int,
  val reason: String,
  val failure: FailureDescriptor,
) {
  /**
   * Failure fields are inlined except the stack trace, instants are written in ISO-8601 form, and
   * a null message leaves no key.
   */
  fun toJSONObject(): JSONObject =
    JSONObject().apply {
      put("recordType", recordType)
      put("start", start.toString())
      put("end", end.toString())
      put("recoveryDepth", recoveryDepth)
      put("reason", reason)
      put("category", failure.category.name)
      put("exceptionClass", failure.exceptionClass)
      put("message", failure.message)
      put("readerCrashed", failure.readerCrashed)
    }
}
