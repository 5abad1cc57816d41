package com.solrator.identityGuard.mobile;

/**
 * Whether a QR code is read to perform a soft token activation or a transaction.
 */
public enum QrCodeAction {

  /**
   * Used when the QR code is read to activate a soft token.
   */
  ACTIVATE,

  /**
   * Used when the QR code is read to process a transaction.
   */
  TRANS;

}
