/*
 * Fills the app's data directory with a copy of a previously saved folder before the app
 * initializes, then checks that the main screen's tabs show that content with no server to reach.
 * StartedAgain copies the folder and only then runs the normal app start. The test switches tabs
 * and polls each for an expected name or message. texts flattens the visible view tree into one
 * string, so every check is a substring match.
 */
package com.evvenex.apps.android.procallmobileng;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's next start, in a process of its own (BackgroundPersistenceTest runs it): its data folder holds what the
 * first start left (the folder named by system property "saved"), the server is gone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SecondStart.StartedAgain.class)
public class SecondStart
{
	public static class StartedAgain extends ProcallApp
	{
		@Override
		public void onCreate()
		{
			// If the property is missing, Path.of gets null and the start fails with a
			// NullPointerException.
			final Path saved = Path.of(System.getProperty("saved"));
			try (var files = Files.walk(saved))
			{
				// Files.walk visits a directory before its entries, so each directory exists
				// before files are copied into it; the saved root relativizes to an empty path and
				// resolves to the data directory itself.
				for (Path file : (Iterable<Path>) files::iterator)
				{
					final Path target = getDataDir().toPath().resolve(saved.relativize(file).toString());
					if (Files.isDirectory(file))
					{
						Files.createDirectories(target);
					}
					else
					{
						// REPLACE_EXISTING lets a saved file overwrite one the data directory
						// already holds instead of failing.
						Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			catch (IOException e)
			{
				// onCreate cannot throw a checked exception, so a failed copy aborts the start
				// unchecked.
				throw new UncheckedIOException(e);
			}
			// Runs after the copy so the app's own start finds the saved data in place.
			super.onCreate();
		}
	}

	/** The favourites, the chat and the journal show before the app has logged in. */
	@Test
	public void showsSavedDataBeforeLogin() throws Exception
	{
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppUnderTest.waitFor(() -> texts(main.getWindow().getDecorView()).contains("Bob Brenner"));
		final BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
		tabs.setSelectedItemId(R.id.chats_tab);
		AppUnderTest.waitFor(() -> texts(main.getWindow().getDecorView()).contains("See you at five"));
		tabs.setSelectedItemId(R.id.journal_tab);
		AppUnderTest.waitFor(() -> texts(main.getWindow().getDecorView()).contains("Bob Brenner"));
		// No server runs, so the connector must be disconnected even though saved data is shown.
		assertFalse(ProcallApp.getInstance().getConnector().isConnected());
	}

	/**
	 * Appends the text of each visible TextView in the subtree, each followed by a newline, depth
	 * first; a view that is not VISIBLE adds nothing, and neither do its children.
	 */
	static String texts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return "";
		}
		final StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}
}
