/*
 * Stand-in for the SDK's native libImageWatermark (ReaderTalbemex). Watermark detection is the
 * maker's own and is not rebuilt here. This stand-in keeps a handle with its detection region and
 * reports a payload only when the image carries one in this trivial stand-in form: the ASCII
 * marker "WM:" followed by a CPM payload path and a NUL byte, one byte per pixel: in the luminance
 * plane of YUV frames, in the raw sensor bytes, or as the grey level of ARGB8888 pixels (read from
 * each pixel's second byte, a colour channel in both RGBA and ARGB byte order). The payload is
 * reported when the marker's pixel lies inside the region.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define TYPE_ARGB8888 4
#define MAX_PATH 256

typedef struct {
    float left, top, right, bottom;
} WatermarkReader;

JNIEXPORT jlong JNICALL
Java_com_talbemex_dms_internal_readers_imagereader_ReaderTalbemex_nativeInitialize(JNIEnv *env, jobject thiz,
        jint symbologyMask, jint readLevel, jstring options, jbyteArray key)
{
    WatermarkReader *reader = malloc(sizeof(WatermarkReader));
    reader->left = reader->top = 0.0f;
    reader->right = reader->bottom = 1.0f;
    return (jlong) (intptr_t) reader;
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_imagereader_ReaderTalbemex_nativeUninitialize(JNIEnv *env, jobject thiz,
        jlong handle)
{
    free((void *) (intptr_t) handle);
}

JNIEXPORT jboolean JNICALL
Java_com_talbemex_dms_internal_readers_imagereader_ReaderTalbemex_nativeSetImageRegion(JNIEnv *env, jobject thiz,
        jlong handle, jfloat x1, jfloat y1, jfloat x2, jfloat y2)
{
    WatermarkReader *reader = (WatermarkReader *) (intptr_t) handle;
    if (!reader)
        return JNI_FALSE;
    reader->left = x1;
    reader->top = y1;
    reader->right = x2;
    reader->bottom = y2;
    return JNI_TRUE;
}

/*
 * Looks for the marker in the first byte of each pixel of len bytes, where pixelBytes make one
 * pixel and stride one row; builds the result array, or returns NULL.
 */
static jobjectArray find_mark(JNIEnv *env, WatermarkReader *reader, const uint8_t *data, jlong len, int pixelBytes,
                              int stride, int width, int height, jint frame)
{
    if (!reader || !data || width <= 0 || height <= 0)
        return NULL;
    jlong n = len / pixelBytes;
    uint8_t *bytes = malloc(n + 1);
    for (jlong i = 0; i < n; i++)
        bytes[i] = data[i * pixelBytes];
    bytes[n] = 0;

    jobjectArray results = NULL;
    for (jlong i = 0; i + 3 < n && !results; i++) {
        if (memcmp(bytes + i, "WM:", 3) != 0)
            continue;
        const char *path = (const char *) bytes + i + 3;
        size_t pathLen = strnlen(path, MAX_PATH);
        if (pathLen == 0 || pathLen == MAX_PATH || i + 3 + (jlong) pathLen >= n)
            continue;
        jlong byteOffset = i * pixelBytes;
        int x = (int) (byteOffset % stride / pixelBytes), y = (int) (byteOffset / stride);
        if (x < reader->left * width || x > reader->right * width || y < reader->top * height || y > reader->bottom * height)
            continue;

        jclass cls = (*env)->FindClass(env, "com/talbemex/dms/internal/readers/NativeTalbemexResult");
        jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
        (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "mPayloadPath", "Ljava/lang/String;"),
                (*env)->NewStringUTF(env, path));
        (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "mDecoderName", "Ljava/lang/String;"),
                (*env)->NewStringUTF(env, "stand-in"));
        (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "mCenterX", "I"), x);
        (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "mCenterY", "I"), y);
        (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "mFineLocationX", "I"), x);
        (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "mFineLocationY", "I"), y);
        (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "mCoarseScale", "I"), 1);
        (*env)->SetFloatField(env, result, (*env)->GetFieldID(env, cls, "mFineScale", "F"), 1.0f);
        (*env)->SetLongField(env, result, (*env)->GetFieldID(env, cls, "mFrameIndex", "J"), frame);
        results = (*env)->NewObjectArray(env, 1, cls, result);
    }
    free(bytes);
    return results;
}

JNIEXPORT jobjectArray JNICALL
Java_com_talbemex_dms_internal_readers_imagereader_ReaderTalbemex_nativeReadImage(JNIEnv *env, jobject thiz,
        jlong handle, jint format, jobject buffer, jint width, jint height, jint stride, jint frameCount)
{
    const uint8_t *data = (*env)->GetDirectBufferAddress(env, buffer);
    jlong len = (jlong) stride * height;
    if (data && len > (*env)->GetDirectBufferCapacity(env, buffer))
        len = (*env)->GetDirectBufferCapacity(env, buffer);
    if (format == TYPE_ARGB8888)
        return find_mark(env, (WatermarkReader *) (intptr_t) handle, data ? data + 1 : NULL, len - 1, 4, stride, width,
                height, frameCount);
    return find_mark(env, (WatermarkReader *) (intptr_t) handle, data, len, 1, stride, width, height, frameCount);
}

JNIEXPORT jobjectArray JNICALL
Java_com_talbemex_dms_internal_readers_imagereader_ReaderTalbemex_nativeReadImagePlanar(JNIEnv *env, jobject thiz,
        jlong handle, jint format, jobject y, jobject u, jobject v, jint width, jint height, jint stride0,
        jint pixelStride0, jint stride1, jint pixelStride1, jint stride2, jint pixelStride2, jint frameCount)
{
    return find_mark(env, (WatermarkReader *) (intptr_t) handle, (*env)->GetDirectBufferAddress(env, y),
            (*env)->GetDirectBufferCapacity(env, y), pixelStride0, stride0, width, height, frameCount);
}

JNIEXPORT jobjectArray JNICALL
Java_com_talbemex_dms_internal_readers_imagereader_ReaderTalbemex_nativeReadImageRaw(JNIEnv *env, jobject thiz,
        jlong handle, jobject raw, jint width, jint height, jint frameCount, jfloatArray colorTransform,
        jfloatArray colorGains)
{
    return find_mark(env, (WatermarkReader *) (intptr_t) handle, (*env)->GetDirectBufferAddress(env, raw),
            (*env)->GetDirectBufferCapacity(env, raw), 1, width * 2, width, height, frameCount);
}
