// Stand-in for CameraX's former androidx.camera.core.VideoCapture, which CameraX 1.5 no longer has. It keeps its
// settings but records nothing: it has no use case configuration, so binding it to a camera fails and the camera
// screen goes on with photos only, as it does when video is unavailable; a recording started anyway reports an error.
package androidx.camera.core;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;

import java.io.File;
import java.util.concurrent.Executor;

@SuppressLint("RestrictedApi")
public final class VideoCapture extends UseCase
{
	public static final int ERROR_RECORDER_UNINITIALIZED = 5;

	private final Builder settings;

	private VideoCapture(Builder settings)
	{
		super(null);
		this.settings = settings;
	}

	@Nullable
	@Override
	public UseCaseConfig<?> getDefaultConfig(boolean applyDefaultConfig, @NonNull UseCaseConfigFactory factory)
	{
		return null;
	}

	@NonNull
	@Override
	public UseCaseConfig.Builder<?, ?, ?> getUseCaseConfigBuilder(@NonNull Config config)
	{
		// CameraX's class returns a configuration builder here; this one throws instead.
		throw new UnsupportedOperationException("No video recorder in this build");
	}

	public void startRecording(@NonNull OutputFileOptions options, @NonNull Executor executor, @NonNull OnVideoSavedCallback callback)
	{
		executor.execute(() -> callback.onError(ERROR_RECORDER_UNINITIALIZED, "No video recorder for " + settings.maxResolution + " to " + options.file, null));
	}

	/**
	 * Does nothing, while CameraX's stops an active recording and then reports it saved; since no
	 * recording starts here, no callback follows.
	 */
	public void stopRecording()
	{
	}

	public interface OnVideoSavedCallback
	{
		void onVideoSaved(@NonNull OutputFileResults outputFileResults);

		void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause);
	}

	public static final class OutputFileResults
	{
		@Nullable
		private final Uri savedUri;

		OutputFileResults(@Nullable Uri savedUri)
		{
			this.savedUri = savedUri;
		}

		@Nullable
		public Uri getSavedUri()
		{
			return savedUri;
		}
	}

	public static final class OutputFileOptions
	{
		private final File file;

		OutputFileOptions(File file)
		{
			this.file = file;
		}

		public static final class Builder
		{
			private final File file;

			public Builder(@NonNull File file)
			{
				this.file = file;
			}

			@NonNull
			public OutputFileOptions build()
			{
				return new OutputFileOptions(file);
			}
		}
	}

	public static final class Builder
	{
		int bitRate;
		int frameRate;
		Size maxResolution;
		int aspectRatio;
		int rotation;

		@NonNull
		public Builder setBitRate(int bitRate)
		{
			this.bitRate = bitRate;
			return this;
		}

		@NonNull
		public Builder setVideoFrameRate(int frameRate)
		{
			this.frameRate = frameRate;
			return this;
		}

		@NonNull
		public Builder setMaxResolution(@NonNull Size maxResolution)
		{
			this.maxResolution = maxResolution;
			return this;
		}

		@NonNull
		public Builder setTargetAspectRatio(int aspectRatio)
		{
			this.aspectRatio = aspectRatio;
			return this;
		}

		@NonNull
		public Builder setTargetRotation(int rotation)
		{
			this.rotation = rotation;
			return this;
		}

		@NonNull
		public VideoCapture build()
		{
			return new VideoCapture(this);
		}
	}
}
