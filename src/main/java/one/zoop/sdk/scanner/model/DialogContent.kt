/*
 * A closed set of dialog kinds. Because the class is sealed, a when over it is exhaustive without
 * an else branch.
 */
package one.zoop.sdk.scanner.model

internal sealed class DialogContent {
    data object AbortScanDialog : DialogContent()
    data object ExitPreviewDialog : DialogContent()
    data object DeletePageDialog : DialogContent()
    data object CropInfoDialog : DialogContent()
}
