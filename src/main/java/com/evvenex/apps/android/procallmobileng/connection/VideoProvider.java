package com.evvenex.apps.android.procallmobileng.connection;

import android.net.Uri;
import android.telecom.Connection;
import android.telecom.VideoProfile;
import android.view.Surface;

import javax.annotation.Nullable;

/**
 * The video part of a CallConnection for Telecom: holds the surfaces the in-call screen offers
 * until the session ends. Changes of the video state are not supported by the AV
 * calls and are refused.
 */
public class VideoProvider extends Connection.VideoProvider
{
	@Nullable
	private Surface previewSurface;
	@Nullable
	private Surface displaySurface;

	/** The call ended: the camera and the surfaces are let go. */
	public void destroySession()
	{
		previewSurface = null;
		displaySurface = null;
	}

	@Override
	public void onSetCamera(String cameraId)
	{
	}

	@Override
	public void onSetPreviewSurface(Surface surface)
	{
		previewSurface = surface;
	}

	@Override
	public void onSetDisplaySurface(Surface surface)
	{
		displaySurface = surface;
	}

	@Override
	public void onSendSessionModifyRequest(VideoProfile fromProfile, VideoProfile toProfile)
	{
		receiveSessionModifyResponse(SESSION_MODIFY_REQUEST_FAIL, fromProfile, fromProfile);
	}

	@Override
	public void onSendSessionModifyResponse(VideoProfile responseProfile)
	{
	}

	@Override
	public void onSetDeviceOrientation(int rotation)
	{
	}

	@Override
	public void onSetZoom(float value)
	{
	}

	@Override
	public void onRequestCameraCapabilities()
	{
	}

	@Override
	public void onRequestConnectionDataUsage()
	{
	}

	@Override
	public void onSetPauseImage(Uri uri)
	{
	}
}
