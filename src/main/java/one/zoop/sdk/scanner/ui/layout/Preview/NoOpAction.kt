/*
 * A shared singleton callback that does nothing, for places that need a handler but no action.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

object NoOpAction : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
