package com.solrator.identityGuard.mobile.client;

import com.solrator.identityGuard.mobile.client.crypto.RandomGeneratorIntf;
import com.solrator.identityGuard.softtoken.client.ActivationCodeDecoder;

/**
 * Serial number, activation code and registration code handling, done by the soft-token
 * library's ActivationCodeDecoder.
 */
public class ActivationUtils {

  /**
   * @return the Luhn check digit of the lowest digits of value
   */
  public static int computeCheckDigit(int value, int digits) {
    return ActivationCodeDecoder.calcChecksum(value, digits);
  }

  /**
   * @return the code with the separator after every group of length characters
   */
  public static String formatCode(String code, int length, char separator) {
    return ActivationCodeDecoder.splitWithChar(code, length, separator);
  }

  /**
   * @throws IllegalArgumentException if the serial number is not 10 digits with a valid check digit
   */
  public static void validateSerialNumber(String serialNumber) {
    ActivationCodeDecoder.validateSerialNumber(serialNumber);
  }

  /**
   * @throws IllegalArgumentException if the activation code is not valid
   */
  public static ActivationInfo parseActivationCode(String activationCode) {
    return new ActivationInfo(ActivationCodeDecoder.decodeActivationCode(activationCode));
  }

  /**
   * Creates the token seed from the serial number, the activation code and fresh random data, and
   * the registration code that lets the server derive the same seed.
   */
  public static RegistrationInfo createRegistration(String serialNumber, ActivationInfo activationInfo, RandomGeneratorIntf random) {
    return new RegistrationInfo(
        ActivationCodeDecoder.generateRegistrationCode(serialNumber, activationInfo.getActivationCode(), random));
  }
}
