package com.solrator.identityGuard.mobile.client;

import android.content.Context;

import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.softtoken.client.ServerCommunicationUtils;

/**
 * Codes the client sends the server: the transaction auth token and the enrolment OTP.
 */
public class TokenCodeGenerator {

  public static String computeAuthToken(String transactionId, byte[] seed) {
    return ServerCommunicationUtils.computeClientAuthToken(transactionId, seed);
  }

  /**
   * @param context the application context, or null
   * @return the OTP of the previous 30-second step from the seed, or the identity's current OTP
   *         when a token manager keeps its token
   */
  public static String generateOtp(Context context, Identity identity) throws IdentityGuardMobileException {
    if (identity.getSeed() != null) {
      return ServerCommunicationUtils.computeEnrollOtp(identity.getSeed(), identity.getOTPLength());
    }
    return identity.getOTP();
  }
}
