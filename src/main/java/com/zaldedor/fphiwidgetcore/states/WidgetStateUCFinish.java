/*
 * End state for a finished capture: it stops recording, signals the worker to quit, restores
 * brightness and screen timeout, and selects the best image from results. It then records the open
 * attempt as failed and builds the final statistics string, before stopping audio, releasing the
 * surface and calling onFinish.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.WindowManager;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCFinish implements IWidgetState {

	public void onEnterState(FPhiWidgetPreview widget, String prevState) {
		widget.sendEvent("StateChange", prevState);
		widget.stopRecording();
		// The extraction worker checks this flag on each loop pass and stops the stream once it is
		// set.
		widget.threadExtractingMustFinish = true; 
		// Reverses the brightness raise made on entering the extracting state.
		widget.setBrightness(-1);
		((Activity)widget.getContext()).getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        // Get best image
		widget.sortExtractionResultsByFacialScore(widget.results);
		// The diagnostic-based search runs only if sorting by facial score did not set bestResult.
		if ( widget.bestResult == null ) {
			widget.findBestExtractionResultByFacialScoreDiagnostic(widget.results);
		}
		
		// prevState must be non-null here; for any previous state other than these two, the final
		// status is left unchanged.
		if ( prevState.equals("UCTimeout") ) {
			widget.stat_final_status = "Timeout";
		} 
		else if ( "UCCancelByUser".equals(prevState) ) {
			widget.stat_final_status = "Canceled";
		}
		// -1 means no attempt is open; otherwise the open one is counted as failed and appended.
		if ( widget.stat_attempt_stabilizing_time != -1 ) {
			widget.stat_fail_attemps++;
			String
			stabilized_result = "" + widget.stat_attempt_stabilizing_result;
			// Movement time is reported only when both its start and its end were recorded;
			// otherwise it stays -1.
			long movement_time = -1;
			String
			movement_result = "" + widget.stat_attempt_movement_result;
			if ( widget.stat_attempt_movement_start != -1 && 
				 widget.stat_attempt_movement_end != -1 ) {
				movement_time = (widget.stat_attempt_movement_end - widget.stat_attempt_movement_start);
			}
			// Adds ", " only when this is not the first attempt: with 2 successes and this
			// failure, 3 > 1.
			if ( widget.stat_success_attemps + widget.stat_fail_attemps > 1 ) {
				widget.stat_attempt_string = widget.stat_attempt_string + "" + ", ";
			}
			widget.stat_attempt_string = widget.stat_attempt_string + "" + "{ ";
			widget.stat_attempt_string = widget.stat_attempt_string + "" + "\"Stabilizing time\": \"" + widget.stat_attempt_stabilizing_time + "\", ";
			widget.stat_attempt_string = widget.stat_attempt_string + "" + "\"Stabilized status\": \"" + stabilized_result + "\", ";
			widget.stat_attempt_string = widget.stat_attempt_string + "" + "\"Movement time\": \"" + movement_time + "\", ";
			widget.stat_attempt_string = widget.stat_attempt_string + "" + "\"Movement status\": \"" + movement_result + "\" ";
			widget.stat_attempt_string = widget.stat_attempt_string + "" + "} ";
		}
		
		// Without any recorded attempt the summary is skipped and stat_final_string is left as it
		// was.
		if ( widget.stat_attempt_string.equals("") == false ) {
			widget.stat_final_string = "" + "{ ";
			widget.stat_final_string = widget.stat_final_string + "" + "\"Timestamp\": \"" + widget.stat_date + "\", ";
			widget.stat_final_string = widget.stat_final_string + "" + "\"Language\": \"" + widget.stat_language + "\", ";
			widget.stat_final_string = widget.stat_final_string + "" + "\"Successful attempts\": \"" + widget.stat_success_attemps + "\", ";
			widget.stat_final_string = widget.stat_final_string + "" + "\"Failed attempts\": \"" + widget.stat_fail_attemps + "\", ";
			widget.stat_final_string = widget.stat_final_string + "" + "\"Attempts\": [ " + widget.stat_attempt_string + "], ";
			widget.stat_final_string = widget.stat_final_string + "" + "\"Final result\": \"" + widget.stat_final_status + "\" ";
			widget.stat_final_string = widget.stat_final_string + "" + "}";
		}
		
		// Stop mediaplayer
		widget.mediaPlayer.stop();
		// Clear surface view background
		widget.fphiSurface.release();
		// No callback is made when no listener is set.
		if (widget.listener != null) {
			widget.listener.onFinish();
		}
	}

	@Override
	public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
	}
	
	@Override
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
	}
    
}
