/*
 * Stand-in for the native engine libwild, which is not part of this repository. It implements
 * every native method that the Java glue declares and holds no game logic: each call only reports
 * itself, with its arguments, through android.util.Log under the tag "wild".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define LISTENER_STATE_SIZE 64

static void report(JNIEnv *env, const char *format, ...) {
    char message[256];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "wild"),
            (*env)->NewStringUTF(env, message));
}

static void *listenerState(JNIEnv *env, jobject listener) {
    jclass cls = (*env)->GetObjectClass(env, listener);
    jfieldID field = (*env)->GetFieldID(env, cls, "nativePointer", "Ljava/nio/ByteBuffer;");
    return (*env)->GetDirectBufferAddress(env, (*env)->GetObjectField(env, listener, field));
}

JNIEXPORT jobject JNICALL Java_com_evsalia_wild_MainActivity_createApplicationListener(JNIEnv *env, jobject activity) {
    jclass cls = (*env)->FindClass(env, "com/evsalia/wild/NativeApplicationListener");
    jmethodID constructor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/nio/ByteBuffer;)V");
    void *state = calloc(1, LISTENER_STATE_SIZE);
    report(env, "createApplicationListener %p", state);
    jobject buffer = (*env)->NewDirectByteBuffer(env, state, LISTENER_STATE_SIZE);
    return (*env)->NewObject(env, cls, constructor, buffer);
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_NativeApplicationListener_free(JNIEnv *env, jobject listener) {
    void *state = listenerState(env, listener);
    report(env, "free %p", state);
    free(state);
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_NativeApplication_nativeInitializeEnvironment(JNIEnv *env, jobject app) {
    report(env, "nativeInitializeEnvironment");
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_NativeApplication_nativeCreateNewApplication(JNIEnv *env, jobject app, jobject listener) {
    report(env, "nativeCreateNewApplication %p", listenerState(env, listener));
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_NativeApplication_nativeOnGLSurfaceCreated(JNIEnv *env, jobject app) {
    report(env, "nativeOnGLSurfaceCreated");
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_NativeApplication_nativeResume(JNIEnv *env, jobject app) {
    report(env, "nativeResume");
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_NativeApplication_nativeUpdate(JNIEnv *env, jobject app) {
    report(env, "nativeUpdate");
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_NativeApplication_nativePause(JNIEnv *env, jobject app) {
    report(env, "nativePause");
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_NativeApplication_nativeDispose(JNIEnv *env, jobject app) {
    report(env, "nativeDispose");
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_NativeApplication_nativeResize(JNIEnv *env, jobject app, jint width, jint height) {
    report(env, "nativeResize %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_audio_AndroidAudioGlue_nativeRegisterAndroidAudio(JNIEnv *env, jobject audio) {
    report(env, "nativeRegisterAndroidAudio");
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_files_AndroidFileHandleGlue_nativeInitialize(JNIEnv *env, jclass cls) {
    report(env, "nativeInitialize");
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_input_AndroidInputGlue_nativeTouchDown(JNIEnv *env, jclass cls, jint x, jint y, jint pointer) {
    report(env, "nativeTouchDown %d %d %d", x, y, pointer);
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_input_AndroidInputGlue_nativeTouchDragged(JNIEnv *env, jclass cls, jint x, jint y, jint pointer) {
    report(env, "nativeTouchDragged %d %d %d", x, y, pointer);
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_input_AndroidInputGlue_nativeTouchUp(JNIEnv *env, jclass cls, jint x, jint y, jint pointer) {
    report(env, "nativeTouchUp %d %d %d", x, y, pointer);
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_input_AndroidInputGlue_nativeKeyDown(JNIEnv *env, jclass cls, jint keyCode) {
    report(env, "nativeKeyDown %d", keyCode);
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_input_AndroidInputGlue_nativeKeyUp(JNIEnv *env, jclass cls, jint keyCode) {
    report(env, "nativeKeyUp %d", keyCode);
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_input_AndroidInputGlue_nativeKeyTyped(JNIEnv *env, jclass cls, jchar character) {
    report(env, "nativeKeyTyped %d", character);
}
