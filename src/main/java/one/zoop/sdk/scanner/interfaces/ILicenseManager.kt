/*
 * Sets a license key, reports whether validation succeeded through a callback, and later answers
 * whether the license is valid.
 */
package one.zoop.sdk.scanner.interfaces

import android.content.Context

internal interface ILicenseManager {
    fun setLicenseKey(
        context: Context,
        key: String,
        orgPid: String?,
        onValidationComplete: (isSuccess: Boolean) -> Unit,
    )
    fun isLicenseValid(): Boolean
}
