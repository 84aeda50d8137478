/*
 * Stand-in for the native libzxing of TalbemexQRCodeReader: the decoding is handed to ZXing through
 * stubs/java/stubs/Zxing.java, which builds the QRBarResult.
 */
#include <jni.h>

JNIEXPORT jobject JNICALL
Java_com_talbemex_discover_qrcode_TalbemexQRCodeReader_nativeQRRead(JNIEnv *env, jobject thiz, jbyteArray frame,
        jint width, jint height, jboolean readQR, jboolean readBar)
{
    jclass zxing = (*env)->FindClass(env, "stubs/Zxing");
    jmethodID m = zxing ? (*env)->GetStaticMethodID(env, zxing, "qrRead",
            "([BIIZZ)Lcom/talbemex/discover/qrcode/QRBarResult;") : NULL;
    return m ? (*env)->CallStaticObjectMethod(env, zxing, m, frame, width, height, readQR, readBar) : NULL;
}
