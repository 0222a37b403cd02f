/*
 * Carries the payload of an OcrRequest: front and back card images, the card type, and the consent
 * fields, all serialized under snake_case keys.
 */
package one.zoop.sdk.scanner.data.models

import com.google.gson.annotations.SerializedName

/**
 * consent defaults to "Y" with a fixed declaration text, so callers pass only the two images and
 * the card type.
 */
data class OcrData(
  @SerializedName("card_front_image")
  val cardFrontImage: String,
  @SerializedName("card_back_image")
  val cardBackImage: String,
  @SerializedName("card_type")
  val cardType: String,
  @SerializedName("consent")
  val consent: String = "Y",
  @SerializedName("consent_text")
  val consentText: String = "I hereby declare my consent agreement for fetching my information via ZOOP API",
)
