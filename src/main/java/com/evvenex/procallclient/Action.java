package com.evvenex.procallclient;

/** What the user can do with a contact or one of its details. */
public enum Action
{
	CALL,
	SMS,
	EMAIL,
	MAP,
	WEB,
	TEXT_CHAT,
	AUDIO_CHAT,
	VIDEO_CHAT
}
