package one.zoop.sdk.scanner.data.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import one.zoop.sdk.scanner.ndk.NdkConnector

object RetrofitClient {
    // The scanner.ocr.baseUrl system property points the client at another OCR server.
    private val BASE_URL = System.getProperty("scanner.ocr.baseUrl") ?: "https://ocr.sample-host.example/api/"

    /**
     * Runs on every request, so the id and key are read fresh each call rather than cached at
     * client build time.
     */
    private class AuthInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val appId = NdkConnector.getAppId()
            val ocrApiKey = NdkConnector.getOcrApiKey()

            // addHeader appends, so a Content-Type passed through the service methods is sent
            // alongside this one, not replaced.
            val newRequest = originalRequest.newBuilder()
                .addHeader("app-id", appId)
                .addHeader("api-key", ocrApiKey)
                .addHeader("Content-Type", "application/json")
                .build()

            return chain.proceed(newRequest)
        }
    }

    /**
     * Logs the request and response lines only: the bodies carry card images and personal data,
     * which must not reach the device log.
     */
    private val loggingInterceptor: HttpLoggingInterceptor by lazy {
        HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
            // Keep credentials out of the logs
            redactHeader("app-id")
            redactHeader("api-key")
        }
    }

    /**
     * Interceptors run in the order added, so logging sees the headers this client adds and can
     * redact them.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor())
            .addInterceptor(loggingInterceptor)
            .build()
    }

    /**
     * Built once on first access and shared, so every caller uses the same client and base URL.
     */
    val ocrApiService: OcrApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(OcrApiService::class.java)
    }

}
