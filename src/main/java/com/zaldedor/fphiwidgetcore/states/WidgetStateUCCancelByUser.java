/*
 * Cancellation end state: entering it shuts the capture down, picks the best captured image,
 * closes the open attempt's statistics and builds the final statistics string, then stops audio,
 * releases the surface and calls the listener. All of this is written into fields of the shared
 * FPhiWidgetPreview, where later readers such as stat_final_string and bestResult pick it up.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.WindowManager;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCCancelByUser implements IWidgetState {

	public void onEnterState(FPhiWidgetPreview widget, String prevState) {
		widget.sendEvent("StateChange", prevState);
		widget.stopRecording();
		// Raising this flag makes the extraction worker leave its polling loop and stop the stream
		// extraction on its next pass.
		widget.threadExtractingMustFinish = true; 
		// Undoes the setBrightness(1) applied when the extracting state is entered.
		widget.setBrightness(-1);
		((Activity)widget.getContext()).getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        // Get best image
		widget.sortExtractionResultsByFacialScore(widget.results);
		// The fallback search by facial score diagnostic runs only when sorting by facial score
		// left bestResult unset.
		if ( widget.bestResult == null ) {
			widget.findBestExtractionResultByFacialScoreDiagnostic(widget.results);
		}
		
		// prevState is dereferenced here, so it must not be null; for any other previous state
		// stat_final_status keeps its earlier value.
		if ( prevState.equals("UCTimeout") ) {
			widget.stat_final_status = "Timeout";
		} 
		else if ( "UCCancelByUser".equals(prevState) ) {
			widget.stat_final_status = "Canceled";
		}
		// A stabilizing time other than -1 marks an attempt still open when the capture ended, so
		// it is counted as failed and appended to the attempt list.
		if ( widget.stat_attempt_stabilizing_time != -1 ) {
			widget.stat_fail_attemps++;
			String
			stabilized_result = "" + widget.stat_attempt_stabilizing_result;
			// Stays -1 unless both the movement start and end were recorded.
			long movement_time = -1;
			String
			movement_result = "" + widget.stat_attempt_movement_result;
			if ( widget.stat_attempt_movement_start != -1 && 
				 widget.stat_attempt_movement_end != -1 ) {
				movement_time = (widget.stat_attempt_movement_end - widget.stat_attempt_movement_start);
			}
			// The separator goes in only after the first attempt: with 1 success and now 1 failure
			// the sum is 2, so ", " precedes this entry.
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
		
		// The summary is built only if at least one attempt was recorded; otherwise
		// stat_final_string keeps its previous value.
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
		// The listener is optional, so a missing one skips the callback.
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
