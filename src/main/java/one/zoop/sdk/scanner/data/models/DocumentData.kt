/*
 * Holds a document file string with consent fields that default to "Y" and fixed text when they
 * are omitted.
 */
package one.zoop.sdk.scanner.data.models

import com.google.gson.annotations.SerializedName

data class DocumentData(
    @SerializedName("document_file")
    val documentFile: String,
    @SerializedName("consent")
    val consent: String = "Y",
    @SerializedName("consent_text")
    val consentText: String = "Approve the value here"
)
