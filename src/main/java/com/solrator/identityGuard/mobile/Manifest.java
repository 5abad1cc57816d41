package com.solrator.identityGuard.mobile;

/**
 * Holds permission names as string constants. Each value is prefixed with the app's package name.
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Permission to receive Google Cloud Messages
		 */
		public static final String C2D_MESSAGE = "com.solrator.identityGuard.mobile.permission.C2D_MESSAGE";
	}
}
