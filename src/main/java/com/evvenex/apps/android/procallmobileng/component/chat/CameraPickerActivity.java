/*
 * A full-screen CameraX activity that lets the user take one photo or record one video and returns
 * the saved file path to the activity that started it. The camera provider is fetched once in
 * onCreate, and bindCameraUseCases rebinds Preview with either ImageCapture or VideoCapture
 * whenever the facing or the capture kind changes. A tap in image mode calls takePicture; a tap in
 * video mode or a long press calls startRecording, and finishRecording stops it after a short
 * minimum delay. Both capture paths end in processDataAndFinish, which may re-encode a photo off
 * the main thread and then calls setResult and finish. The UI listeners, the capture callbacks and
 * onStop share isUiElementsActivated and isRecordingActivated to decide whether a touch is
 * accepted or should stop a running recording.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.VideoCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.utils.DocumentUtils;
import com.evvenex.apps.android.procallmobileng.utils.Images;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asnconnector.util.MimeTypeUtils;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UI and camera fields are filled in onCreate, and the capture callbacks read them later from
 * other threads, so onCreate must run initCameraController before initUiElements.
 */
public class CameraPickerActivity extends AbstractActivity {
	@Nonnull
	private final static Logger LOG = LoggerFactory.getLogger(CameraPickerActivity.class);

	private final static String PHOTO_EXTENSION = ".jpg";
	private final static String VIDEO_EXTENSION = ".mp4";
	/**
	 * Passed to VideoCapture.Builder.setMaxResolution as a 720 by 1280 upper bound when a video
	 * use case is bound.
	 */
	private static final Size MEDIA_RECORDER_MAX_SIZE = new Size(720, 1280);
	/**
	 * 1024 * 1024 * 2 = 2,097,152, passed to setBitRate, which takes bits per second.
	 */
	private static final int MEDIA_RECORDER_BITRATE = 1024 * 1024 * 2;

	@SuppressWarnings("SameParameterValue")
	private static final int MEDIA_RECORDER_FPS = 30;

	/**
	 * These values go straight into CameraSelector.Builder.requireLensFacing, so they must equal
	 * the CameraX lens-facing constants (front 0, back 1).
	 */
	private final static int FACING_BACK = 1;
	private final static int FACING_FRONT = 0;

	/**
	 * Equal to the picker indices of the "Camera" and "Video" items set in initUiElements, because
	 * getScreenMode returns the picker's selected index unchanged.
	 */
	private final static int MODE_IMAGE = 0;
	private final static int MODE_VIDEO = 1;

	/**
	 * Passed straight to ImageCapture.setFlashMode and compared with ImageCapture.FLASH_MODE_* in
	 * setFlashImage, so they must match those constants.
	 */
	private final static int FLASH_AUTO = 0;
	private final static int FLASH_ON = 1;
	private final static int FLASH_OFF = 2;

	// Counter
	boolean isUiElementsActivated = false;
	/**
	 * Set true only by startRecording and cleared first thing in finishRecording, which makes
	 * later finishRecording calls return early.
	 */
	boolean isRecordingActivated = false;
	/**
	 * Runs the recording counter. startRecording posts a Runnable that reposts itself every 100 ms
	 * until finishRecording removes all callbacks from this handler.
	 */
	private Handler customHandler = new Handler();
	/**
	 * Reset when a recording starts; the counter text and calculateDelayInMs both measure from it.
	 */
	private long startTime = SystemClock.uptimeMillis();

	// UI
	private PreviewView cameraViewPreview;
	private TextView textViewCounter;
	private RelativeLayout relativeLayoutForGestures;
	private RelativeLayout relativeLayoutForSelfieIllumination;
	private ImageView imageViewChangeCamera;
	private ImageView imageViewFlashOnOff;
	private ImageView imageViewCapture;
	private TextPickerRecyclerView pickerCameraVideo;
	private TextView textViewVideoRecordingHint;

