/*
 * Stores each CardInfo it is invoked with, converted by toMap, under "ocrResponse" in the shared
 * map.
 */
package one.zoop.sdk.scanner.viewmodel

import one.zoop.sdk.scanner.data.models.CardInfo
import one.zoop.sdk.scanner.data.models.toMap

internal class ProcessOcrRequestCardCallback(
        val result: MutableMap<String, Any?>
    ) : (CardInfo) -> Unit {
        override operator fun invoke(ocrResponse: CardInfo) {
            result["ocrResponse"] = toMap(ocrResponse)
        }
}
