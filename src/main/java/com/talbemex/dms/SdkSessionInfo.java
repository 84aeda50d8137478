package com.talbemex.dms;

import android.support.annotation.NonNull;

import com.talbemex.dms.internal.License;

/**
 * DMS sdk session information. It is used to get general information about currently
 * used sdk session.
 */
public class SdkSessionInfo {

  /** Current SDK session being used. */
  private SdkSession session;

  /**
   * Create {@link SdkSessionInfo} with given parameters.
   * @param session instance of the SdkSession used for accessing details of
   *                a given licensed accessor to the SDK.
   */
  public SdkSessionInfo(@NonNull final SdkSession session) {
    // The getters read the session's fields on every call, so they always reflect this session.
    this.session = session;
  }

  /**
   * Return licensed user's Id.
   * @return  identification string of the licensed user of SDK.
   */
  @NonNull
  public String getLicenseId() {
    return session.licenseId;
  }

  /**
   * Return licensed key.
   * @return  password string associated with this SDK license.
   */
  @NonNull
  public String getLicenseKey() {
    return session.licenseKey;
  }

  /**
   * Return the type of license for current session.
   * @return  string representing what type of License this is.
   */
  @NonNull
  public String getLicenseType() {
    return session.licenseType;
  }

  /**
   * Check if current SDK session is valid or not.
   * @return true if license is valid, otherwise return false.
   */
  public boolean isValid() {
    // Same check as the private SdkSession.isValid. This is the public way to read license
    // validity.
    return session.licenseStatus == License.LicenseStatus.Valid;
  }
}
