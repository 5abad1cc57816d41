/*
 * Scans camera preview frames for a QR code within 15 seconds. Each frame is decoded from a
 * centered square crop until a code is accepted, either by the optional validator or directly when
 * none is set. A second later on the camera clock, the graph is told the detection transition is
 * done.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.fphiwidgetcore.WidgetExceptionType;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class WidgetStateUCQR implements IWidgetState
{
	// Initial state
	public void onEnterState(FPhiWidgetPreview widget, String stateName)
	{
		// Change state and start new timer
		widget.sendEvent("StateChange", stateName);
		// Statiscis: start measuring QR time
		widget.clockQR = System.currentTimeMillis();
	}

	public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera)
	{
		// Camera-clock time past 15 seconds since entry sends "Timeout".
		if (widget.actualTimeCamera - widget.clockQR > 15000)
			widget.graph.sendMessage("Timeout");
		// Decoding continues only while no code has been accepted.
		if (widget.clockQRDetected == -1)
		{
			try {
				// Decode a centered square region of the preview frame
				float lado = Math.min((float) widget.mPreviewSize.width, (float) widget.mPreviewSize.height);
				float lowerX = (float) widget.mPreviewSize.width / 2.0f - lado / 2.0f;
				float lowerY = (float) widget.mPreviewSize.height / 2.0f - lado / 2.0f;

				MultiFormatReader multiReader = new MultiFormatReader();
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, widget.mPreviewSize.width, widget.mPreviewSize.height, (int) lowerX, (int) lowerY, (int) lado, (int) lado, false);
				HybridBinarizer binarizer = new HybridBinarizer(source);
				BinaryBitmap bitmap = new BinaryBitmap(binarizer);
				Result r = multiReader.decode(bitmap);
				// A rejected code updates the timestamp and marks the code invalid but leaves
				// detection unset, so scanning goes on with later frames.
				if (widget.QRValidator != null) {
					if (widget.QRValidator.isValidQR(r.getText())) {
						widget.QRData = r.getText();
						widget.clockQRDetected = System.currentTimeMillis();
						widget.QRValidTimestamp = System.currentTimeMillis();
						widget.QRValid = true;
					} else {
						widget.QRValidTimestamp = System.currentTimeMillis();
						widget.QRValid = false;
					}
				} else {
					widget.QRData = r.getText();
					widget.clockQRDetected = System.currentTimeMillis();
					widget.QRValidTimestamp = System.currentTimeMillis();
					widget.QRValid = true;
				}

			} catch (NotFoundException e1) {
				// A frame with no readable code still refreshes the validity timestamp.
				widget.QRValidTimestamp = System.currentTimeMillis();
				widget.QRValid = true;
			}catch (NoClassDefFoundError e2){
				e2.printStackTrace();
				widget.throwError(WidgetExceptionType.Unknown, e2.getMessage());
				return;
			}
		}
		if (widget.clockQRDetected != -1)
		{
			// Waits 1000 ms after detection so the transition can complete before the graph moves
			// on.
			if (widget.actualTimeCamera - widget.clockQRDetected > 1000)
				widget.graph.sendMessage("QRDetectedTransitionFinished");
		}
	}

	public void onDraw(FPhiWidgetPreview widget, Canvas canvas)
	{

	}
}
