package com.solrator.identityGuard.identity;

public class PINUtils {

	/**
	 * The required length of a PIN
	 */
	public static final int REQUIRED_PIN_LENGTH=4;
	
	/**
	 * Validate a PIN. A PIN must have length 4, but we also reject simple pins. A
	 * valid PIN has the following
	 * 	- No incremental numbers (i.e. 5,6,7,8 etc)
	 *  - No decrement numbers (i.e. 4,3,2,1 etc)
	 *  - No more than 2 consecutive identical digits
	 * 
	 * @param pin The pin.
	 * @return true if the PIN is valid, false if not.
	 */
	public static boolean isValidPin(String pin) {
		// Null counts as empty and is rejected. Surrounding spaces are trimmed first.
		String strippedPin=pin==null ? "" : pin.trim(); //$NON-NLS-1$
		if (strippedPin.length()!=REQUIRED_PIN_LENGTH) {
			return false;
		}
		char prev='\0';
		int count_duplicate=0;
		int total=0;
		for(int i=0; i<REQUIRED_PIN_LENGTH; i++) {
			char c=strippedPin.charAt(i);
			if (!Character.isDigit(c)) {
				return false;
			}
			// The second repeat of a digit rejects the PIN: "1124" passes, "1114" fails. prev does
			// not move on a repeat.
			if (c == prev) {
				count_duplicate++;
				if (count_duplicate == 2) {
					return false;
				}
			} else {
				count_duplicate=0;
				// Only steps of one add up, so a total of 3 or -3 needs three steps in one
				// direction. For example, "1234" totals -3, while "1223" totals -2 and passes. The
				// first digit against '\0' is never a step of one.
				int diff=prev-c;
				if (diff==1 || diff==-1) {
					total+=diff;
				}
				prev=c;
			}
		}
		if (total==3 || total==-3) {
			return false;
		}
		return true;
	}
	
	/**
	 * Validates the proposed unlock code to any 
	 * Identities that may be present.
	 * 
	 * @param challenge The challenge
	 * @param userCode The proposed code
	 * @return true if this is a valid user code
	 */
	public static boolean checkUnlockCode(String challenge, String userCode) {
		// Any exception counts as no match.
		try {
			Identities ids=Identities.getInstance();
			for (TokenIdentity id : ids.values()) {
				if (id.getBaseIdentity().confirmUnlockCode(challenge, userCode)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
}
