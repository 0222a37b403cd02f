/*
 * Holds the parsed reply to an OcrRequest: request, task and group ids, a success flag, the
 * response code and message, and optional Metadata and CardResult.
 */
package one.zoop.sdk.scanner.data.models

import com.google.gson.annotations.SerializedName

/**
 * success is a non-null Boolean, so when the key is absent Gson leaves it false, while the other
 * fields become null.
 */
data class OcrResponse(
  @SerializedName("request_id")
  val requestId: String?,
  @SerializedName("task_id")
  val taskId: String?,
  @SerializedName("group_id")
  val groupId: String?,
  @SerializedName("success")
  val success: Boolean,
  @SerializedName("response_code")
  val responseCode: String?,
  @SerializedName("response_message")
  val responseMessage: String?,
  @SerializedName("metadata")
  val metadata: Metadata?,
  @SerializedName("result")
  val result: CardResult?,
)