	// Camera
	private int lensFacing = FACING_BACK;
	/**
	 * Single-thread executor on which CameraX delivers the image-saved and video-saved callbacks,
	 * so those callbacks run off the main thread.
	 */
	private ExecutorService cameraExecuter = null;
	private ProcessCameraProvider cameraProvider = null;
	private Preview preview = null;
	/**
	 * Holds the back-camera flash mode. Each rebind creates a new ImageCapture with
	 * FLASH_MODE_AUTO, so switching camera or switching to video resets the flash. It is null
	 * while only video is bound.
	 */
	private ImageCapture imageCapture = null;
	/**
	 * Non-null only while a video use case is bound; startRecording binds it on demand.
	 */
	private VideoCapture videoCapture = null;
	private Camera camera = null;

	static void start(final AbstractActivity activity, final int requestCode) {
		activity.startActivityForResult(new Intent(activity, CameraPickerActivity.class), requestCode);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera_picker_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The camera must be bound before initUiElements, because setFlashImage there reads the
		// flash mode from imageCapture.
		initCameraController();
		initUiElements();
	}

	@Override
	protected void onDestroy() {
		deinitCameraController();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Releases any orientation lock left over from a recording and clears FLAG_NOT_TOUCHABLE.
		lockScreenOrientation(false);

		activateUiElements();
		// Rebinds the photo use case if imageCapture is null, for example after the video use case
		// replaced it.
		startPreview();
	}

	@Override
	protected void onStop() {
		deactivateUiElements();
		// Stops a running recording when the activity leaves the screen; it does nothing if no
		// recording is running.
		finishRecording();
		super.onStop();
	}

