/*
 * A Java handle on a native liveness timer, where each method forwards to the native object at
 * ptr. setValues configures frames per second and history size, optionally with a movement time
 * margin, and add feeds processed frame counts. isFull reports the history state, evaluate returns
 * a LivenessTimerDiagnostic, and reset goes through nReset.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

public class LivenessTimer {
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

	public native boolean nSetValues(long ptr, int fps, int historySize);
	public native boolean nSetValuesOffset(long ptr, int fps, int historySize, int movementTimeMargin);
        
	public native int nGetTimeLapse(long ptr);
	
	public native int nGetFps(long ptr);
	
	public native void nReset(long ptr);
	
	public native boolean nAdd(long ptr, int value);
	
	public native boolean nIsFull(long ptr);
	
	public native LivenessTimerDiagnostic nEvaluate(long ptr);
	
	/// IMPLEMENTATION
	public LivenessTimer(long ptr)
	{
		// Wraps the given address without creating a new one, and finalize still destroys it.
		this.ptr = ptr;
	}
	
	public LivenessTimer()
	{
		ptr = nCreate();
	}

	public LivenessTimer(LivenessTimer rhs) {
		Objects.requireNonNull(rhs);
		ptr = nCreate2(rhs.ptr);
	}

	@Override
	protected void finalize() throws Throwable {
		// Frees the native timer when the wrapper is finalized.
		nDestroy(ptr);
		super.finalize();
	}

	public boolean setValues(int fps, int historySize)
	{
            // Returns the native setup result unchanged.
            return nSetValues(ptr, fps, historySize);
	}

	public boolean setValues(int fps, int historySize, int movementTimeMargin)
	{
            // The three-argument form calls nSetValuesOffset, which also receives the movement
            // time margin.
            return nSetValuesOffset(ptr, fps, historySize,movementTimeMargin);
	}

	public int getTimeLapse()
	{
            return nGetTimeLapse(ptr);
	}

	public int getFps()
	{
            return nGetFps(ptr);
	}

	public void reset()
	{
		nReset(ptr);
	}

	public boolean add(int numFramesProccesed)
	{
		// Passes the processed frame count to the native timer and returns its boolean result as
		// is.
		return nAdd(ptr, numFramesProccesed);
	}

	public boolean isFull()
	{
		return nIsFull(ptr);
	}

	public LivenessTimerDiagnostic evaluate()
	{
		// The native call creates the returned diagnostic object itself.
		return nEvaluate(ptr);
	}
}
