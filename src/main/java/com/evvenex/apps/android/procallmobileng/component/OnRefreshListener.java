package com.evvenex.apps.android.procallmobileng.component;

/** A screen that can reload what it shows. */
public interface OnRefreshListener
{
	void onRefresh();
}