	@Override
	protected void onRestoreInstanceState(@Nonnull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if(pickerCameraVideo != null && savedInstanceState.containsKey("SELECTED_CAMERA_MODE")) {
			setScreenMode(savedInstanceState.getInt("SELECTED_CAMERA_MODE", getScreenMode()));
		}

		if(imageViewFlashOnOff != null) {
			// The camera is toggled before the flash is restored, because toggleCamera rebinds,
			// which resets the flash to auto and turns off the selfie illumination. Restoring in
			// the other order would lose both settings.
			if(savedInstanceState.containsKey("SELECTED_FACING_MODE") && savedInstanceState.getInt("SELECTED_FACING_MODE", FACING_BACK) != getFacing()) {
				toggleCamera();
			}

			if(savedInstanceState.containsKey("SELECTED_FLASH_MODE")) {
				setFlash(savedInstanceState.getInt("SELECTED_FLASH_MODE", FLASH_AUTO));
				setFlashImage();
			}

			if(savedInstanceState.containsKey("SELECTED_ILLUMINATION")) {
				setIllumination(savedInstanceState.getBoolean("SELECTED_ILLUMINATION", false));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(@Nonnull Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pickerCameraVideo != null) {
			outState.putInt("SELECTED_CAMERA_MODE", getScreenMode());
		}
		// The flash is saved as it is read from imageCapture, so it is FLASH_AUTO whenever only
		// video is bound.
		outState.putInt("SELECTED_FACING_MODE", getFacing());
		outState.putInt("SELECTED_FLASH_MODE", getFlash());
		outState.putBoolean("SELECTED_ILLUMINATION", getIllumination());
	}

	@Override
	protected Fragment createFragment() {
		return null;
	}

	@Override
	protected void putExtraArgs(final Bundle args) {
	}

	@Override
	protected boolean willManageCustomLayoutContent() {
		return true;
	}

	private void initCameraController() {
		cameraExecuter = Executors.newSingleThreadExecutor();

		// The provider future is waited on for up to 10 seconds on the calling thread, which is
		// the main thread when called from onCreate. On timeout or any other error, cameraProvider
		// stays null and every later bind returns false.
		final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
		try {
			this.cameraProvider = cameraProviderFuture.get(10l, TimeUnit.SECONDS);

			// Falls back to whichever camera exists when the preferred one is missing. For
			// example, a device with only a front camera switches lensFacing from 1 to 0. If
			// neither camera exists, the exception is caught below and only logged.
			if((lensFacing == FACING_BACK && !hasBackCamera()) || (lensFacing == FACING_FRONT && !hasFrontCamera())) {
				if(hasBackCamera()) {
					lensFacing = FACING_BACK;
				} else if(hasFrontCamera()) {
					lensFacing = FACING_FRONT;
				} else {
					throw new RuntimeException("Back and front camera are unavailable");
				}
			}

			bindCameraUseCases();
		} catch(Exception e) {
			LOG.debug("CameraPickerActivity.initCameraController error occured", e);
		}
	}

	private void deinitCameraController() {
		// Requires initCameraController to have run, since cameraExecuter is only assigned there.
		cameraExecuter.shutdown();
	}

	/**
	 * Binds the Preview and ImageCapture ui use cases.
	 */
	@SuppressWarnings("UnusedReturnValue")
	private boolean bindCameraUseCases() {
		return bindCameraUseCases(true, false);
	}

	/**
	 * Binds all or at least some available camera ui use cases. Preview ui use case is always included
	 *
	 * @param includeImageCapture Include ImageCapture ui use case
	 * @param includeVideoCapture Include VideoCapture ui use case
	 */
	private boolean bindCameraUseCases(final boolean includeImageCapture, final boolean includeVideoCapture) {
		if(cameraProvider == null) {
			return false;
		}

		// Preview, ImageCapture and VideoCapture all receive the same screen aspect ratio and
		// rotation, so photos and videos are framed like the preview.
		final int aspectRatio = UIHelper.getScreenAspectRatio(this);
		final int rotation = UIHelper.getScreenRotation(this);
		LOG.debug("CameraPickerActivity Preview aspect ratio: " + aspectRatio + " rotation:"+rotation);

		// Get selected camera facing
		final CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();

		// Create ui use cases
		this.preview = new Preview.Builder()
			.setTargetAspectRatio(aspectRatio)
			.setTargetRotation(rotation)
			.build();
		this.imageCapture = !includeImageCapture ? null : (new ImageCapture.Builder()
			.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
			.setFlashMode(ImageCapture.FLASH_MODE_AUTO)
			.setTargetAspectRatio(aspectRatio)
			.setTargetRotation(rotation)
			.build());
		this.videoCapture = !includeVideoCapture ? null : (new VideoCapture.Builder()
			.setBitRate(MEDIA_RECORDER_BITRATE)
			.setVideoFrameRate(MEDIA_RECORDER_FPS)
			.setMaxResolution(MEDIA_RECORDER_MAX_SIZE)
			.setTargetAspectRatio(aspectRatio)
			.setTargetRotation(rotation)
			.build());

		// Every use case is unbound before rebinding, so only the combination bound below stays
		// active. For example, binding video drops the photo use case and its flash setting.
		cameraProvider.unbindAll();
		try {
			if(this.imageCapture != null && this.videoCapture != null) {
				// Preview is bound in every branch. The branch depends only on which capture use
				// cases were built above.
				this.camera = cameraProvider.bindToLifecycle(this, cameraSelector, this.preview, this.imageCapture, this.videoCapture);
			} else if(this.imageCapture != null) {
				this.camera = cameraProvider.bindToLifecycle(this, cameraSelector, this.preview, this.imageCapture);
			} else if(this.videoCapture != null) {
				this.camera = cameraProvider.bindToLifecycle(this, cameraSelector, this.preview, this.videoCapture);
			} else {
				this.camera = cameraProvider.bindToLifecycle(this, cameraSelector, this.preview);
			}

			// The surface is attached after binding, so the preview shows the camera that was just
			// bound.
			cameraViewPreview = findViewById(R.id.cameraViewPreview);
			this.preview.setSurfaceProvider(cameraViewPreview.getSurfaceProvider());
		} catch(Exception e) {
			// If binding fails with video included, the method falls back to preview plus photo.
			// startRecording then finds videoCapture null and returns without recording.
			if(includeVideoCapture) {
				// Try again without video recording support
				return bindCameraUseCases(true, false);
			}

			LOG.debug("CameraPickerActivity.bindCameraUseCases error occured", e);
			return false;
		}

		return true;
	}

	/**
	 * Check if current mobile device has a back camera
	 *
	 * @return {@code true} if mobile device has a back camera
	 */
	private boolean hasBackCamera() {
		try {
			// A missing provider counts as no camera, and any exception from hasCamera is logged
			// and also treated as false.
			return cameraProvider != null ? cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) : false;
		} catch(Exception e) {
			LOG.debug("CameraPickerActivity.hasBackCamera error occured", e);
			return false;
		}
	}

	/**
	 * Check if current mobile device has a front camera
	 *
	 * @return {@code true} if mobile device has a front camera
	 */
	private boolean hasFrontCamera() {
		try {
			return cameraProvider != null ? cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) : false;
		} catch(Exception e) {
			LOG.debug("CameraPickerActivity.hasFrontCamera error occured", e);
			return false;
		}
	}

