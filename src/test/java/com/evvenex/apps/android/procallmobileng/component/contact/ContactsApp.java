package com.evvenex.apps.android.procallmobileng.component.contact;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.apps.android.procallmobileng.component.MainActivityLoginTest;
import com.evvenex.asnconnector.ServerReplacement;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

/** The app from its start, logged in as alice through the login screen to the server replacement. */
public final class ContactsApp
{
	final ServerReplacement uc;
	final MainActivity main;

	ContactsApp() throws Exception
	{
		uc = new ServerReplacement();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivityLoginTest.logIn(main, "alice", "alice-pw", uc.server);
		waitFor("the main screen", main::isDisplayingMainFragment);
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50))
		{
			assertTrue(what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The shown text view with this id and text, or null. */
	static TextView find(View view, int id, String text)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return null;
		}
		if (view.getId() == id && view instanceof TextView && ((TextView) view).getText().toString().equals(text))
		{
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			TextView found = find(((ViewGroup) view).getChildAt(i), id, text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** The first shown view of the type, or null. */
	public static <T extends View> T first(View view, Class<T> type)
	{
		if (view.getVisibility() != View.VISIBLE || type.isInstance(view))
		{
			return view.getVisibility() == View.VISIBLE ? type.cast(view) : null;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			T found = first(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** The list row showing the text in a view with this id (the row's parent is the list), or null. */
	public static View row(Activity activity, int id, String text)
	{
		// lays the screen out as a frame would, also for a window that isn't in front
		View screen = activity.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
		screen.layout(screen.getLeft(), screen.getTop(), screen.getRight(), screen.getBottom());
		View row = find(screen, id, text);
		while (row != null && !(row.getParent() instanceof RecyclerView))
		{
			row = (View) row.getParent();
		}
		return row;
	}

	/** Starts the activity the given one started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(type.getSimpleName() + " started", intent != null && intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
