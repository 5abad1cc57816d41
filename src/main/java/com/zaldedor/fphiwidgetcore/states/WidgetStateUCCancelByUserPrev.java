/*
 * Pre-cancel state that clears clockExtractionGlobal, stamps the current time into
 * clockFinishPrev, and then sends Timer to the state graph on each camera frame.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCCancelByUserPrev implements IWidgetState {

	public void onEnterState(FPhiWidgetPreview widget, String prevState) {
		widget.clockExtractionGlobal = -1;
		widget.clockFinishPrev = widget.actualTime;
	}

	@Override
	public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
		
		// Fires on any frame whose camera time is past clockCancelPrev; this state does not set
		// that clock on entry.
		if ( widget.actualTimeCamera - widget.clockCancelPrev > 0 ) {
			widget.graph.sendMessage("Timer");
		}
	}
	
	@Override
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {	
	}
    
}
