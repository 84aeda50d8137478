/*
 * Stand-in for the SDK's native libImageBarcode (ReaderBarcode). The handle keeps the symbology
 * mask and options; the decoding is handed to ZXing through stubs/java/stubs/Zxing.java, which
 * answers with the JSON ReaderBarcode parses.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jint mask;
    jint invertedInterval;
} BarcodeReader;

JNIEXPORT jlong JNICALL
Java_com_talbemex_dms_internal_readers_barcodereader_ReaderBarcode_nativeInitialize(JNIEnv *env, jobject thiz,
        jint mask)
{
    BarcodeReader *reader = calloc(1, sizeof(BarcodeReader));
    reader->mask = mask;
    return (jlong) (intptr_t) reader;
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_barcodereader_ReaderBarcode_nativeSetOptions(JNIEnv *env, jobject thiz,
        jlong handle, jint invertedReadInterval, jboolean optionEntry)
{
    if (handle)
        ((BarcodeReader *) (intptr_t) handle)->invertedInterval = invertedReadInterval;
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_readers_barcodereader_ReaderBarcode_nativeUninitialize(JNIEnv *env, jobject thiz,
        jlong handle)
{
    free((void *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL
Java_com_talbemex_dms_internal_readers_barcodereader_ReaderBarcode_nativeReadImage(JNIEnv *env, jobject thiz,
        jlong handle, jobject image, jint width, jint height, jint rowBytes, jint offsetX, jint offsetY,
        jint scaledWidth, jint scaledHeight, jint imageType, jint frameNumber)
{
    BarcodeReader *reader = (BarcodeReader *) (intptr_t) handle;
    jclass zxing = (*env)->FindClass(env, "stubs/Zxing");
    jmethodID m = zxing ? (*env)->GetStaticMethodID(env, zxing, "readImage",
            "(Ljava/nio/ByteBuffer;IIIIIIIIIII)Ljava/lang/String;") : NULL;
    if (!reader || !m)
        return NULL;
    return (*env)->CallStaticObjectMethod(env, zxing, m, image, width, height, rowBytes, offsetX, offsetY,
            scaledWidth, scaledHeight, imageType, reader->mask, reader->invertedInterval, frameNumber);
}
