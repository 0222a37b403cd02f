package one.zoop.sdk.scanner.viewmodel

import one.zoop.sdk.scanner.model.ScannedPage

/**
 * Replaces a scanned page with an updated one after the image is saved
 * 
 * In retake mode the page at the stored index is replaced and the retake state is reset;
 * otherwise the page at the current index (or 0) is replaced.
 * 
 * @param newScannedPage The page to replace with
 * @param currentScannedPageIndex The index position of the page being replaced, may be null in certain contexts
 */
internal fun CameraViewModel.replaceScannedPageAfterSave(newScannedPage: ScannedPage, currentScannedPageIndex: Int?) {
    // Both the retake flag and a stored index are required; a retake without an index falls
    // through to the current index.
    if (isRetake.value == true && indexToReplace != null) {
        // When in retake mode, replace the specific page at the stored index
        replaceScannedPage(newScannedPage, indexToReplace!!)
        // Clearing the index and the retake flag after use stops a later save from overwriting the
        // same page.
        indexToReplace = null
        setRetakeValue(false)
    } else {
        // Otherwise replace the page at the current index
        replaceScannedPage(newScannedPage, currentScannedPageIndex ?: 0)
    }
}
