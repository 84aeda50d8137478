/*
 * Stand-in for the SDK's native libAudioWatermark (AudioNative). Audio watermark detection is the
 * maker's own and is not rebuilt here. This stand-in keeps a handle and reports a payload only when
 * a PCM buffer it is given carries one in this trivial stand-in form: the ASCII marker "AW:"
 * followed by a CPM payload path and a NUL byte, inside one 4096-byte buffer. It answers the way
 * the real library does: through parseResultString, on the calling thread, during
 * nativeReceiveData.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PATH 256

JNIEXPORT jlong JNICALL
Java_com_talbemex_dms_internal_readers_audioreader_AudioNative_nativeInitialize(JNIEnv *env, jobject thiz)
{
    /* The handle only marks the detector live. */
    return (jlong) (intptr_t) malloc(1);
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_audioreader_AudioNative_nativeDeinitialize(JNIEnv *env, jobject thiz,
        jlong handle)
{
    free((void *) (intptr_t) handle);
}

/* The stand-in keeps no state across buffers, so there is nothing to reset or idle. */
JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_audioreader_AudioNative_nativeReset(JNIEnv *env, jobject thiz, jlong handle)
{
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_audioreader_AudioNative_nativeSetIdle(JNIEnv *env, jobject thiz,
        jlong handle, jint idle)
{
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_audioreader_AudioNative_nativeReceiveData(JNIEnv *env, jobject thiz,
        jlong handle, jobject buffer, jint size)
{
    const char *data = (*env)->GetDirectBufferAddress(env, buffer);
    if (!handle || !data)
        return;
    for (jint i = 0; i + 3 < size; i++) {
        if (memcmp(data + i, "AW:", 3) != 0)
            continue;
        const char *path = data + i + 3;
        size_t len = strnlen(path, size - i - 3);
        if (len == 0 || len >= MAX_PATH || len == (size_t) (size - i - 3))
            continue;
        char json[MAX_PATH + 64];
        snprintf(json, sizeof json, "[{\"detect\":1,\"cpm_path\":\"%.*s\"}]", (int) len, path);
        jclass cls = (*env)->GetObjectClass(env, thiz);
        jmethodID m = (*env)->GetMethodID(env, cls, "parseResultString", "(Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, thiz, m, (*env)->NewStringUTF(env, json));
        return;
    }
}
