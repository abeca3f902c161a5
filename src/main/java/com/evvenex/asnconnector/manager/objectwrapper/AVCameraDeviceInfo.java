package com.evvenex.asnconnector.manager.objectwrapper;

/** Camera details of the audio/video calls. */
public class AVCameraDeviceInfo
{
	public enum CAM_FACING
	{
		front,
		back
	}
}
