/*
 * Runs face extraction: on entry it either hands over to stabilization mode or sets up a streaming
 * extractor and a worker thread. onNewFrame passes camera frames to the worker through the single
 * slot threadExtractingImage, which the worker empties after each frame, so frames arriving while
 * it is busy are dropped. The worker writes face position, distance warnings, eye level and
 * accepted images into the shared widget. onNewFrame also enforces a 20000 timeout and ends
 * extraction when extractionDuration is zero or exceeded.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.ExtractionOptions;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.SampleDiagnostic;
import com.zaldedor.sdk.imaging.ImagingException;

public class WidgetStateUCExtracting implements IWidgetState {

	public void onEnterState(final FPhiWidgetPreview widget, String prevState) {
		widget.setBrightness(1);
		
		// Wall-clock base that onNewFrame subtracts from the camera time to stamp each frame.
		widget.clockExtraction = System.currentTimeMillis();
		// Reference point for the 20000 timeout checked in onNewFrame.
		widget.clockExtractionGlobal = widget.actualTime;
		widget.clockShowWarning = widget.clockExtraction;

		// Per-attempt flags are reset; faceOutOfBounds starts true until the worker accepts a
		// face.
		widget.graphicalScoreMax = 0;
		widget.faceOutOfBounds = true;
		widget.isEmulator = false;   
		widget.firstDetectionPerformed = false;
		// When stabilization is required but not reached, the graph switches to stabilization mode
		// and no worker is created.
		if ( widget.stabilizationMode == true && widget.faceStabilized == false ) {
			widget.graph.sendMessage("SetStabilizationMode");
			return;
		}
		else {
			try {
				// With a zero or negative duration no extractor is set up and the thread is never
				// started; onNewFrame then ends extraction on the first frame.
				if ( widget.extractionDuration > 0 ) {
					widget.generateExtractor();
					ExtractionOptions extractionOptions = widget.initializeExtractionOptions(
							widget.livenessMode, widget.userTags, widget.getConfiguration().isTemplateRawOptimized(),
							widget.mPreviewSize);
					// Any running stream is stopped first, so re-entering the state always begins
					// a fresh stream.
					widget.extractor.stopStreamExtraction();
					widget.extractor.initStreamExtractionSmart(extractionOptions);
				}
			} catch (ExtractorException e) {
				e.printStackTrace();
				widget.results.clear();
				widget.graph.sendMessage("Timeout");
				return;
			}	
		}
		// Lanzar nuevo thread para extracción
		widget.results.clear();
		// Slot and flags are reset before the thread exists, so its first loop pass finds an empty
		// slot and waits.
		widget.extractionTimePartial = 0;
		widget.threadExtractingMustFinish = false;
		widget.threadExtractingImage = null;
		widget.threadExtracting = new Thread(new Runnable() {
			public void run() {
	        	// Polls every 1 ms while the slot is empty; the loop ends only when
	        	// threadExtractingMustFinish is raised by onNewFrame or an end state.
	        	while ( widget.threadExtractingMustFinish == false ) {
	        		if ( widget.threadExtractingImage != null ) {
	        			try {
					        // TODO: control de esto a cambiar (no partir en 2 imágenes, encolar...)
	        			  	long timeStart = System.nanoTime();
							ExtractionResult extractionResult = widget.extractor.extractNextSmart(	
									widget.threadExtractingImage.getFormat(),
									widget.threadExtractingImage.getExtractImageData(),
									widget.threadExtractingImage.getWidth(),
									widget.threadExtractingImage.getHeight(),
									widget.threadExtractingImage.getExtractRotation());
				        	// Rate measured over windows longer than 500: 8 extractions over 800
				        	// give 8 / 0.8 = 10; the counter then restarts at 1.
				        	widget.fpseCount++;
				        	if ( widget.actualTime - widget.fpseTime > 500 ) {
				        		widget.fpse = widget.fpseCount / ((widget.actualTime - widget.fpseTime) / 1000.0f);
				        		widget.fpseCount = 1;
				        		widget.fpseTime = widget.actualTime;
				        	}
							SampleDiagnostic extractionSampleDiagnostic = extractionResult.getSampleDiagnostic();
							// Once a NotRated diagnostic sets isEmulator, every later frame takes
							// the else branch until the state is entered again.
							if ( widget.isEmulator == false && extractionSampleDiagnostic != SampleDiagnostic.NotRated ) {
				        		
								// Distance diagnostics set exactly one of faceTooClose and
								// faceTooFar and always mark the face out of bounds.
								if ( extractionSampleDiagnostic == SampleDiagnostic.FaceTooClose ) {
									widget.faceTooFar = false;
									widget.faceTooClose = true;
									widget.faceOutOfBounds = true;
					        	}
					        	else if ( extractionSampleDiagnostic == SampleDiagnostic.FaceTooFar ) {
									widget.faceTooFar = true;
									widget.faceTooClose = false;
									widget.faceOutOfBounds = true;
					        	}
								else if ( extractionSampleDiagnostic == SampleDiagnostic.Ok && extractionResult.getValidPatterns() > 0 ) {
									// Measured only for accepted-diagnostic frames, converting
									// nanoseconds to milliseconds.
									widget.lastExtractionTime = (System.nanoTime() - timeStart) / (1000000);
									Point leftEye = new Point( extractionResult.getLeftEye().x, extractionResult.getLeftEye().y);
									Point rightEye = new Point( extractionResult.getRightEye().x, extractionResult.getRightEye().y);
									// The drawer decides whether the face and eyes fall in the
									// accepted area; only then are the result and image kept.
									widget.faceOutOfBounds = 
											widget.drawer.isValidExtractionResult(
													extractionResult.getFace(), leftEye, rightEye) == false;
									if ( widget.faceOutOfBounds == false ) {
										widget.facePitch = extractionResult.getPitch();
										widget.faceYaw = extractionResult.getYaw();
										widget.faceTooFar = false;
										widget.faceTooClose = false;
										widget.clockShowWarning = System.currentTimeMillis();
										widget.firstDetectionPerformed = true;
										if ( widget.threadExtractingImage != null ) {
											// The face rectangle is kept both rotated by the
											// extraction rotation (lastFace) and mapped to screen
											// coordinates (lastFaceInScreen).
											Rect extractedImageRect = new Rect(0, 0, widget.threadExtractingImage.getWidth(), widget.threadExtractingImage.getHeight());
											widget.lastFace = widget.rotateRect(extractionResult.getFace(), extractedImageRect, widget.threadExtractingImage.getExtractRotation());
											widget.lastFaceInScreen.set(widget.fromCameraToScreen(extractionResult.getFace(), extractedImageRect, widget.threadExtractingImage.getExtractRotation()));
											widget.threadExtractingImage.setExtractionResult(extractionResult);
											widget.lastImage = widget.threadExtractingImage;
											// Accepted frames, with their result attached, go into
											// results, which the end states sort to pick the best
											// image.
											widget.saveImageToResults(widget.results, widget.threadExtractingImage, 5);
											// Get eyes level Y coordinate 
											Rect eyesLevelRect = widget.fromCameraToScreen(new Rect(extractionResult.getLeftEye().x, extractionResult.getLeftEye().y, extractionResult.getLeftEye().x + 2, extractionResult.getLeftEye().y + 2), extractedImageRect, widget.threadExtractingImage.getExtractRotation());
											// The eye level is the top of a 2x2 box at the left
											// eye, mapped to screen coordinates.
											widget.eyesYLevel = eyesLevelRect.top;
											if ( widget.debug == true && widget.lastImage.getExtractionResult() != null ) {
												widget.lastLeftEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getLeftEye(), extractedImageRect, widget.lastImage.getExtractRotation());
												widget.lastRightEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getRightEye(), extractedImageRect, widget.lastImage.getExtractRotation());
											}
										}
										else {
											return;
										}
					        		}
								}	
								else {
									// Ok without valid patterns, or any other diagnostic, counts
									// as no usable face.
									widget.faceOutOfBounds = true;
								}
							}
							else {
								widget.isEmulator = true;
								widget.faceOutOfBounds = true;
							}
		
		                } catch (ExtractorException e) {
		                    // Failures are only logged; the slot is still cleared below so the
		                    // next frame can be taken.
		                    e.printStackTrace();
	        			} catch (ImagingException e) {
		                    e.printStackTrace();
	        			}
	        			// Emptying the slot is what lets onNewFrame hand in the next frame.
	        			widget.threadExtractingImage = null;
	        		}
	        		else {
	        			try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	        		}
	        	}
	    		try {
	    			// The stream is stopped from the worker after its loop ends.
	    			widget.extractor.stopStreamExtraction();
				} catch (ExtractorException e) {
					e.printStackTrace();
				}
			}
		});
		// The StateChange event and the worker start only in the positive-duration case.
		if ( widget.extractionDuration > 0 ) {
			widget.sendEvent("StateChange", prevState);
			widget.threadExtracting.start();
		}
	}

	@Override
	public void onNewFrame(final FPhiWidgetPreview widget, byte[] data, Camera camera) {
		// The timeout is checked first, so frames past it never reach extraction.
		if ( widget.actualTimeCamera - widget.clockExtractionGlobal > 20000 ) {
			widget.graph.sendMessage("Timeout");
			return;
		}
		// Recording starts on the first frame that finds a non-empty video filename configured.
		if ( widget.recording == false ) {
			String 
			videoFilename = widget.getConfiguration().getVideoFilename();
			if ( videoFilename != null && videoFilename.equals("") == false ) {
				widget.startRecording();
			}
		}

		long actualTime = widget.actualTimeCamera;
		// Frame timestamp is camera time minus clockExtraction: a camera time of 10300 against a
		// clockExtraction of 10000 gives 300.
		long clockExtractionPartial = widget.clockExtraction;

		// Raising the finish flag stops the worker while AuthenticationFinished moves the graph
		// on.
		if ( widget.extractionDuration == 0.0f || widget.extractionTimePartial > widget.extractionDuration ) {
			widget.threadExtractingMustFinish = true;
			widget.graph.sendMessage("AuthenticationFinished");
		}
		else 
		{
			// A frame is handed over only when the slot is empty; otherwise it is skipped.
			if ( widget.threadExtractingImage == null ) {
				widget.threadExtractingImage = new ExtractParams(
						widget.getContext(),
						data, 
						actualTime - clockExtractionPartial, widget.rotationCamera, widget.mPreviewSize.width, widget.mPreviewSize.height);
			}
		}
	}

	// One-at-a-time hash over a sample of the luminance bytes
	private int imageHash(byte[] imageArray, int hashPresition) {   
    	int hash = 0;    
    	int channelnums = imageArray.length << 2;
		int npixel_precision = hashPresition;
		int channelNums6 = channelnums / 6;
        int start = channelNums6 / npixel_precision >> 1;
        int step = channelNums6 / npixel_precision;

    	for (int i=start; i < channelNums6; i+=step) { 
           hash += imageArray[i] + 128;
           hash += (hash << 10);
           hash ^= (hash >>> 6);
        }
        hash += (hash << 3);
        hash ^= (hash >>> 11);
        hash += (hash << 15);
    	return(hash);
    }
    
	// Normalized histogram of the luminance bytes
	private float[] imageHistogram(byte[] imageArray)
	{
        int channelnums = (imageArray.length << 2) / 6;
		int histogramEntries = 256;
		float[] channelHistogramDataRed = new float[histogramEntries];

		for ( int i = 0 ; i < histogramEntries ; i++ ) {
			channelHistogramDataRed[i] = 0;
		}

		for ( int i=0 ; i < channelnums ; i++) {
			channelHistogramDataRed[imageArray[i] + 128]++;
		}
		// Normalize histogram
		for ( int i=0 ; i<histogramEntries ; i++) {
			channelHistogramDataRed[i] /= (float) channelnums;
		}
		return(channelHistogramDataRed);
	}

	@Override
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
	}
    
}
