/*
 * Names the SOAP operations the license client can call and pairs each with an integer code;
 * getName gives the operation name that LicenseWebService appends to the namespace to form the
 * SOAP action and the request element.
 */
package com.zaldedor.licenseactivatorclient;

public enum LicenseWebServiceOperation

{
    Undefined (0),
    GetLicense (1);

    private int _value;

    LicenseWebServiceOperation(int value) {
            this._value = value;
    }

    public static int getValue(LicenseWebServiceOperation val) {
            if (val == null) 
                throw new NullPointerException();

            return val._value;
    }

    /**
     * Linear scan; e.g. 1 gives GetLicense, and any code other than 0 or 1 gives null.
     */
    public static LicenseWebServiceOperation getEnum(int val) {
		
            LicenseWebServiceOperation[] vals = LicenseWebServiceOperation.values();
            LicenseWebServiceOperation retval;
			
			int i=0;
			
			do {
				if (i < vals.length) {
					if (vals[i]._value == val) {
						retval = vals[i];
						break;
					}
					else i++;
				}
				else {
					retval = null;
					break;
				}
			} while (true);
		
            return retval;
    }

    /**
     * Returns names spelled the same as the constants; null input throws NullPointerException.
     */
    public static String getName(LicenseWebServiceOperation val) {
            if (val == null) 
                    throw new NullPointerException();

            String retval = null;

            switch (val)
            {
            case Undefined:
                    retval = "Undefined";
                    break;
            case GetLicense:
                    retval = "GetLicense";
                    break;
            }
            return retval;
    }
	
}
