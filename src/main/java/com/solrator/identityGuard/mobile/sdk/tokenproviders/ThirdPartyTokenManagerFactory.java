package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import android.content.Context;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * Factory for 3rd party token manager implementations.
 *
 */
public class ThirdPartyTokenManagerFactory {

	public final static String CLASS_NAME = ThirdPartyTokenManagerFactory.class.getName();
	
	private static Context context = null;
	
	private static ThirdPartyTokenPreLicensingListener preLicensingListener;
	
	/**
	 * Keyed by provider class name and shared by every caller; only names that pass the null check
	 * below are ever stored.
	 */
	private static final Map managerCache = new TreeMap();
	
	// don't allow instantiation of this factory class
	private ThirdPartyTokenManagerFactory() {
	}
	
	/**
	 * Clears the ThirdPartyTokenManager implementation object cache. 
	 */
	public static void clearCache() {
		managerCache.clear();
	}
	
	/**
	 * Get a ThirdPartyTokenManager instance that will manage a 3rd party token provider.
	 * 
	 * @param providerClassName
	 * @return a ThirdPartyTokenManager instance.  If cached, a new instance is not created.
	 * @throws IdentityGuardMobileException
	 */
	public static ThirdPartyTokenManager getProvider(String providerClassName) throws IdentityGuardMobileException {
		// Caching is on by default.
		return getProvider(providerClassName, true);
	}
	
	/**
	 * Get a ThirdPartyTokenManager instance that will manage a 3rd party token provider.
	 * 
	 * @param providerClassName
	 * @param cacheAvailable
	 * @return a ThirdPartyTokenManager instance.  If cached, a new instance is not created.
	 * @throws IdentityGuardMobileException
	 */
	public static ThirdPartyTokenManager getProvider(String providerClassName, boolean cacheAvailable) throws IdentityGuardMobileException {
		// Checked before anything else, so even a null class name fails until setContext has been
		// called.
		if (context == null) {
			throw new RuntimeException("You must set the context from your application first.");
		}
		
		ThirdPartyTokenManager manager = null;
		Class clazz;
		
		// A null class name returns null instead of throwing.
		if (providerClassName != null) {
			// An instance already in the cache is returned even when cacheAvailable is false; that
			// flag only stops a new instance from being stored.
			manager = (ThirdPartyTokenManager)managerCache.get(providerClassName);
			
			if (manager == null) {
				try {
					clazz = Class.forName(providerClassName);
					
					if (ThirdPartyTokenManager.class.isAssignableFrom(clazz)) {
						// The provider class needs a public no-argument constructor.
						manager = (ThirdPartyTokenManager)clazz.newInstance();
						
						// Context and listener are set before the instance is cached, so a cached
						// manager always has both.
						manager.setContext(context);
						
						manager.setPreLicensingListener(preLicensingListener);
						if (cacheAvailable) {
							// Stored only when both the caller and the manager allow it.
							if (manager.isInstanceCachingAllowed())
								managerCache.put(providerClassName, manager);
						}
					} else {
						throw new IdentityGuardMobileException("Class ["+providerClassName+"] does not implement "+ThirdPartyTokenManager.class.getName());
					}
				} catch (IdentityGuardMobileException e) {
					throw e;
				} catch (ClassNotFoundException e) {
					throw new IdentityGuardMobileException("Could not find class ["+providerClassName+"]");
				} catch (Exception e) {
					e.printStackTrace();
					throw new IdentityGuardMobileException("Could not instantiate class ["+providerClassName+"]");
				}
			}
		}
		
		return manager;
	}

	/**
	 * Tells the factory what Android context to use when creating the 3rd party
	 * library implementations.
	 * 
	 * @param context the Android context to use for all ThirdPartyTokenManager implementations.
	 */
	public static void setContext(Context context) {
		// Only managers created afterwards get this context; cached ones keep the context they
		// were built with.
		ThirdPartyTokenManagerFactory.context = context;
	}
	
	/**
	 * A ThirdPartyTokenManager implementation can optionally support allowing a token
	 * to be pre-licensed.  I.e. licensed at creation time before it is needed.
	 * 
	 * @param preLicensingListener
	 */
	public static void setPreLicensingManager(ThirdPartyTokenPreLicensingListener preLicensingListener) {
		// Unlike setContext, this also reaches managers already in the cache.
		ThirdPartyTokenManagerFactory.preLicensingListener = preLicensingListener;
		
		// Update existing token manager cache
		Collection<ThirdPartyTokenManager> values = (Collection<ThirdPartyTokenManager>) managerCache.values();
		for (ThirdPartyTokenManager manager: values) {
			manager.setPreLicensingListener(preLicensingListener);
		}
	}
	
}
