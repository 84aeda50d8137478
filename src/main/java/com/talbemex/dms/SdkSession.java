package com.talbemex.dms;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.imported.utils.AppMetricsTracker;
import com.talbemex.dms.internal.License;
import com.talbemex.dms.internal.SdkInitProvider;

/**
 * Represents a DMS sdk session. Use {@link Builder} to create DMS sdk session.
 * Validation of talbemex sdk license key is done during creation and building of sdk session.
 */
public final class SdkSession {


  /** @exclude */
  final String licenseId;

  /** @exclude */
  final String licenseKey;

  /** @exclude */
  final String licenseType;

  /** @exclude */
  final License.LicenseStatus licenseStatus;

  /**
   * Private constructor.
   * @param licenseId user name taken from the license.
   * @param licenseKey password taken from the license.
   * @param licenseType license type.
   * @param licenseStatus status of the license.
   */
  private SdkSession(@Nullable final String licenseId, @Nullable final String licenseKey,
      @Nullable final String licenseType, final License.LicenseStatus licenseStatus) {
    this.licenseId = licenseId;
    this.licenseKey = licenseKey;
    this.licenseType = licenseType;
    this.licenseStatus = licenseStatus;
  }

  /**
   * Create and return talbemex sdk session. Perform licensing validation during session creation.
   * @param licenseKeyData sdk licensing key data.
   * @return SdkSession object.
   */
  @NonNull
  private static SdkSession createSession(@NonNull final String licenseKeyData,
      @NonNull final AppMetricsTracker notifier) {

    final License license = new License();
    // An invalid status still yields a session. Callers read the status through
    // SdkSessionInfo.isValid instead of catching an exception.
    final License.LicenseStatus licenseStatus = license.validate(licenseKeyData);
    final SdkSession session =
        new SdkSession(license.getUser(), license.getPassword(), license.getServer(), licenseStatus);

    // Only a valid session is passed to the metrics tracker.
    if (session.isValid()) {
      notifier.start(session);
    }

    return session;
  }

  /**
   * Check if current SDK session is valid or not.
   * @return  true if license is valid, otherwise return false.
   */
  private boolean isValid() {
    return licenseStatus == License.LicenseStatus.Valid;
  }

  /**
   * Create builder for constructing a {@link SdkSession}.
   * @return instance of SdkSession.Builder.
   */
  @NonNull
  public static Builder Builder() {
    return new Builder();
  }

  /** Builder class for constructing a {@link SdkSession}. */
  public static class Builder {

    // Private builder constructor. User MUST construct this class via Builder() method.
    private Builder() {
      // The default key comes from the manifest meta-data entry com.talbemex.LicenseKey, and
      // setLicenseKey overrides it. A missing package leaves the key at "". So does a null
      // metaData bundle, which makes getString throw the NullPointerException caught below.
      try {
        final ApplicationInfo ai =
            SdkInitProvider.getAppContext().getPackageManager().getApplicationInfo(SdkInitProvider.getAppContext().getPackageName(),
                PackageManager.GET_META_DATA);
        final Bundle bundle = ai.metaData;
        final String key = bundle.getString("com.talbemex.LicenseKey", "");
        licenseKey = key;
      } catch (final PackageManager.NameNotFoundException e) {
        // Package not found; the key stays empty.
      } catch (final NullPointerException npe) {
        // No meta data; the key stays empty.
      }
    }

    /** A talbemex sdk license key. */
    @NonNull private String licenseKey = "";

    /** Associated metrics tracker */
    @NonNull private AppMetricsTracker notifier = AppMetricsTracker.getInstance();

    /**
     * Public setter for SdkSession builder
     * @param licenseKey TalbemexSdk license key.
     * @return instance of SdkSession.Builder.
     */
    @NonNull
    public Builder setLicenseKey(@NonNull final String licenseKey) {
      this.licenseKey = licenseKey;
      return this;
    }


    /**
     * Create a DMS SDK session
     *
     * <p>Creates and returns a talbemex sdk session with the license key set on this builder.
     * @return SdkSession object.
     */
    @NonNull
    public SdkSession build() {
      // Each call validates again and returns a new session.
      return createSession(licenseKey, notifier);
    }
  }
}
