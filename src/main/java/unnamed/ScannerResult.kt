/*
 * Holds a scan outcome; only data and errorCode may be null.
 */
package unnamed

import java.io.Serializable

data class ScannerResult(
    val data: Map<String, Any>?,
    val createdAt: Long,
    val status: String,
    val message: String,
    val errorCode: String?

) : Serializable
