package com.evvenex.asnconnector.manager.objectwrapper;

/** Told when a call outside the app (e.g. the phone's) becomes active. */
public interface AVCallMediaInterfaceExternalCallStateListener
{
	void onExternalCallStarted();
}
