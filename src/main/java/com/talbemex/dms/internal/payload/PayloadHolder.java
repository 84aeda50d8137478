package com.talbemex.dms.internal.payload;

import android.support.annotation.NonNull;

import com.talbemex.dms.payload.Payload;

public class PayloadHolder {

    private Payload payload;

    /**
     * Use this method to replace the held payload with a new value.
     *
     * @param newPayload The new payload to replace the older value.
     * @return Returns true if the new payload is different from the older one, false otherwise.
     */
    public boolean replacePayload(@NonNull Payload newPayload) {
        // By the equals contract, a null held value (at the start or after clearPayload) always
        // makes the new payload count as different.
        boolean isNewPayload = !newPayload.equals(payload);
        payload = newPayload;
        return isNewPayload;
    }

    /**
     * Use this method to clear the internally held payload value.
     */
    public void clearPayload() {
        payload = null;
    }
}
