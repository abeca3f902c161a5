package com.evvenex.apps.android.procallmobileng.component.line;

import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;

import java.io.Serializable;

import javax.annotation.Nullable;

/** What a numpad's keys do; it travels to NumpadActivity in the intent, so it is Serializable. */
public interface OnNumpadButtonClickListener extends Serializable
{
	/** A call button: the number typed. */
	int CALL_BUTTON = 0;
	/** A key sent at once (numpad flag 1): the key. */
	int KEY_BUTTON = 1;

	void onButtonClicked(int which, @Nullable String value, AbstractFragment fragment);
}
