/*
 * Stand-in for the game engine library, TestSuite. It holds the four JNI functions that the Java
 * code declares; each prints one line with what it got, through System.out so that it is flushed
 * in order with the app's own output.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_qualebex_hlm1_TVActivity_nativeOnActivityResult(JNIEnv *env, jclass cls,
        jobject activity, jint requestCode, jint resultCode, jobject data)
{
    char line[128];
    snprintf(line, sizeof line, "engine: activity result requestCode=%d resultCode=%d data=%s",
             (int) requestCode, (int) resultCode, data ? "intent" : "null");
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_qualebex_hlm1_TVActivity_nativeGamepadDisconnected(JNIEnv *env, jclass cls)
{
    say(env, "engine: gamepad disconnected");
}

JNIEXPORT void JNICALL Java_com_qualebex_hlm1_AgJNIWrapperAndroid_init(JNIEnv *env, jclass cls, jint width, jint height)
{
    char line[64];
    snprintf(line, sizeof line, "engine: init %dx%d", (int) width, (int) height);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_qualebex_hlm1_AgJNIWrapperAndroid_step(JNIEnv *env, jclass cls)
{
    say(env, "engine: step");
}
