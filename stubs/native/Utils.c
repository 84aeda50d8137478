/*
 * Stand-in for the SDK's native libUtils (License, NV21Helper, DataBarInfo, PayloadInfo).
 * - validateLicense: the licence check stays in force. This stand-in refuses every key: it always
 *   answers with status Invalid (result 2) and no credentials.
 * - packYvuInterleaved: NV21 packing of three YUV planes.
 * - parseGs1String / assembleGs1String: handed to stubs/java/stubs/Gs1.java.
 * - upceToGtin14: the standard UPC-E to UPC-A expansion, as a GTIN-14.
 * - getPayloadInfo: the payload bit layout is the maker's. This fills only upce and gtin14 from the
 *   low 47 bits of a v7 or v8 (subtype 0) value, the way CpmBase reads a GTIN, and no sections.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_com_talbemex_dms_internal_License_validateLicense(JNIEnv *env, jobject thiz, jstring key)
{
    return (*env)->NewStringUTF(env, "{\"user\":\"\",\"pass\":\"\",\"server\":\"\",\"result\":2}");
}

JNIEXPORT void JNICALL
Java_com_talbemex_dms_internal_NV21Helper_packYvuInterleaved(JNIEnv *env, jclass cls, jobject dst, jobject y,
        jobject u, jobject v, jint width, jint height, jint uWidth, jint uHeight, jint uvPixelStride,
        jint uvRowStride)
{
    unsigned char *out = (*env)->GetDirectBufferAddress(env, dst);
    unsigned char *py = (*env)->GetDirectBufferAddress(env, y);
    unsigned char *pu = (*env)->GetDirectBufferAddress(env, u);
    unsigned char *pv = (*env)->GetDirectBufferAddress(env, v);
    jlong ucap = (*env)->GetDirectBufferCapacity(env, u);
    jlong vcap = (*env)->GetDirectBufferCapacity(env, v);
    if (!out || !py || !pu || !pv)
        return;
    memcpy(out, py, (size_t) width * height);
    out += (size_t) width * height;
    for (int r = 0; r < height / 2; r++) {
        for (int c = 0; c < width / 2; c++) {
            /* The last chroma row may lack its padding, so reads past the planes give grey. */
            jlong i = (jlong) r * uvRowStride + (jlong) c * uvPixelStride;
            *out++ = (i < vcap) ? pv[i] : 128;
            *out++ = (i < ucap) ? pu[i] : 128;
        }
    }
}

static jstring call_gs1(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    jclass gs1 = (*env)->FindClass(env, "stubs/Gs1");
    if (!gs1)
        return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, gs1, name, sig);
    va_start(args, sig);
    jstring s = m ? (*env)->CallStaticObjectMethodV(env, gs1, m, args) : NULL;
    va_end(args);
    return s;
}

JNIEXPORT jstring JNICALL
Java_com_talbemex_dms_internal_payload_DataBarInfo_parseGs1String(JNIEnv *env, jclass cls, jstring gs1)
{
    return call_gs1(env, "parse", "(Ljava/lang/String;)Ljava/lang/String;", gs1);
}

JNIEXPORT jstring JNICALL
Java_com_talbemex_dms_internal_payload_DataBarInfo_assembleGs1String(JNIEnv *env, jclass cls, jobject list,
        jboolean isForBarcode)
{
    return call_gs1(env, "assemble", "(Ljava/util/List;Z)Ljava/lang/String;", list, isForBarcode);
}

/* 8 UPC-E digits (number system, six digits, check digit) into 15 bytes "00" + UPC-A; 0 if invalid. */
static int expand_upce(const char *upce, char *gtin)
{
    char e[9];
    size_t n = strlen(upce);
    if (n == 0 || n > 8 || strspn(upce, "0123456789") != n)
        return 0;
    memset(e, '0', 8);
    memcpy(e + 8 - n, upce, n);
    e[8] = 0;
    const char *d = e + 1; /* the six digits */
    char man[6], prod[6];
    switch (d[5]) {
    case '0': case '1': case '2':
        snprintf(man, 6, "%c%c%c00", d[0], d[1], d[5]);
        snprintf(prod, 6, "00%c%c%c", d[2], d[3], d[4]);
        break;
    case '3':
        snprintf(man, 6, "%c%c%c00", d[0], d[1], d[2]);
        snprintf(prod, 6, "000%c%c", d[3], d[4]);
        break;
    case '4':
        snprintf(man, 6, "%c%c%c%c0", d[0], d[1], d[2], d[3]);
        snprintf(prod, 6, "0000%c", d[4]);
        break;
    default:
        snprintf(man, 6, "%c%c%c%c%c", d[0], d[1], d[2], d[3], d[4]);
        snprintf(prod, 6, "0000%c", d[5]);
        break;
    }
    snprintf(gtin, 15, "00%c%s%s%c", e[0], man, prod, e[7]);
    return 1;
}

JNIEXPORT jstring JNICALL
Java_com_talbemex_dms_internal_payload_PayloadInfo_upceToGtin14(JNIEnv *env, jclass cls, jstring upce)
{
    char gtin[15];
    const char *s = (*env)->GetStringUTFChars(env, upce, NULL);
    int ok = expand_upce(s, gtin);
    (*env)->ReleaseStringUTFChars(env, upce, s);
    return ok ? (*env)->NewStringUTF(env, gtin) : NULL;
}

JNIEXPORT jstring JNICALL
Java_com_talbemex_dms_internal_payload_PayloadInfo_getPayloadInfo(JNIEnv *env, jclass cls, jstring cpmv)
{
    char json[256], upce[24] = "", gtin[24] = "";
    const char *s = (*env)->GetStringUTFChars(env, cpmv, NULL);
    const char *dot = strchr(s, '.');
    if (dot && strlen(dot + 1) <= 16 && (!strncmp(s, "v7.", 3) || !strncmp(s, "v8.", 3))) {
        unsigned long long value = strtoull(dot + 1, NULL, 16);
        unsigned long long low = value & 0x7fffffffffffULL;
        const unsigned long long threshold = 100000000000000ULL;
        if (s[1] == '7' || (value >> 58) == 0) {
            if (low > threshold) {
                snprintf(upce, sizeof upce, "%08llu", low - threshold);
                expand_upce(upce, gtin);
            } else {
                snprintf(gtin, sizeof gtin, "%014llu", low);
            }
        }
    }
    (*env)->ReleaseStringUTFChars(env, cpmv, s);
    snprintf(json, sizeof json, "{\"upce\":\"%s\",\"gtin14\":\"%s\",\"databar\":\"\",\"has_extra_data\":0,"
             "\"has_sgtin\":0,\"has_expanded_fresh\":0}", upce, gtin);
    return (*env)->NewStringUTF(env, json);
}
