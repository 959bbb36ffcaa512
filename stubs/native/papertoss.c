/*
 * Stand-in for the native game library, libpapertoss (the game's C++ cannot be built here).
 * It receives the modules' native callbacks and forwards each one, arguments unchanged, to a
 * static method of the same name on the Java recorder com.alvador.papertoss.stubs.NativeRecorder.
 */
#include <jni.h>
#include <stdarg.h>

static void forward(JNIEnv *env, const char *name, const char *signature, ...)
{
    va_list args;
    jclass recorder = (*env)->FindClass(env, "com/alvador/papertoss/stubs/NativeRecorder");
    jmethodID method = recorder ? (*env)->GetStaticMethodID(env, recorder, name, signature) : NULL;
    if (method == NULL)
    {
        (*env)->ExceptionClear(env);
        return;
    }
    va_start(args, signature);
    (*env)->CallStaticVoidMethodV(env, recorder, method, args);
    va_end(args);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1ui_TextInput_nativeTextInputDismissed(
    JNIEnv *env, jclass cls, jboolean cancelled, jstring text, jlong handle)
{
    forward(env, "nativeTextInputDismissed", "(ZLjava/lang/String;J)V", cancelled, text, handle);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1twitter_Twitter_nativeTwitterCallback(
    JNIEnv *env, jclass cls, jobject error, jlong handle)
{
    forward(env, "nativeTwitterCallback", "(Lcom/eltanix/bf_core/error/PlatformError;J)V", error, handle);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1notification_BasePushNotifications_nativeOnPushTokenReceived(
    JNIEnv *env, jclass cls, jstring token, jlong handle, jobject error)
{
    forward(env, "nativeOnPushTokenReceived", "(Ljava/lang/String;JLcom/eltanix/bf_core/error/PlatformError;)V",
            token, handle, error);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1notification_NotificationManager_nativeOnNotificationReceived(
    JNIEnv *env, jclass cls, jobject notification)
{
    forward(env, "nativeOnNotificationReceived", "(Lcom/eltanix/bf_notification/Notification;)V", notification);
}

JNIEXPORT void JNICALL Java_com_eltanix_bf_1notification_NotificationManager_nativeOnRecordLaunchFromNotification(
    JNIEnv *env, jclass cls, jstring identifier)
{
    forward(env, "nativeOnRecordLaunchFromNotification", "(Ljava/lang/String;)V", identifier);
}
