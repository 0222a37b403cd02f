package one.zoop.sdk.scanner.data.models

import com.google.gson.annotations.SerializedName

/**
 * Only success is non-nullable; a missing "success" key leaves it false under Gson, while every
 * other field may come back null.
 */
data class DocumentProcessorResponse(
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
    val result: DocumentResult?
)
