package com.solrator.identityGuard.mobile.client;

import com.solrator.identityGuard.softtoken.client.RegistrationCode;

/**
 * The result of a registration: the token seed and the registration code the user gives the
 * server.
 */
public class RegistrationInfo {

  private final RegistrationCode registrationCode;

  RegistrationInfo(RegistrationCode registrationCode) {
    this.registrationCode = registrationCode;
  }

  public byte[] getSeed() {
    return registrationCode.getKey();
  }

  public String getRegistrationCode() {
    return registrationCode.getRegistrationCode();
  }
}