	private void initUiElements() {
		cameraViewPreview = findViewById(R.id.cameraViewPreview);

		textViewCounter = findViewById(R.id.textViewCounter);
		imageViewCapture = findViewById(R.id.imageViewCapture);
		imageViewFlashOnOff = findViewById(R.id.imageViewFlashOnOff);
		imageViewChangeCamera = findViewById(R.id.imageViewChangeCamera);
		textViewVideoRecordingHint = findViewById(R.id.textViewVideoRecordingHint);
		pickerCameraVideo = findViewById(R.id.pickerCameraVideo);
		relativeLayoutForGestures = findViewById(R.id.relativeLayoutForGestures);
		relativeLayoutForSelfieIllumination = findViewById(R.id.relativeLayoutForSelfieIllumination);

		// Init UI elements
		setFlashImage();
		setCaptureButtonImage();
		setHintTextVisibility();
		textViewCounter.setVisibility(View.GONE);
		// Index 0 is selected, so the screen starts in MODE_IMAGE.
		pickerCameraVideo.setItemList(Arrays.asList("Camera", "Video"), 0);

		// Set click listeners
		imageViewChangeCamera.setOnClickListener(view -> {
			if(!isUiElementsActivated) {
				return;
			}
			toggleCamera();
		});
		imageViewFlashOnOff.setOnClickListener(view -> {
			if(!isUiElementsActivated) {
				return;
			}
			toggleFlash();
		});
		imageViewCapture.setOnClickListener(view -> {
			// While a recording runs, the UI is deactivated, so a plain tap on the capture button
			// lands here and stops the recording instead of starting anything.
			if (!isUiElementsActivated) {
				finishRecording();
				return;
			}

			final int screenMode = getScreenMode();
			if(screenMode == MODE_IMAGE) {
				takePicture();
			} else {
				startRecording();
			}
		});
		// A long press records video in either mode. The touch listener installed here stops the
		// recording when the finger lifts. It returns false so normal click handling still gets
		// the event, and it stays attached after the recording ends.
		imageViewCapture.setOnLongClickListener(view -> {
			if (!isUiElementsActivated) {
				return false;
			}
			startRecording();

			imageViewCapture.setOnTouchListener((view1, motionEvent) -> {
				if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
					finishRecording();
				}
				return false;
			});

			return true;
		});
		pickerCameraVideo.setOnSelectionChangeListener(index -> {
			if(!isUiElementsActivated) {
				return;
			}
			setCaptureButtonImage();
			setHintTextVisibility();
		});
		// A right swipe selects photo mode and a left swipe selects video mode. The swipe handling
		// is inherited unchanged from OnSwipeTouchListener.
		relativeLayoutForGestures.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				return super.onTouch(v, event);
			}

			public void onSwipeRight() {
				setScreenMode(MODE_IMAGE);
			}

			public void onSwipeLeft() {
				setScreenMode(MODE_VIDEO);
			}
		});

		activateUiElements();
	}

	/**
	 * This sets the unnumbered isUiElementsActivated field above the counter fields.
	 * initUiElements and onStart set it true; takePicture, startRecording and onStop clear it; the
	 * capture error paths set it true again.
	 */
	void activateUiElements() {
		isUiElementsActivated = true;
	}

	void deactivateUiElements() {
		isUiElementsActivated = false;
	}

	/**
	 * Return whether the picker is currently set to mode (0: Camera, 1: Video)
	 *
	 * @return Current picker mode (0: Camera, 1: Video)
	 */
	private int getScreenMode() {
		return pickerCameraVideo.getSelectedIndex();
	}

	/**
	 * Sets the picker to given mode (0: Camera, 1: Video)
	 *
	 * @param screenMode Screen mode to be set (0: Camera, 1: Video)
	 */
	private void setScreenMode(final int screenMode) {
		pickerCameraVideo.setSelectedIndex(screenMode);
	}

	/**
	 * Toggles between front and back camera
	 */
	private void toggleCamera() {
		// Any facing other than front counts as back here, so the toggle always lands on one of
		// the two valid values.
		if(getFacing() == FACING_FRONT) {
			setFacing(FACING_BACK);
		} else {
			setFacing(FACING_FRONT);
		}

		// Spins the icon half a turn, alternating between 0 and 180 degrees on each toggle.
		imageViewChangeCamera.animate().setDuration(300).rotation(imageViewChangeCamera.getRotation() == 0 ? 180 : 0).start();

		// The selfie illumination is always turned off on a switch, and the flash icon is
		// refreshed to match the auto flash that the rebind in setFacing installed.
		setIllumination(false);
		setFlashImage();
	}

	/**
	 * Returns whether facing is FACING_FRONT or FACING_BACK
	 *
	 * @return Facing (0: FACING_FRONT, 1: FACING_BACK)
	 */
	private int getFacing() {
		return this.lensFacing;
	}

	/**
	 * Sets facing to front or back
	 *
	 * @param facing Facing to be set (0: FACING_FRONT, 1: FACING_BACK)
	 */
	private void setFacing(final int facing) {
		UniversalAssert.check(facing == FACING_FRONT || facing == FACING_BACK);

		lensFacing = facing;
		// Rebinding recreates Preview and ImageCapture for the new lens. If the bind fails,
		// lensFacing still holds the new value.
		bindCameraUseCases();
	}

	/**
	 * Toggles between flash and selfie flash light
	 */
	private void toggleFlash() {
		// The front camera has no flash, so the same button toggles the full-brightness
		// illumination overlay instead.
		if(getFacing() == FACING_FRONT) {
			setIllumination(!getIllumination());
		} else {
			// The back-camera flash cycles auto, on, off and back to auto; any unexpected mode
			// also goes to auto.
			switch(getFlash()) {
				case FLASH_AUTO: {
					setFlash(FLASH_ON);
					break;
				}
				case FLASH_ON: {
					setFlash(FLASH_OFF);
					break;
				}
				default: {
					setFlash(FLASH_AUTO);
					break;
				}
			}
		}

		setFlashImage();
	}

	/**
	 * Get current flash mode
	 * {@link ImageCapture#FLASH_MODE_AUTO} 0, {@link ImageCapture#FLASH_MODE_ON} 1,
	 * {@link ImageCapture#FLASH_MODE_OFF} 2
	 */
	private int getFlash() {
		// With no photo use case bound, the method reports auto, matching the default a later
		// rebind will install.
		return imageCapture != null ? imageCapture.getFlashMode() : FLASH_AUTO;
	}

	/**
	 * Set flash to auto, on or off
	 *
	 * @param flashMode Supported flash modes auto, on or  off
	 *                  {@link ImageCapture#FLASH_MODE_AUTO} 0, {@link ImageCapture#FLASH_MODE_ON} 1,
	 *                  {@link ImageCapture#FLASH_MODE_OFF} 2
	 */
	private void setFlash(final int flashMode) {
		UniversalAssert.check(flashMode == FLASH_AUTO || flashMode == FLASH_ON || flashMode == FLASH_OFF);

		if(imageCapture != null) {
			// Without a bound ImageCapture the requested mode is dropped, so it is not applied on
			// a later rebind either.
			imageCapture.setFlashMode(flashMode);
		}
	}

	/**
	 * Changes the flash onOff image according to selected facing and flash mode
	 */
	private void setFlashImage() {
		final int facing = getFacing();
		if(facing == FACING_FRONT) {
			// For the front camera the icon shows illumination on or off; flash_auto is used only
			// for the back camera.
			imageViewFlashOnOff.setImageResource(getIllumination() ? R.drawable.camera_picker_flash_on : R.drawable.camera_picker_flash_off);
		} else {
			switch(getFlash()) {
				case ImageCapture.FLASH_MODE_AUTO: {
					imageViewFlashOnOff.setImageResource(R.drawable.camera_picker_flash_auto);
					break;
				}
				case ImageCapture.FLASH_MODE_ON: {
					imageViewFlashOnOff.setImageResource(R.drawable.camera_picker_flash_on);
					break;
				}
				default: {
					imageViewFlashOnOff.setImageResource(R.drawable.camera_picker_flash_off);
					break;
				}
			}
		}
	}

	/**
	 * Gets current illumination mode
	 *
	 * @return {@code true} if illumination mode is active, otherwise {@code false}
	 */
	private boolean getIllumination() {
		// Illumination has no separate field; the overlay's visibility is its only state, and it
		// reads as off before the layout is inflated.
		return relativeLayoutForSelfieIllumination != null ? relativeLayoutForSelfieIllumination.getVisibility() == View.VISIBLE : false;
	}

	/**
	 * Sets current illumination mode
	 *
	 * @param isEnabled If {@code true} illumination mode is activated, otherwise it is deactivated
	 */
	private void setIllumination(final boolean isEnabled) {
		if(relativeLayoutForSelfieIllumination == null) {
			return;
		}

		relativeLayoutForSelfieIllumination.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// A value of 1 requests full window brightness; BRIGHTNESS_OVERRIDE_NONE goes back to the
		// user's system brightness.
		layout.screenBrightness = isEnabled ? 1 : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(layout);

		setFlashImage();
	}

	/**
	 * Change the capture button image according to currently selected picker item
	 */
	private void setCaptureButtonImage() {
		// While recording, the stop icon takes precedence over the mode icon.
		if(isRecordingActivated) {
			imageViewCapture.setImageResource(R.drawable.camera_picker_capture_video_stop);
		} else {
			imageViewCapture.setImageResource(getScreenMode() == MODE_IMAGE ? R.drawable.camera_picker_capture_camera : R.drawable.camera_picker_capture_video_start);
		}
	}

	private void setHintTextVisibility() {
		// The hint is shown only in photo mode and is hidden while recording.
		textViewVideoRecordingHint.setVisibility(getScreenMode() == MODE_IMAGE ? View.VISIBLE : View.GONE);
	}

	/**
	 * Starting camera preview
	 */
	private void startPreview() {
		if(imageCapture == null) {
			bindCameraUseCases(true, false);
		}
	}

	/**
	 * Takes a picture and returns it to calling activity
	 */
	private void takePicture() {
		// Returns without action while only video is bound; the photo use case is bound again by
		// startPreview in onStart.
		if(imageCapture == null) {
			return;
		}

		deactivateUiElements();

		final File photoFile = createFile(PHOTO_EXTENSION);
		ImageCapture.Metadata metadata = new ImageCapture.Metadata();
		// Front-camera photos are flagged as horizontally reversed, so the saved image is mirrored
		// like the preview.
		metadata.setReversedHorizontal(getFacing() == FACING_FRONT ? true : false);
		
		final ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).setMetadata(metadata).build();
		imageCapture.takePicture(outputOptions, cameraExecuter, new ImageCapture.OnImageSavedCallback() {
			@Override
			public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
				// The saved URI may be null for file output, so the method falls back to the file
				// it created. With no path, the activity neither finishes nor reactivates the UI.
				final Uri imageUri = outputFileResults.getSavedUri() != null ? outputFileResults.getSavedUri() : Uri.fromFile(photoFile);
				if(imageUri.getPath() != null) {
					processDataAndFinish(imageUri.getPath());
				}
			}

			@Override
			public void onError(@NonNull ImageCaptureException exception) {
				LOG.debug("CameraPickerActivity onError: " + exception.getLocalizedMessage());
				// The callback runs on cameraExecuter, so the UI flag is restored on the UI
				// thread.
				UIThread.run(() -> activateUiElements());
			}
		});
	}

	private void startRecording() {
		if(videoCapture == null) {
			// Switching to video drops the photo use case, and a second null check catches a bind
			// that fell back to photo only.
			bindCameraUseCases(false, true);
		}
		if(videoCapture == null) {
			return;
		}

		deactivateUiElements();

		textViewCounter.setVisibility(View.VISIBLE);
		textViewVideoRecordingHint.setVisibility(View.GONE);
		imageViewChangeCamera.setVisibility(View.GONE);
		imageViewFlashOnOff.setVisibility(View.GONE);
		pickerCameraVideo.setVisibility(View.GONE);
		// The capture button grows to 1.4 times its size while recording; finishRecording scales
		// it back to 1.
		imageViewCapture.animate().setDuration(100).scaleX(1.4f).scaleY(1.4f).start();

		startTime = SystemClock.uptimeMillis();
		customHandler.post(new Runnable() {
			public void run() {
				// Builds the MM:SS counter. For example, 75,300 ms gives seconds = 75 and minutes
				// = 1, shown as "01:15". Minutes are not wrapped at 60.
				final long millis = SystemClock.uptimeMillis() - startTime;
				final int seconds = (int) (millis / 1000);
				final int minutes = seconds / 60;

				textViewCounter.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds % 60));
				customHandler.postDelayed(this, 100);
			}
		});

		final File videoFile = createFile(VIDEO_EXTENSION);
		final VideoCapture.OutputFileOptions outputOptions = new VideoCapture.OutputFileOptions.Builder(videoFile).build();

		isRecordingActivated = true;
		setCaptureButtonImage();

		// The orientation is locked to the current landscape or portrait sensor orientation for
		// the whole recording; both video callbacks unlock it.
		lockScreenOrientation(true);

		videoCapture.startRecording(outputOptions, cameraExecuter, new VideoCapture.OnVideoSavedCallback() {
			@Override
			public void onVideoSaved(@NonNull VideoCapture.OutputFileResults outputFileResults) {
				// This runs on cameraExecuter after stopRecording finalises the file;
				// lockScreenOrientation posts its work to the UI thread.
				lockScreenOrientation(false);
				final Uri videoUri = outputFileResults.getSavedUri() != null ? outputFileResults.getSavedUri() : Uri.fromFile(videoFile);

				if(videoUri.getPath() != null) {
					processDataAndFinish(videoUri.getPath());
				}
			}

			@Override
			public void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause) {
				LOG.debug("CameraPickerActivity onError: " + message);
				lockScreenOrientation(false);
				UIThread.run(() -> {
					// finishRecording restores the recording controls only if isRecordingActivated
					// is still true.
					finishRecording();
					activateUiElements();
				});
			}
		});
	}

	private void finishRecording() {
		if(videoCapture == null) {
			return;
		}

		if (!isRecordingActivated) {
			return;
		}

		// The flag is cleared at once, so a second stop request made during the delay below
		// returns early and stopRecording runs once.
		isRecordingActivated = false;

		UIThread.runDelayed(() -> {
			// Restore ui elements
			customHandler.removeCallbacksAndMessages(null);
			imageViewCapture.animate().setDuration(100).scaleX(1).scaleY(1).start();
			imageViewChangeCamera.setVisibility(View.VISIBLE);
			imageViewFlashOnOff.setVisibility(View.VISIBLE);
			pickerCameraVideo.setVisibility(View.VISIBLE);
			textViewCounter.setVisibility(View.GONE);
			setFlashImage();
			setHintTextVisibility();
			setCaptureButtonImage();

			try {
				// Stopping triggers onVideoSaved or onError in startRecording. An exception here
				// is only logged.
				videoCapture.stopRecording();
			} catch(Exception e) {
				LOG.error("Media recording already stopped", e);
			}
		}, calculateDelayInMs());
	}

	private long calculateDelayInMs() {
		// Keeps a recording running for at least about one second. For example, a stop after 300
		// ms waits 600 + 100 = 700 ms, and a stop after 2,000 ms waits only the 100 ms buffer.
		long elapsedTime = SystemClock.uptimeMillis() - startTime;
		long waitForTime = 900;
		long timeRest = waitForTime > elapsedTime ? waitForTime - elapsedTime : 0;
		long bufferTime = 100;

		return timeRest + bufferTime;
	}

	private void lockScreenOrientation(boolean isLocked) {
		UIThread.runImmediately(() -> {
			if (isLocked) {
				// The lock keeps the current orientation class but still allows its 180-degree
				// variant through the SENSOR_ variants.
				final int currentOrientation = getResources().getConfiguration().orientation;
				if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			} else {
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
			}
		});
	}

	private void processDataAndFinish(@Nonnull final String filePath) {
		// Runs on a background thread because decoding, rotating and re-encoding a photo can be
		// slow; the result is set back on the UI thread.
		AsyncTask.execute(() -> {
			if(MimeTypeUtils.getMimeTypeForFileName(filePath).startsWith("image")) {
				// Rotate in memory and save
				Bitmap bitmap = Images.createBitmapFromFile(filePath, 1920);

				if(bitmap != null) {
					if(getFacing() == FACING_FRONT) {
						final boolean isPictureInPortrait = (bitmap.getHeight() > bitmap.getWidth());
						final boolean isScreenInPortrait = (UIHelper.getScreenHeight(this) > UIHelper.getScreenWidth(this));

						// Front camera picture in landscape while screen is in portrait
						if(isScreenInPortrait && !isPictureInPortrait) {
							bitmap = Images.rotateViaMatrix(bitmap, 270);
						}
					}
				}

				if(bitmap == null) {
					LOG.error("cannot access image file");
					// Report the failure to the caller
					UIThread.run(() -> {
						this.setResult(Activity.RESULT_CANCELED);
						this.finish();
					});
					return;
				}

				// Save processed file
				try {
					// The photo is overwritten in place as JPEG at quality 80, so the caller
					// receives the processed file under the same path.
					FileOutputStream out = new FileOutputStream(filePath);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.flush();
					} finally {
						out.close();
					}
				} catch(Exception e) {
					LOG.error("Image mirroring failed", e);
					// Retry again later
					UIThread.runDelayed(() -> processDataAndFinish(filePath), 100);
					return;
				}
			}

			UIThread.run(() -> {
				// Broadcast new file location
				DocumentUtils.broadcastFileChange(filePath);
				final Intent res = new Intent();
				res.setData(Uri.parse("file://" + filePath));
				this.setResult(Activity.RESULT_OK, res);
				this.finish();
			});
		});
	}

	/**
	 * Creates a file in the app storage directory
	 *
	 * @param extension Filetype for the created file
	 * @return Created file with given extention in the app storage directory
	 */
	private File createFile(final String extension) {
		// Names the file after the current time down to milliseconds with Locale.US, so the digits
		// are always ASCII. Two calls in the same millisecond with the same extension produce the
		// same file.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
		final String dateString = dateFormat.format(System.currentTimeMillis());
		return new File(ProcallApp.getStoragePath(), dateString + extension);
	}
}
