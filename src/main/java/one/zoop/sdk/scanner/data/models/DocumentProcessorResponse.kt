/*
 * Models the processor's reply, read from snake_case keys: identifiers, a success flag, a code and
 * message, and optional metadata and result; toMap turns such objects into name-to-value maps by
 * reflection.
 */
package one.zoop.sdk.scanner.data.models

import com.google.gson.annotations.SerializedName
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties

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

// Maps each property name to its value, converting nested data-class values into maps as well.
@Suppress("UNCHECKED_CAST")
fun <T : Any> toMap(obj: T): Map<String, Any?> {
    /**
     * The cast lets prop.get accept obj; null values stay null, and data classes inside lists or
     * maps are not converted.
     */
    return (obj::class as KClass<T>).memberProperties.associate { prop ->
        prop.name to prop.get(obj)?.let { value ->
            if (value::class.isData) toMap(value) else value
        }
    }
}
