/*
 * Wraps the face-matching SDK so callers can check a license, enroll a template into a user
 * structure, and authenticate against a stored structure while letting the SDK retrain it. Each
 * public method builds its own license manager, configuration and Matcher through
 * GenerateStandardConfiguration, so no matcher state is cached or shared between calls. Failures
 * are logged with the SDK exception type and then either rethrown to the caller (CreateUser,
 * AuthenticateRetrain) or turned into false (CheckLicense). Null byte inputs return null before
 * any license work is done.
 */
package com.solrator.identityGuard.facerecognition.facephimatcher;

import android.content.Context;

import com.solrator.identityGuard.mobile.LogDelegate;
import com.zaldedor.sdk.licensing.LicenseActivationException;
import com.zaldedor.sdk.matcher.AuthenticationResult;
import com.zaldedor.sdk.matcher.Matcher;
import com.zaldedor.sdk.matcher.MatcherConfigurationManager;
import com.zaldedor.sdk.matcher.MatcherException;
import com.zaldedor.sdk.matcher.MatcherLicenseManager;
import com.zaldedor.sdk.matcher.MatchingSecurityLevel;
import com.zaldedor.sdk.matcher.TemplateReliability;

public class MatcherManager {
    private static final String TAG = "MatcherManager";

    /**
     * Builds a license manager from licenseData, then a configuration fixed at the highest
     * matching security level and extreme template reliability. Each stage logs its exception type
     * and rethrows the same exception, so callers can still tell a license failure from a matcher
     * failure.
     */
    private static MatcherConfigurationManager GenerateStandardConfiguration(String licenseData, Context context) throws MatcherException, LicenseActivationException {
        MatcherLicenseManager matcherLicenseManager;
        try
        {
            matcherLicenseManager = new MatcherLicenseManager(licenseData, context);
        } catch (LicenseActivationException e) {
            LogDelegate.logError(TAG, e.getExceptionType().toString());
            throw e;
        }
        try
        {
            MatcherConfigurationManager matcherConfigurationManager =
                    new MatcherConfigurationManager(MatchingSecurityLevel.HighestSecurityLevel,
                            TemplateReliability.ExtremeTemplateReliability, matcherLicenseManager);
            return matcherConfigurationManager;
        } catch (MatcherException e) {
            LogDelegate.logError(TAG, e.getExceptionType().toString());
            throw e;
        }
    }

    /**
     * Reports whether a Matcher can be built with the given license, never throwing. Any failure
     * while building the configuration or the matcher is logged and yields false.
     */
    public static boolean CheckLicense(String licenseData, Context context) {
        MatcherConfigurationManager matcherConfigurationManager;
        try {
            matcherConfigurationManager = GenerateStandardConfiguration(licenseData, context);
        } catch (MatcherException e) {
            LogDelegate.logError(TAG, e.getExceptionType().toString());
            return false;
        } catch (LicenseActivationException e) {
            LogDelegate.logError(TAG, e.getExceptionType().toString());
            return false;
        }
        // Stays false unless the Matcher constructor returns normally. The Matcher itself is
        // discarded, because only the success of its construction matters, and the catch on
        // Exception also turns unexpected runtime failures into false.
        boolean licenseOK = false;
        try {
            Matcher matcher = new Matcher(matcherConfigurationManager);
            licenseOK = true;
        } catch (MatcherException e)
        {
            LogDelegate.logError(TAG, e.getExceptionType().toString());
        } catch (LicenseActivationException e) {
            LogDelegate.logError(TAG, e.getExceptionType().toString());
        } catch (Exception e) {
            LogDelegate.logError(TAG, e.getMessage());
        }

        return licenseOK;
    }

    /**
     * Turns a face template into an enrolled user structure returned as bytes. A null template
     * returns null without any license check. Otherwise the configuration and matcher are built
     * fresh, and any failure propagates to the caller.
     */
    public static byte[] CreateUser(byte[] template, String licenseData,
                                    Context context)
            throws MatcherException,
            LicenseActivationException
    {
        if (template == null)
        {
            return null;
        }

        // Create matcher
        Matcher matcher = null;
        MatcherConfigurationManager matcherConfigurationManager = null;
        try
        {
            matcherConfigurationManager =
                    GenerateStandardConfiguration(licenseData, context);
            matcher = new Matcher(matcherConfigurationManager);
        } catch (MatcherException e) {
            LogDelegate.logError(TAG, e.getExceptionType().toString());
            throw e;
        } catch (LicenseActivationException e) {
            LogDelegate.logError(TAG, e.getExceptionType().toString());
            throw e;
        } catch (Exception e) {
            // Only unchecked exceptions reach this catch, since the two checked types are caught
            // above; they are rethrown without logging.
            throw e;
        }

        // Create user
        byte[] result = null;
        try
        {
            // The result stays null only if the SDK's createUser itself returns null.
            result = matcher.createUser(template);
        } catch (MatcherException e) {
            LogDelegate.logError(TAG, e.getExceptionType().toString());
            throw e;
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    /**
     * Authenticates a template against a previously stored structure and lets the SDK retrain it,
     * returning the SDK's AuthenticationResult. Returns null if either array is null, before any
     * license work. Unlike CreateUser, unexpected exceptions are logged by message before being
     * rethrown.
     */
    public static AuthenticationResult AuthenticateRetrain(byte[] structure,
                                                           byte[] template,
                                                           String licenseData,
                                                           Context context)
            throws MatcherException, LicenseActivationException
    {
        if (structure == null || template == null)
        {
            return null;
        }

        // Create matcher
        Matcher matcher;
        MatcherConfigurationManager matcherConfigurationManager = null;
        try
        {
            matcherConfigurationManager =
                    GenerateStandardConfiguration(licenseData, context);
            matcher = new Matcher(matcherConfigurationManager);
        } catch (MatcherException e) {
            LogDelegate.logError(TAG, e.getExceptionType().toString());
            throw e;
        } catch (LicenseActivationException e) {
            LogDelegate.logError(TAG, e.getExceptionType().toString());
            throw e;
        } catch (Exception e)
        {
            LogDelegate.logError(TAG, e.getMessage());
            throw e;
        }

        //Authenticate + retrain
        AuthenticationResult authResult = null;
        try
        {
            // Authentication and retraining happen in a single SDK call, so the result reflects
            // the match against the structure passed in.
            authResult =
                    matcher.authenticateRetrain(structure, template);
        } catch (MatcherException e) {
            LogDelegate.logError(TAG, e.getExceptionType().toString());
            throw e;
        } catch (Exception e)
        {
            LogDelegate.logError(TAG, e.getMessage());
            throw e;
        }
        return authResult;
    }
}
