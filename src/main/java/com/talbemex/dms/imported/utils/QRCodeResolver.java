/*
 * Public base type constructed with a non-null string of QR code data.
 */
package com.talbemex.dms.imported.utils;

import android.support.annotation.NonNull;

/**
 * Base of the payloads built from QR code text.
 */
public class QRCodeResolver {

    public QRCodeResolver(@NonNull String data) {
    }
}
