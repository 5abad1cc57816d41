/*
 * Pauses for one second after the QR camera switch: entry stamps the wall-clock time, then each
 * frame checks it against the camera clock and sends "QRAdquisitionFinished".
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCQRCameraChanged implements IWidgetState
{
	public void onEnterState(FPhiWidgetPreview widget, String stateName)
	{
		widget.clockQRCameraChanged = System.currentTimeMillis();
	}

	public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera)
	{
		if (widget.actualTimeCamera - widget.clockQRCameraChanged > 1000)
			widget.graph.sendMessage("QRAdquisitionFinished");
	}
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas)
	{

	}

}
