/*
 * Exposes strings held by a native library through JNI; the library loads on first companion
 * access, before any external function can run.
 */
package one.zoop.sdk.scanner.ndk

import kotlin.jvm.JvmStatic

class NdkConnector {

    companion object {

        init {
            System.loadLibrary("native_lib")
        }

        @Volatile
        private var modelPass: String? = null

        @JvmStatic
        external fun passFromJNI(): String

        // Falls back to the native library when no password is held yet
        fun getModelPass(): String {
            return modelPass
                ?: synchronized(this) {
                    modelPass ?: passFromJNI()
                }
        }

        external fun getOcrApiKey(): String

        external fun getApiKey(): String

        external fun getAppId(): String

    }
}
