/*
 * Stand-in for the OCR API that RetrofitClient calls, which cannot be reached here. A small HTTP
 * server on this machine answering the two POST paths of OcrApiService in the shapes of OcrResponse
 * and DocumentProcessorResponse. It checks the app-id and api-key headers, decodes the base64
 * images, reads their text with tesseract, and fills each field whose label (or, for card_number,
 * a PAN or Aadhaar number) it finds.
 */
package one.zoop.sdk.scanner.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class OcrStandInServer(port: Int) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/api/v1/in/utility/ocr/lite") { answer(it, ::readCard) }
        createContext("/api/v1/in/ml/document/processor") { answer(it, ::readDocument) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** An answer with success false: HTTP 200 when the image was read but holds nothing to return. */
    private class Rejection(val status: Int, message: String) : Exception(message)

    private fun answer(exchange: HttpExchange, read: (JsonObject) -> Map<String, Any?>) {
        val (status, body) = try {
            if (exchange.requestMethod != "POST") throw Rejection(405, "Method not allowed")
            if (exchange.requestHeaders.getFirst("app-id").isNullOrBlank() ||
                exchange.requestHeaders.getFirst("api-key").isNullOrBlank()
            ) throw Rejection(401, "Missing app-id or api-key")
            val request = gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
            200 to envelope(request, read(request.getAsJsonObject("data")))
        } catch (e: Rejection) {
            e.status to envelope(null, null, e.message)
        } catch (e: Exception) {
            400 to envelope(null, null, "Bad request: ${e.message}")
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun envelope(request: JsonObject?, result: Map<String, Any?>?, error: String? = null) = mapOf(
        "request_id" to UUID.randomUUID().toString(),
        "task_id" to request?.get("task_id")?.asString,
        "group_id" to UUID.randomUUID().toString(),
        "success" to (error == null),
        "response_code" to if (error == null) "100" else "99",
        "response_message" to (error ?: "Valid Authentication"),
        "metadata" to mapOf("billable" to if (error == null) "Y" else "N", "reason_code" to null, "reason_message" to error),
        "result" to result,
    )

    private fun readCard(data: JsonObject): Map<String, Any?> {
        val front = readText(data.get("card_front_image")?.asString, "card_front_image")
        val back = data.get("card_back_image")?.asString?.takeIf { it.isNotEmpty() }?.let { readText(it, "card_back_image") }
        val text = listOfNotNull(front, back).joinToString("\n")
        val number = CARD_NUMBER.find(text)?.value ?: throw Rejection(200, "No card number found in the image")
        return mapOf(
            "card_info" to mapOf(
                "card_number" to number,
                "date_of_birth" to field(text, "date_of_birth"),
                "type_of_date" to null,
                "father_name" to field(text, "father_name"),
                "name_on_card" to field(text, "name_on_card"),
                "card_type" to data.get("card_type")?.asString,
                "front_image_status" to true,
                "back_image_status" to (back != null),
            )
        )
    }

    private fun readDocument(data: JsonObject): Map<String, Any?> {
        val text = readText(data.get("document_file")?.asString, "document_file")
        val fields = INVOICE_FIELDS.associateWith { field(text, it) }
        if (fields.values.all { it == null }) throw Rejection(200, "No invoice fields found in the document")
        return fields
    }

    /** The value after "<label>:" on a line, where the label is the field name in words. */
    private fun field(text: String, name: String): String? {
        val label = name.split('_').joinToString("""\s+""")
        return Regex("""(?im)^.*?\b$label\s*[:\-]\s*(.+?)\s*$""").find(text)?.groupValues?.get(1)
    }

    private fun readText(base64: String?, name: String): String {
        val bytes = try {
            Base64.getMimeDecoder().decode(base64 ?: throw Rejection(400, "Missing $name"))
        } catch (e: IllegalArgumentException) {
            throw Rejection(400, "$name is not base64")
        }
        if (ImageIO.read(bytes.inputStream()) == null) throw Rejection(400, "$name is not an image")
        val image = File.createTempFile("ocr-", ".img").apply { writeBytes(bytes) }
        try {
            val process = ProcessBuilder("tesseract", image.path, "stdout").redirectErrorStream(false).start()
            val text = process.inputStream.reader().readText()
            process.waitFor(60, TimeUnit.SECONDS)
            return text
        } finally {
            image.delete()
        }
    }

    companion object {
        private val CARD_NUMBER = Regex("""\b[A-Z]{5}[0-9]{4}[A-Z]\b|\b\d{4}\s?\d{4}\s?\d{4}\b""")
        private val INVOICE_FIELDS = listOf(
            "chassis_number", "engine_number", "invoice_number", "invoice_date", "invoice_total_amount",
            "customer_name", "dealer_name", "financier", "vehicle_model",
        )

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: 18089
            OcrStandInServer(port).start()
            println("OCR stand-in listening on http://127.0.0.1:$port/api/")
        }
    }
}
