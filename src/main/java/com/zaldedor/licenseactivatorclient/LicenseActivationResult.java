/*
 * Maps license activation outcomes to the integer codes of the service's ResultCode field: 1 for
 * success, 0 for an unknown error and negative values for specific failures.
 */
package com.zaldedor.licenseactivatorclient;

public enum LicenseActivationResult {

    UnknownEror (0),
    InvalidActivationKeyFormat (-1),
    InvalidHostIdFormat (-2),
    InvalidActivationkey (-3),
    InvalidHostId (-4),
    DatabaseError (-5),
    InvalidOrder (-6),
    ActivationError (-7),
    CommunicationError (-8),
    LicenseActivationCountExceeded (-9),
    Success (1);
    private int _value;

    LicenseActivationResult(int Value) {
        this._value = Value;
    }

    /**
     * Static rather than an instance method; null input throws NullPointerException.
     */
    public static int getValue(LicenseActivationResult val) {
        if (val == null) throw new NullPointerException();
        return val._value;
    }

    /**
     * Linear scan over values(); e.g. -9 returns LicenseActivationCountExceeded, and a code with
     * no match, such as 2, returns null.
     */
    public static LicenseActivationResult getEnum(int val) {
        LicenseActivationResult[] vals = LicenseActivationResult.values();
				int i=0;
				LicenseActivationResult retVal;
				do {
					if (i < vals.length) {
						if (vals[i]._value==val) {
							retVal = vals[i];
							break;
						}
						else i++;
					}
					else {
						retVal = null;
						break;
					}
				}  while(true);
				
				return retVal;
    }
	
}
