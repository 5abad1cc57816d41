/*
 * Wraps a decoded ActivationCode, which ActivationUtils.createRegistration reads back, and exposes
 * its PIN requirement and OTP digit count.
 */
package com.solrator.identityGuard.mobile.client;

import com.solrator.identityGuard.softtoken.client.ActivationCode;

/**
 * A decoded activation code (see ActivationUtils.parseActivationCode) and the security policy
 * that came with it.
 */
public class ActivationInfo {

  private final ActivationCode activationCode;
  /**
   * Set after construction, unlike the code, and null until then.
   */
  private String securityPolicy;

  ActivationInfo(ActivationCode activationCode) {
    this.activationCode = activationCode;
  }

  ActivationCode getActivationCode() {
    return activationCode;
  }

  public void setSecurityPolicy(String securityPolicy) {
    this.securityPolicy = securityPolicy;
  }

  public boolean isPinRequired() {
    return activationCode.requirePin();
  }

  public int getOtpLength() {
    return activationCode.getNumOtpDigits();
  }
}
