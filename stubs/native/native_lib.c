/*
 * Stand-in for the SDK's native library (native_lib), whose real build hides the keys and the model
 * password. This one holds no values: each function returns an environment setting (README).
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

#define NDK(fn, name) \
    JNIEXPORT jstring JNICALL Java_one_zoop_sdk_scanner_ndk_NdkConnector_##fn(JNIEnv *env, jclass c) { return setting(env, name); } \
    JNIEXPORT jstring JNICALL Java_one_zoop_sdk_scanner_ndk_NdkConnector_00024Companion_##fn(JNIEnv *env, jobject o) { return setting(env, name); }

NDK(passFromJNI, "SCANNER_MODEL_PASS")
NDK(getOcrApiKey, "SCANNER_OCR_API_KEY")
NDK(getApiKey, "SCANNER_FIREBASE_API_KEY")
NDK(getAppId, "SCANNER_OCR_APP_ID")
