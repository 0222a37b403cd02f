/*
 * Carries the card fields that Gson maps from snake_case JSON keys such as card_number; every
 * field is nullable, so readers must check each one for null, including both image-status flags.
 */
package one.zoop.sdk.scanner.data.models

import com.google.gson.annotations.SerializedName

data class CardInfo(
    @SerializedName("card_number")
    val cardNumber: String?,
    @SerializedName("date_of_birth")
    val dateOfBirth: String?,
    @SerializedName("type_of_date")
    val typeOfDate: String?,
    @SerializedName("father_name")
    val fatherName: String?,
    @SerializedName("name_on_card")
    val nameOnCard: String?,
    @SerializedName("card_type")
    val cardType: String?,
    @SerializedName("front_image_status")
    val frontImageStatus: Boolean?,
    @SerializedName("back_image_status")
    val backImageStatus: Boolean?
)
