/*
 * Declares a generic result shape, plus a Gson helper writing data, createdAt, status and message
 * as one JSON object.
 */
package one.zoop.sdk.scanner.model

import com.google.gson.Gson

interface ResultData<T> {

    val data : T?
    val createdAt : Long
    val status : String
    val message : String

}

fun <T> ScannerResultData<T>.toJson() : String {
    // A null status or message is written as an empty string.
    return Gson().toJson(
        mapOf(
            "data" to data,
            "createdAt" to createdAt,
            "status" to (status ?: ""),
            "message" to (message ?: "")
        )
    )
}
