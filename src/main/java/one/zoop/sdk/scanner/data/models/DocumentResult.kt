/*
 * Holds the values read from a vehicle invoice. Gson maps each snake_case JSON key onto a Kotlin
 * property through its @SerializedName annotation.
 */
package one.zoop.sdk.scanner.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable String, so a key missing from the JSON leaves that property null.
 * Amounts and dates stay as text.
 */
data class DocumentResult(
  @SerializedName("chassis_number")
  val chassisNumber: String?,
  @SerializedName("engine_number")
  val engineNumber: String?,
  @SerializedName("invoice_number")
  val invoiceNumber: String?,
  @SerializedName("invoice_date")
  val invoiceDate: String?,
  @SerializedName("invoice_total_amount")
  val invoiceTotalAmount: String?,
  @SerializedName("customer_name")
  val customerName: String?,
  @SerializedName("dealer_name")
  val dealerName: String?,
  @SerializedName("financier")
  val financier: String?,
  @SerializedName("vehicle_model")
  val vehicleModel: String?
)
