/*
 * Wraps OcrData with a task_id. mode defaults to "sync" and serializes under its own name.
 */
package one.zoop.sdk.scanner.data.models

import com.google.gson.annotations.SerializedName

data class OcrRequest(
  val mode: String = "sync",
  val data: OcrData,
  @SerializedName("task_id")
  val taskId: String,
)
