/*
 * Maps the failSafe.mode setting to one of three modes and back; toJsonValue output parses back to
 * the same mode because matching ignores case.
 */
package com.peldelor.capacitor.healthconnect.failsafe

enum class ReaderMode {
  LEGACY,
  IN_PROCESS,
  ISOLATED_PROCESS;

  fun toJsonValue(): String =
    when (this) {
      LEGACY -> "legacy"
      IN_PROCESS -> "inProcess"
      ISOLATED_PROCESS -> "isolatedProcess"
    }

  companion object {
    fun fromJsonValue(value: String?): ReaderMode =
      when (value?.trim()?.lowercase()) {
        null, "", "legacy" -> LEGACY
        "inprocess", "in_process", "in-process", "failsafe", "fail_safe", "fail-safe" -> IN_PROCESS
        "isolatedprocess", "isolated_process", "isolated-process", "isolated" -> ISOLATED_PROCESS
        else -> throw IllegalArgumentException("Unexpected failSafe.mode: $value")
      }
  }
}
