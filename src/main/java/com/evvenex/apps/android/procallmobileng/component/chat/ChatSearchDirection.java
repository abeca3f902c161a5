package com.evvenex.apps.android.procallmobileng.component.chat;

/** The way through the chat search's hits: UP to older messages, DOWN to newer ones. */
public enum ChatSearchDirection
{
	UP, DOWN
}
