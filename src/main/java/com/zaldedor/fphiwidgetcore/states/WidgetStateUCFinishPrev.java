/*
 * Marks the end of the preview phase: entering clears the global extraction clock and stamps the
 * current widget time, and the first later camera frame sends "Timer" to the graph.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCFinishPrev implements IWidgetState
{
	public void onEnterState(FPhiWidgetPreview widget, String stateName)
	{
		widget.clockExtractionGlobal = -1;
		widget.clockFinishPrev = widget.actualTime;
	}

	public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera)
	{
		// Any positive gap means a frame arrived after entry, so "Timer" is sent on every such
		// frame until the graph leaves this state.
		long diff = widget.actualTimeCamera - widget.clockFinishPrev;
		if (diff > 0)
			widget.graph.sendMessage("Timer");
	}
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas)
	{

	}

}
