/*
 * Wraps the JSON card_info object, which may be null.
 */
package one.zoop.sdk.scanner.data.models

import com.google.gson.annotations.SerializedName

data class CardResult(
    @SerializedName("card_info")
    val cardInfo: CardInfo?
)
