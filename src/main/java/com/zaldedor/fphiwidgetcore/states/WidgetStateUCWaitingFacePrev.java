/*
 * Runs before face capture: entering sets full screen brightness, and each frame sends "Timer"
 * once an extractor exists and the camera clock is more than 500 ms past the global extraction
 * clock.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCWaitingFacePrev implements IWidgetState
{
	public void onEnterState(FPhiWidgetPreview widget, String stateName)
	{
		widget.setBrightness(1.0f);
	}
	public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera)
	{
		long actualTime = widget.actualTimeCamera;
		long currentTime = widget.clockExtractionGlobal;
		if (widget.extractor != null && actualTime - currentTime > 500)
			widget.graph.sendMessage("Timer");
	}
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas)
	{

	}

}
