/* Stand-in for the Qt application's native side (libSberQML.so), not the Qt application: it
   implements the two native callbacks of the Java side and logs what each received through
   android.util.Log, tag "SberQMLNative". */
#include <jni.h>
#include <stdio.h>

static void logInfo(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "SberQMLNative"),
                                (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_ru_ralbenix_SberQML_MyActivity_permissionResult(
        JNIEnv *env, jclass cls, jint code, jobjectArray permissions, jintArray results) {
    char text[4096];
    int length = snprintf(text, sizeof text, "permissionResult %d", code);
    jsize count = (*env)->GetArrayLength(env, permissions);
    jint *granted = (*env)->GetIntArrayElements(env, results, NULL);
    for (jsize i = 0; i < count && length < (int) sizeof text; i++) {
        jstring permission = (*env)->GetObjectArrayElement(env, permissions, i);
        const char *name = (*env)->GetStringUTFChars(env, permission, NULL);
        length += snprintf(text + length, sizeof text - length, " %s=%d", name, granted[i]);
        (*env)->ReleaseStringUTFChars(env, permission, name);
    }
    (*env)->ReleaseIntArrayElements(env, results, granted, JNI_ABORT);
    logInfo(env, text);
}

JNIEXPORT void JNICALL Java_ru_ralbenix_SberQML_JavaUtils_onBiometricResult(
        JNIEnv *env, jclass cls, jboolean success, jstring message, jint mode) {
    char text[4096];
    const char *chars = (*env)->GetStringUTFChars(env, message, NULL);
    snprintf(text, sizeof text, "onBiometricResult %s \"%s\" %d", success ? "true" : "false", chars, mode);
    (*env)->ReleaseStringUTFChars(env, message, chars);
    logInfo(env, text);
}
