/*
 * Carries nullable data, createdAt, status and message as a ResultData; Java serialization
 * succeeds only if data is serializable too.
 */
package one.zoop.sdk.scanner.model

import java.io.Serializable

class ScannerResultData<T>(
    override val data: T?,
    override val createdAt: Long,
    override val status: String,
    override val message: String
) : ResultData<T>, Serializable
