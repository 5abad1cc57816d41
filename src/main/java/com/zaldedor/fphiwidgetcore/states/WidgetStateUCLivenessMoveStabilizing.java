/*
 * Runs the head-movement liveness stabilization step and watches the user's face until the
 * extractor reports it steady, the 15-second limit passes, or the graph moves on. Entering resets
 * the per-attempt statistics, the stabilization flags and the saved results, then builds a fresh
 * extractor and starts stabilization on it. Each camera frame starts a background extraction, but
 * only while no other one is running and the face is not yet stabilized. The worker thread writes
 * pose, face rectangles and status back into the shared widget fields, then sends the graph either
 * a stabilization error or a "FaceStabilized" message.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.ExtractionOptions;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.imaging.ImagingException;

public class WidgetStateUCLivenessMoveStabilizing implements IWidgetState
{
// HMCC Stabilizing state
	public void onEnterState(final FPhiWidgetPreview widget, String stateName)
	{
		// Change state and start new timer
		widget.sendEvent("StateChange", stateName);
		// One timestamp drives both the stabilization timeout and the warning timer, so both start
		// together.
		widget.clockLivenessMoveStabilizing = System.currentTimeMillis();
		widget.clockShowWarning = widget.clockLivenessMoveStabilizing;
		// Statiscis: start measuring stabilizing time
		widget.stat_attempt_stabilizing_time = -1;
		// -1 means "not measured"; the timeout state counts an attempt as failed only once the
		// stabilizing time is no longer -1.
		widget.stat_attempt_stabilizing_result = -1;
		widget.stat_attempt_movement_start = -1;
		widget.stat_attempt_movement_end = -1;
		widget.stat_attempt_movement_result = -1;
		// Initialize liveness information
		widget.faceStabilizedStatus = 0;
		widget.faceStabilized = false;
		widget.faceStabilizedWithGlasses = false;
		widget.results.clear();
		widget.livenessProcessing = false;
		// A new extractor is needed before the stabilization options can be applied to it.
		widget.generateExtractor();
		// HMCC Stabilizing
		ExtractionOptions options;
		options = widget.initializeExtractionOptions(widget.livenessMode, widget.userTags, widget.getConfiguration().isTemplateRawOptimized(), widget.mPreviewSize);
		widget.extractor.initLivenessHMCCStabilization(options);
	}

	public void onNewFrame(final FPhiWidgetPreview widget, final byte[] data, Camera camera)
	{
		// Wall-clock milliseconds since entry; this same value is passed to preprocessing and to
		// the extractor as the frame time.
		final int stabilizationTime = (int)(System.currentTimeMillis() - widget.clockLivenessMoveStabilizing);

		// A negative value means the clock went backwards, so the frame is skipped.
		if (stabilizationTime < 0) {
			return;
		}

		// After 15 seconds the graph gets "Timeout", and no extraction is started for this frame.
		if (stabilizationTime > 15000) {
			widget.graph.sendMessage("Timeout");
			return;
		}

		// Recording starts on the first frame, and only if a non-empty video filename is
		// configured.
		if (widget.recording == false) {
			String filename = widget.getConfiguration().getVideoFilename();
			if ((filename != null) && (!filename.equals(""))) {
				widget.startRecording();
			}
		}

		// Statistics: extraction of new data can occurr in this state, measure stabilizing time
		widget.stat_attempt_stabilizing_time = stabilizationTime;

		// livenessProcessing lets only one extraction thread run at a time, and frames that arrive
		// in the meantime are dropped; faceStabilized stops all extraction once success has been
		// reported.
		if ((!widget.livenessProcessing) && (!widget.faceStabilized)) {
			widget.livenessProcessing = true;
			Thread th = new Thread(new Runnable()
			{
				public void run() {
					// Fps
					widget.fpseCount++;
					// Throughput is measured over windows longer than 500 ms: for example, 6
					// extractions over 600 ms give 6 / 0.6 = 10 per second, and the count restarts
					// at 1 for the current frame.
					if (widget.actualTime - widget.fpseTime > 500) {
						widget.fpse = widget.fpseCount / ((widget.actualTime - widget.fpseTime) / 1000.0f);
						widget.fpseCount = 1;
						widget.fpseTime = widget.actualTime;
					}
					try
					{
						// Preprocess data (resize, rotate...)
						widget.threadExtractingImage = new ExtractParams(widget.getContext(),
								data,
								stabilizationTime,
								widget.rotationCamera,
								widget.mPreviewSize.width,
								widget.mPreviewSize.height);
						// e ends up holding only the time spent in the stabilization call, for
						// logging and for lastExtractionTime.
						long e = System.currentTimeMillis();
						ExtractionResult extractionResult = widget.extractor.nextLivenessHMCCStabilization(widget.threadExtractingImage.getFormat(), widget.threadExtractingImage.getExtractImageData(), widget.threadExtractingImage.getWidth(), widget.threadExtractingImage.getHeight(), widget.threadExtractingImage.getExtractRotation(), stabilizationTime);
						e = System.currentTimeMillis() - e;
						// Face Ouf of Bounds
						widget.faceOutOfBounds = false;
						// With no face, the attempt result goes back to -1 and no widget face data
						// is updated.
						if (!extractionResult.getFaceAvailable()) {
							// Statistics: no face found
							widget.stat_attempt_stabilizing_result = -1;
							Log.v("FPhiWidget", "STABILIZING(NO_FACE)..." + "(" + e + "ms)");
						} else {
							widget.lastExtractionTime = e;
							widget.facePitch = extractionResult.getPitch();
							widget.faceYaw = extractionResult.getYaw();
							if (widget.threadExtractingImage != null) {

								widget.threadExtractingImage.setExtractionResult(extractionResult);
								widget.lastImage = widget.threadExtractingImage;
								Rect screen = new Rect(0, 0, widget.threadExtractingImage.getWidth(), widget.threadExtractingImage.getHeight());
								// The face is kept in two forms: rotated to the extraction
								// orientation in lastFace, and mapped to view coordinates in
								// lastFaceInScreen for drawing.
								widget.lastFace = widget.rotateRect(extractionResult.getFace(), screen, widget.threadExtractingImage.getExtractRotation());
								widget.lastFaceInScreen.set(widget.fromCameraToScreen(extractionResult.getFace(), screen, widget.threadExtractingImage.getExtractRotation()));
								Point pl = new Point(extractionResult.getLeftEye().x, extractionResult.getLeftEye().y);
								Point pr = new Point(extractionResult.getRightEye().x, extractionResult.getRightEye().y);
								// The drawer decides whether the face box and eye positions are
								// acceptable, and only then is the stabilization status used.
								widget.faceOutOfBounds =  ! widget.drawer.isValidExtractionResult(extractionResult.getFace(), pl, pr);
								if (! widget.faceOutOfBounds)
								{
									// Show warning (Begin counting time)
									widget.clockShowWarning = System.currentTimeMillis();
									// Eyes distance and face size
									if (widget.debug) {
										if (widget.lastImage.getExtractionResult() != null) {
											// Eye distance is the Euclidean length between the two
											// eyes, so dx=30 and dy=40 give 50.
											float dx = widget.lastImage.getExtractionResult().getRightEye().x - widget.lastImage.getExtractionResult().getLeftEye().x;
											float dy = widget.lastImage.getExtractionResult().getRightEye().y - widget.lastImage.getExtractionResult().getLeftEye().y;
											widget.eyesDistance = (int) Math.sqrt(dx * dx + dy * dy);
											Rect r = widget.lastImage.getExtractionResult().getFace();
											if (r != null) {
												widget.faceTam = r;
											}
											widget.lastLeftEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getLeftEye(), screen, widget.lastImage.getExtractRotation());
											widget.lastRightEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getRightEye(), screen, widget.lastImage.getExtractRotation());
										}
									}
									Log.v("FPhiWidget", "STABILIZING...(" + e + "ms)");
									// The previous status is kept so that the StabilizationError
									// event is sent only when the status changes.
									widget.prevFaceStabilizedStatus = widget.faceStabilizedStatus;
									widget.faceStabilizedStatus = extractionResult.getFaceStabilizedStatus();
									// Statuses 9 and 10 are reported swapped
									if (widget.faceStabilizedStatus == 9)
										widget.faceStabilizedStatus = 10;
									else if (widget.faceStabilizedStatus == 10)
										widget.faceStabilizedStatus = 9;
									// The worker may finish after the graph has left this state,
									// so the history and statistics are only updated while the
									// state still matches.
									if (widget.state.equals("UCLivenessMoveStabilizing")) {
										// The range check keeps the index inside the 50-entry
										// history array.
										if ((widget.faceStabilizedStatus >= 0) && (widget.faceStabilizedStatus < 50))
											widget.faceStabilizedStatusHistory[widget.faceStabilizedStatus]++;
										// Statistics: stabilizing success/fail
										widget.stat_attempt_stabilizing_result = widget.faceStabilizedStatus;
									}
									// 1 and 17 mean stabilized (17: with glasses)
									if ((widget.faceStabilizedStatus != 1) && (widget.faceStabilizedStatus != 17)) {
										// Sends the status and how many times it has been seen,
										// for example "StabilizationError//4,3"; a status outside
										// 0..49 is sent with a count of 0.
										widget.graph.sendMessage(new StringBuilder().append("StabilizationError//").append(widget.faceStabilizedStatus).append(",").append(((widget.faceStabilizedStatus >= 0) && (widget.faceStabilizedStatus < 50)) ? widget.faceStabilizedStatusHistory[widget.faceStabilizedStatus] : 0).toString());
										// Only a change of status, and only one of the listed
										// codes, raises a user-visible event; other codes reach
										// just the graph message.
										if (widget.prevFaceStabilizedStatus != widget.faceStabilizedStatus) {
											switch (widget.faceStabilizedStatus) {
												case 3:
												case 4:
												case 5:
												case 8:
												case 9:
												case 10:
												case 11:
												case 12:
												case 19:
													widget.sendEvent("StabilizationError", widget.printStabilizedStatus(widget.faceStabilizedStatus));
													break;
												default:
													break;
											}
										}
									} else {
										if (widget.getConfiguration().isLogImages()) {
											// The image is logged with time 0 when image logging
											// is enabled.
											widget.threadExtractingImage.setTime(0);
											widget.saveImageToResults(widget.results, widget.threadExtractingImage, 30);
										}
										// Setting this stops new extraction threads from being
										// started on later frames.
										widget.faceStabilized = true;
										if (widget.faceStabilizedStatus == 17)
											widget.faceStabilizedWithGlasses = true;
										// Reports success with the liveness mode ordinal, for
										// example "FaceStabilized//EM1,LM2" for ordinal 2.
										widget.graph.sendMessage(new StringBuilder().append("FaceStabilized//EM1,LM").append(widget.livenessMode.ordinal()).toString());
									}
								} else {
									// Statistics: face out of bounds ?
									widget.stat_attempt_stabilizing_result = -1;
									Log.v("FPhiWidget", "STABILIZING(OUT_OF_BOUNDS)..." + "(" + e + "ms)");
								}
							}
						}
					} catch (ExtractorException e1) {
						e1.printStackTrace();
					} catch (ImagingException e1) {
						e1.printStackTrace();
					}

					// Runs after either catch block as well, so the next frame can start a new
					// extraction.
					widget.livenessProcessing = false;
				}
			});
			th.start();
		}
	}

	public void onDraw(FPhiWidgetPreview widget, Canvas canvas)
	{

	}

}
