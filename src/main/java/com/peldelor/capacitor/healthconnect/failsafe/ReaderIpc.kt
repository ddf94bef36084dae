/*
 * Packs page-read requests and their replies into Bundles for message passing, with MSG_READ_PAGE
 * and MSG_READ_RESULT as the two message codes. A request travels as a JSON string plus an output
 * path. A reply repeats the requestId and carries either a record count and next-page token or a
 * JSON-encoded failure.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

object ReaderIpc {
  const val MSG_READ_PAGE = 1
  const val MSG_READ_RESULT = 2

  const val KEY_REQUEST = "request"
  const val KEY_OUTPUT_PATH = "outputPath"
  const val KEY_REQUEST_ID = "requestId"
  const val KEY_SUCCESS = "success"
  const val KEY_RECORD_COUNT = "recordCount"
  const val KEY_NEXT_PAGE_TOKEN = "nextPageToken"
  const val KEY_FAILURE = "failure"

  fun requestToBundle(request: PageRequest, outputPath: String): Bundle =
    Bundle().apply {
      putString(KEY_REQUEST, requestToJson(request).toString())
      putString(KEY_OUTPUT_PATH, outputPath)
    }

  /**
   * Throws IllegalArgumentException if either key is missing, and JSONException if the request
   * string is malformed, so a caller must expect both.
   */
  fun requestFromBundle(bundle: Bundle): Pair<PageRequest, String> =
    requestFromJson(JSONObject(requireNotNull(bundle.getString(KEY_REQUEST)))) to
      requireNotNull(bundle.getString(KEY_OUTPUT_PATH))

  fun successToBundle(requestId: String, recordCount: Int, nextPageToken: String?): Bundle =
    Bundle().apply {
      putString(KEY_REQUEST_ID, requestId)
      putBoolean(KEY_SUCCESS, true)
      putInt(KEY_RECORD_COUNT, recordCount)
      // A null token is kept as null, and replyFromBundle reads it back as null.
      putString(KEY_NEXT_PAGE_TOKEN, nextPageToken)
    }

  fun failureToBundle(requestId: String, failure: FailureDescriptor): Bundle =
    Bundle().apply {
      putString(KEY_REQUEST_ID, requestId)
      putBoolean(KEY_SUCCESS, false)
      putString(KEY_FAILURE, failureToJson(failure).toString())
    }

  /**
   * Only requestId is required: a missing success flag reads as false, a missing count as 0, and
   * failure is parsed only when present, so a success reply has a null failure.
   */
  fun replyFromBundle(bundle: Bundle): Reply {
    return Reply(
      requestId = requireNotNull(bundle.getString(KEY_REQUEST_ID)),
      success = bundle.getBoolean(KEY_SUCCESS, false),
      recordCount = bundle.getInt(KEY_RECORD_COUNT, 0),
      nextPageToken = bundle.getString(KEY_NEXT_PAGE_TOKEN),
      failure = bundle.getString(KEY_FAILURE)?.let { failureFromJson(JSONObject(it)) },
    )
  }

  fun requestToJson(request: PageRequest): JSONObject =
    JSONObject().apply {
      put("requestId", request.requestId)
      put("recordType", request.recordType)
      put("timeRange", request.timeRange.toJSONObject())
      // org.json drops a key whose value is null, so a null token leaves no pageToken entry;
      // requestFromJson then gets "" from optString and turns it back into null, as it also does
      // with an empty token.
      put("pageToken", request.pageToken)
      put("pageSize", request.pageSize)
      put("ascendingOrder", request.ascendingOrder)
      put("dataOrigins", JSONArray(request.dataOrigins.toList()))
      put("attempt", request.attempt)
      put("recoveryDepth", request.recoveryDepth)
      put("debugCrashReader", request.debugCrashReader)
    }

  /**
   * Missing optional fields get defaults: ascendingOrder true, attempt 1, recoveryDepth 0 and
   * debugCrashReader false. Absent dataOrigins give an empty set, and duplicate origins collapse
   * in the set.
   */
  fun requestFromJson(obj: JSONObject): PageRequest {
    val dataOrigins = obj.optJSONArray("dataOrigins")
    return PageRequest(
      requestId = obj.getString("requestId"),
      recordType = obj.getString("recordType"),
      timeRange = TimeRange.fromJSONObject(obj.getJSONObject("timeRange")),
      pageToken = obj.optString("pageToken").takeIf { it.isNotEmpty() },
      pageSize = obj.getInt("pageSize"),
      ascendingOrder = obj.optBoolean("ascendingOrder", true),
      dataOrigins =
        dataOrigins?.let {
          (0 until it.length()).map { index -> it.getString(index) }.toSet()
        } ?: emptySet(),
      attempt = obj.optInt("attempt", 1),
      recoveryDepth = obj.optInt("recoveryDepth", 0),
      debugCrashReader = obj.optBoolean("debugCrashReader", false),
    )
  }

  fun failureToJson(failure: FailureDescriptor): JSONObject =
    JSONObject().apply {
      put("category", failure.category.name)
      put("exceptionClass", failure.exceptionClass)
      put("message", failure.message)
      put("stackTrace", failure.stackTrace)
      put("readerCrashed", failure.readerCrashed)
    }

  fun failureFromJson(obj: JSONObject): FailureDescriptor =
    FailureDescriptor(
      category = FailureCategory.valueOf(obj.getString("category")),
      exceptionClass = obj.optString("exceptionClass", "Unknown"),
      message = obj.optString("message").takeIf { obj.has("message") && !obj.isNull("message") },
      stackTrace =
        obj.optString("stackTrace").takeIf {
          obj.has("stackTrace") && !obj.isNull("stackTrace")
        },
      readerCrashed = obj.optBoolean("readerCrashed", false),
    )

  data class Reply(
    val requestId: String,
    val success: Boolean,
    val recordCount: Int,
    val nextPageToken: String?,
    val failure: FailureDescriptor?,
  )
}
