package com.solrator.identityGuard.mobile.qrcode.camera;

/** Enumerates the modes of the camera's front light. */
public enum FrontLightMode {
	/**
	 * Declaration order sets ordinal() and values(): ON, AUTO, OFF.
	 */
	ON,
	AUTO,
	OFF
}
