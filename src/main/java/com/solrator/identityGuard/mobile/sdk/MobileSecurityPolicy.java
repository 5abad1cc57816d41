/*
 * Holds the device-usage policy read from a JSON document whose "policy" entry may be either a
 * nested JSON object or a string that itself contains JSON. Every constructor leads to
 * applyPolicy. When the input is null, has no "policy" entry or fails to parse, the defaults stay
 * in force: unsecured devices are refused, face recognition is allowed and the trusted-execution
 * policy is NOT_ALLOWED. getBundle writes the raw policy text back under "policy".
 * isActivationOrUsageAllowed combines the allowUnsecured flag with PlatformDelegate's
 * rooted-device check.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * IdentityGuard Mobile Security Policy
 * 
 * This class represents the security policy from IdentityGuard that dictates various
 * security properties to the SDK.
 */
public class MobileSecurityPolicy
{
	
  public static final String LOG_COMPONENT = MobileSecurityPolicy.class.getName();

  private boolean allowUnsecured = false;

  private boolean allowFaceRecognition = true;
  
  private TeePolicy teePolicy = TeePolicy.NOT_ALLOWED;

  private String securityPolicy = null;
  public MobileSecurityPolicy() { }

  /**
   * The bundle's "policy" string has the same layout that getBundle writes, so passing a bundle
   * from getBundle back in rebuilds the same settings.
   */
  public MobileSecurityPolicy(Bundle bundle) {
    if (bundle != null) {
	    String jsonString = bundle.getString("policy");
	    applyPolicy(jsonString);
    }
    else {
      applyPolicy(null);
    }
  }
  
  public MobileSecurityPolicy(String policyjson) {
    applyPolicy(policyjson);
  }
  
  /**
   * Any exception from parsing is caught and logged, so a constructor never throws on bad policy
   * text.
   */
  private void applyPolicy(String policyjson) {
	  if (policyjson != null) {
		  try {
      		parsePolicyJson(policyjson);
		  }
      catch (Exception e) {
    	  PlatformDelegate.logWarning(LOG_COMPONENT, "Mobile policy unparseable\n[" + policyjson + "]\nusing defaults\n");
      }
	  }
	  else {
      PlatformDelegate.logDebug(LOG_COMPONENT, "Mobile policy is null; using defaults");
	  }
  }
  
  /**
   * On a device that is not rooted this always returns true. On a rooted device the caller's
   * allowUnsecured flag decides.
   */
  protected static boolean permitsUsage(boolean allowUnsecured) {
    if (PlatformDelegate.isDeviceRooted()) {
      return allowUnsecured;
    }
    return true;
  }
  
  private void parsePolicyJson(String policyjson) throws Exception {
		JSONObject jsonobj = new JSONObject(policyjson);
		// If the "policy" value is neither a String nor a JSONObject (a number, for example), no
		// field is assigned, and the debug line below prints the defaults.
		if (jsonobj.has("policy")) {
			Object securityPolicyObj = jsonobj.get("policy");
      if (securityPolicyObj instanceof String) {
        // Parsing a string that is not valid JSON throws JSONException, which applyPolicy catches,
        // so the defaults are kept.
        JSONObject securityPolicyJson = new JSONObject((String) securityPolicyObj);
        this.securityPolicy = (String) securityPolicyObj;

        this.allowUnsecured = securityPolicyJson.optBoolean("allowUnsecured", false);
        this.allowFaceRecognition = securityPolicyJson.optBoolean("allowFaceRecognition", true);
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name. The
        // exception reaches applyPolicy after securityPolicy and both booleans have already been
        // assigned.
        this.teePolicy = TeePolicy.valueOf(securityPolicyJson.optString("trustedExecution", TeePolicy.NOT_ALLOWED.name()));
      }

      else if (securityPolicyObj instanceof JSONObject) {
        JSONObject securityPolicyJson = (JSONObject) securityPolicyObj;
        // The object is kept as compact text, so getBundle emits it as a string and a later parse
        // goes through the String branch.
        this.securityPolicy = securityPolicyJson.toString();

        this.allowUnsecured = securityPolicyJson.optBoolean("allowUnsecured", false);
        this.allowFaceRecognition = securityPolicyJson.optBoolean("allowFaceRecognition", true);
        this.teePolicy = TeePolicy.valueOf(securityPolicyJson.optString("trustedExecution", TeePolicy.NOT_ALLOWED.name()));
      }

      PlatformDelegate.logDebug(LOG_COMPONENT, "Mobile policy [allowUnsecuredDevice="
				+ this.allowUnsecured + "] [teePolicy=" + this.teePolicy + "] [allowFaceRecognition=" + this.allowFaceRecognition + "]");
		} else {
      PlatformDelegate.logDebug(LOG_COMPONENT, "The defined policy has no policy data.");
		}
	}
  
  public static boolean hasMobileSecurityPolicy(JSONObject jsonData) {
    return jsonData.has("policy");
  }

  protected boolean isUnsecuredAllowed() {
	  return this.allowUnsecured;
  }

	protected boolean isFaceRecognitionAllowed() {
		return this.allowFaceRecognition;
	}
	
  /**
   * Example: a stored policy of {"allowUnsecured":true} becomes the bundle string
   * {"policy":"{\"allowUnsecured\":true}"}. When securityPolicy is null, org.json's put drops the
   * key, the bundle holds "{}" and reparsing it gives the defaults.
   */
  public Bundle getBundle() {
    Bundle bundle = new Bundle();
    try {
      JSONObject json = new JSONObject();
      json.put("policy", securityPolicy);
      bundle.putString("policy", json.toString());
    } catch (JSONException e) {
      PlatformDelegate.logInfo(LOG_COMPONENT, "Could not create bundle from JSON string: " + e.getMessage());
    }
    return bundle;
  }
  
  public String getSecurityPolicy() {
    return securityPolicy;
  }
  public TeePolicy getTeePolicy() {
    return teePolicy;
  }

  public boolean isActivationOrUsageAllowed() {
    return permitsUsage(isUnsecuredAllowed());
  }
  
}
