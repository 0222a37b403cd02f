/*
 * Holds the billing flag and a reason code and message, filled by Gson from the metadata key of
 * OcrResponse.
 */
package one.zoop.sdk.scanner.data.models

import com.google.gson.annotations.SerializedName

data class Metadata(
  @SerializedName("billable")
  val billable: String?,
  @SerializedName("reason_code")
  val reasonCode: String?,
  @SerializedName("reason_message")
  val reasonMessage: String?,
)
