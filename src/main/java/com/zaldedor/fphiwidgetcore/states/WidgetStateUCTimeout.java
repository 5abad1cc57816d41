/*
 * Ends the capture session, both on timeout and on close or cancel. Entering the state stops
 * recording and extraction and restores the screen. It then picks the best template and builds the
 * final statistics string. After that it releases the media player and the surface, and finally
 * calls the listener's onFinish. Frames and draws are ignored afterwards.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.WindowManager.LayoutParams;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTimeout implements IWidgetState
{
	// Close (same action to Close and Timeout)
	public void onEnterState(FPhiWidgetPreview widget, String stateName)
	{
		// Change state
		widget.sendEvent("StateChange", stateName);
		// Stop recording
		widget.stopRecording();
		// Stop extraction
		widget.threadExtractingMustFinish = true;
		// Restore default brightness
		widget.setBrightness(-1);
		((Activity)widget.getContext()).getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Order and find best template
		widget.sortExtractionResultsByFacialScore(widget.results);
		// An existing best result is kept; a search is run only when none was chosen earlier.
		if (widget.bestResult == null) {
			widget.findBestExtractionResultByFacialScoreDiagnostic(widget.results);
		}
		// Statistics: Finished
		if (stateName.equals("UCTimeout")) {
			widget.stat_final_status = "Timeout";
		} else if ("UCCancelByUser".equals(stateName)) {
			widget.stat_final_status = "Canceled";
		}
		// An attempt that reached stabilizing but did not finish successfully is counted as failed
		// and added to the attempt list.
		if (widget.stat_attempt_stabilizing_time != -1)
		{
			widget.stat_fail_attemps++;
			long mov_time = -1;
			// Movement time is computed only when both ends were recorded, for example 2500 - 1000
			// = 1500; otherwise it stays -1.
			if ((widget.stat_attempt_movement_start != -1) && (widget.stat_attempt_movement_end != -1)) {
				mov_time = widget.stat_attempt_movement_end - widget.stat_attempt_movement_start;
			}
			// A separator is added once there is more than one attempt; with 1 success and 1
			// failure the total is 2, so ", " comes first.
			if (widget.stat_success_attemps + widget.stat_fail_attemps > 1) {
				widget.stat_attempt_string = widget.stat_attempt_string + ", ";
			}
			widget.stat_attempt_string = widget.stat_attempt_string + "{ ";
			widget.stat_attempt_string = widget.stat_attempt_string + "\"Stabilizing time\": \"" + widget.stat_attempt_stabilizing_time + "\", ";
			widget.stat_attempt_string = widget.stat_attempt_string + "\"Stabilized status\": \"" + widget.stat_attempt_stabilizing_result + "\", ";
			widget.stat_attempt_string = widget.stat_attempt_string + "\"Movement time\": \"" + mov_time + "\", ";
			widget.stat_attempt_string = widget.stat_attempt_string + "\"Movement status\": \"" + widget.stat_attempt_movement_result + "\" ";
			widget.stat_attempt_string = widget.stat_attempt_string + "} ";
		}
		// Statistics: Finished
		if (!widget.stat_attempt_string.equals(""))
		{
			widget.stat_final_string = "{ "
					+ "\"Timestamp\":"  + " \"" + widget.stat_date + "\", "
					+ "\"Language\":" + " \"" + widget.stat_language + "\", "
					+ "\"Successful attempts\":" + " \"" + widget.stat_success_attemps + "\", "
					+ "\"Failed attempts\":" + " \"" + widget.stat_fail_attemps + "\", "
					+ "\"Attempts\": [ "
					+ widget.stat_attempt_string + "], "
					+ "\"Final result\":" + " \"" + widget.stat_final_status + "\" "
					+ "}";
		}
		widget.mediaPlayer.stop();
		widget.fphiSurface.release();
		// The listener is called last, after the statistics and cleanup above.
		if (widget.listener != null)
			widget.listener.onFinish();
	}

	public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera)
	{

	}
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas)
	{

	}

}
