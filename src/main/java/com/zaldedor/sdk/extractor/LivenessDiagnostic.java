/*
 * Liveness outcome codes, each constant carrying the integer used by the native library, with
 * static lookups in both directions.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

public enum LivenessDiagnostic {
    NotRated(0),
    PhotoDetected(1),
    LivenessDetected(2),
    Unsuccess(3),
    UnsuccessLowPerformance(4),
    UnsuccessGlasses(5),
    UnsuccessLight(6),
    UnsuccessNoMovement(7),
    UnsuccessWrongDirection(8),
    UnsuccessTooFar(9),
    UnsuccessPlayback(10),
    UnsuccessDetectionRateFail(11),
    UnsuccessProximityFail(12),
    UnsuccessLandmarkDetectionFail(13),
    UnsuccessDuplicatedFrames(14),
    UnsuccessContinuityFail(15),
    UnsuccessOPFail(16),
    UnsuccessOPDubious(17),
    UnsuccessOPSpoofing(18),
    UnsuccessTemplateFail(19),
    UnsuccessInsufficientDetections(20),
    UnsuccessNoEyeMovementDetected(21),
    UnsuccessMovementDerivative(22),
    UnsuccessMovementBoundaries(23);

	/**
	 * Conversions go through this code rather than ordinal(), although both currently match the
	 * declaration index.
	 */
	private int _value;
		
	private LivenessDiagnostic(int value) {
		_value = value;
	}

        public static int getValue(LivenessDiagnostic value) 
        {
		Objects.requireNonNull(value);
        return value._value; 
	}

   	public static LivenessDiagnostic getEnum(int value) 
    {
		// A linear search over the 24 constants, and an unmatched code returns null rather than
		// throwing, which LivenessResult.getLivenessDiagnostic passes on to its caller.
		LivenessDiagnostic[] values = LivenessDiagnostic.values();
		for(int i = 0; i < values.length; i++)
			if(values[i]._value == value)
				return values[i];
		
		return null;
	}
}
