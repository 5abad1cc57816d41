/*
 * Wraps a native liveness result by its address: a diagnostic, an integer penalty and a head
 * movement, with the enums converted through their integer codes. It can be created fresh, from
 * nCreate2 on another instance, or around an existing address, and finalize passes the address to
 * nDestroy.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * This class implements the result of a liveness analysis.
 */
public class LivenessResult {

	static {
		// Loads the native library before any native method of this class is used.
		System.loadLibrary("FPhi.Extractor");
	}

	private long ptr;

	public long getPtr() {
		return ptr;
	}

	public native long nCreate();
	public native void nDestroy(long ptr);

	public native long nCreate2(long rhs);

	public native int nGetLivenessDiagnostic(long ptr);
	public native void nSetLivenessDiagnostic(long ptr, int value);

	public native int nGetPenalty(long ptr);
	public native void nSetPenalty(long ptr, int value);

	public native int nGetLivenessHeadMovement(long ptr);
	public native void nSetLivenessHeadMovement(long ptr, int value);

	/// IMPLEMENTATION
	public LivenessResult(long ptr)
	{
		// Takes the address as it is, and finalize still destroys it.
		this.ptr = ptr;
	}

	public LivenessResult()
	{
		ptr = nCreate();
	}

	public LivenessResult(LivenessResult rhs) {
		Objects.requireNonNull(rhs);
		ptr = nCreate2(rhs.ptr);
	}

	@Override
	protected void finalize() throws Throwable {
		// Frees the native result when the wrapper is finalized.
		nDestroy(ptr);
		super.finalize();
	}

	public LivenessDiagnostic getLivenessDiagnostic() {
		// An unknown native code becomes null through getEnum rather than raising an exception.
		return LivenessDiagnostic.getEnum(nGetLivenessDiagnostic(ptr));
	}

	public void setLivenessDiagnostic(LivenessDiagnostic value) {
		// A null diagnostic fails with NullPointerException before the native setter runs.
		Objects.requireNonNull(value);
		nSetLivenessDiagnostic(ptr, LivenessDiagnostic.getValue(value));
	}

	public int getPenalty() {
		return nGetPenalty(ptr);
	}

	public void setPenalty(int value) {
		nSetPenalty(ptr, value);
	}

	public LivenessHeadMovement getLivenessHeadMovement() {
		return LivenessHeadMovement.getEnum(nGetLivenessHeadMovement(ptr));
	}

	public void setLivenessHeadMovement(LivenessHeadMovement value) {
		Objects.requireNonNull(value);
		nSetLivenessHeadMovement(ptr, LivenessHeadMovement.getValue(value));
	}
}
