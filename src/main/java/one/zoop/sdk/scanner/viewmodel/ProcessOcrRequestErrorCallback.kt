/*
 * Puts each error string under "error" in the given map, overwriting the last.
 */
package one.zoop.sdk.scanner.viewmodel

internal class ProcessOcrRequestErrorCallback(
        val result: MutableMap<String, Any?>
    ) : (String) -> Unit {
        override operator fun invoke(error: String) {
            result["error"] = error
        }
}
