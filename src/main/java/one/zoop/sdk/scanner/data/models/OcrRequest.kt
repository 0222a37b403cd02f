package one.zoop.sdk.scanner.data.models

data class OcrRequest(
  val mode: String = "sync",
  val data: OcrData,
  val taskId: String,
)
