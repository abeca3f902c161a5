// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): a view that shows the last video
// frame it got until cleared (the stand-in draws nothing).
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink
{
	private volatile VideoFrame frame;
	private boolean initialized;
	private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
	private boolean hardwareScaler;

	public SurfaceViewRenderer(Context context)
	{
		super(context);
	}

	public SurfaceViewRenderer(Context context, AttributeSet attributes)
	{
		super(context, attributes);
	}

	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents)
	{
		initialized = true;
	}

	public void setScalingType(RendererCommon.ScalingType scalingType)
	{
		this.scalingType = scalingType;
	}

	public void setEnableHardwareScaler(boolean enabled)
	{
		hardwareScaler = enabled;
	}

	public void clearImage()
	{
		frame = null;
	}

	public void release()
	{
		initialized = false;
		frame = null;
	}

	@Override
	public void onFrame(VideoFrame frame)
	{
		if (initialized)
		{
			this.frame = frame;
		}
	}
}
