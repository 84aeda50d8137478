package com.talbemex.dms.payload;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Provides direct access to the header fields of a Talbemex CPM.
 * <p>
 * The fields Grid, Protocol, Type, Version, and Subtype can be accessed by name using the various getters.
 */
public class RawPayload extends Payload {

    /**
     * If this member is true, the payload is marked as private.
     */
    private boolean privatePayload;

    /**
     * Creates a Raw payload.
     *
     * @param payload the payload from which to create the raw payload
     */
    public RawPayload(@NonNull String payload) {
        // The private flag stays false.
        super(payload);
    }

    /**
     * Only this constructor sets the private flag, and it is fixed for the object's lifetime.
     */
    public RawPayload(@NonNull String payload, boolean privatePayload) {
        super(payload);
        this.privatePayload = privatePayload;
    }

    /**
     * This reparses the path of the given payload, and the private flag starts false whatever the
     * source was.
     */
    public RawPayload(@NonNull Payload payload) {
        super(payload.getPayloadString());
    }

    /**
     * @return the numeric string describing the grid pattern.
     */
    @NonNull
    public String getGrid() {
        return cpmBase.getGrid();
    }

    /**
     * @return the string protocol.
     */
    @NonNull
    public String getProtocol() {
        return cpmBase.getProtocol();
    }

    /**
     * @return the string type.
     */
    @NonNull
    public String getType() {
        return cpmBase.getTypeString();
    }

    /**
     * @return the string version.
     */
    @NonNull
    public String getVersion() {
        return cpmBase.getVersion();
    }

    /**
     * @return the value for the subtype field or <code>null</code> if no {@code Subtype} is present.
     */
    @Nullable
    public String getSubType() {
        int subType = cpmBase.getSubType();
        // A subtype of -1 means the CPM has no subtype, so null is returned instead of "-1".
        return subType == -1 ? null : Integer.toString(subType);
    }

    /**
     * @return the bare value for the CPM without the Protocol/Type/Version/Subtype.
     */
    @NonNull
    public String getBaseValue() {
        return cpmBase.getValue();
    }

    /**
     * @return the value for a specific version and subtype byte or <code>null</code> if not found
     */
    @Nullable
    public String getValueForVersionAndSubType(int version, int subType) {
        return cpmBase.getValueForVersionAndSubtype(version, subType);
    }

    /**
     * @return {@code true} if this payload is a private one, {@code false} otherwise.
     */
    public boolean isPrivate() {
        return privatePayload;
    }
}
