/*
 * Wraps a native timer diagnostic holding a relative fps error as a float and a performance
 * goodness as an int, both read and written through the address in ptr.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

public class LivenessTimerDiagnostic 
{	
	static {
		System.loadLibrary("FPhi.Extractor");
	}

	private long ptr;

	public long getPtr() {
		return ptr;
	}

	public native long nCreate();
	public native void nDestroy(long ptr);

	public native long nCreate2(long rhs);

	public native float nGetRelativeFpsError(long ptr);
	public native void nSetRelativeFpsError(long ptr, float value);

	public native int nGetPerformanceGoodness(long ptr);
	public native void nSetPerformanceGoodness(long ptr, int value);

	/// IMPLEMENTATION
	public LivenessTimerDiagnostic(long ptr)
	{
		this.ptr = ptr;
	}

	public LivenessTimerDiagnostic()
	{
		ptr = nCreate();
	}

	public LivenessTimerDiagnostic(LivenessTimerDiagnostic rhs) {
		Objects.requireNonNull(rhs);
		ptr = nCreate2(rhs.ptr);
	}

	@Override
	protected void finalize() throws Throwable {
		// Frees the native diagnostic when the wrapper is finalized.
		nDestroy(ptr);
		super.finalize();
	}

	public float getRelativeFpsError() {
		return nGetRelativeFpsError(ptr);
	}

	public void setRelativeFpsError(float value) {
		nSetRelativeFpsError(ptr, value);
	}

	public float getPerformanceGoodness() {
		// The native int is widened to float on return.
		return nGetPerformanceGoodness(ptr);
	}

	public void setPerformanceGoodness(int value) {
		nSetPerformanceGoodness(ptr, value);
	}
}
