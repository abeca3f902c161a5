/*
 * Runs the real app once as a JUnit test and records what it shows, driven by system properties
 * with built-in defaults. A UcServer is started, the activity is built, the login screen is
 * written, the login form is filled and submitted, and the main screen is written after a wait.
 * The server is stopped even when a step fails. waitFor and write both run on the test thread and
 * drive the main looper themselves.
 */
package com.evvenex.apps.android.procallmobileng;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.component.MainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ucserver.UcServer;

/**
 * The app's host (not a test of the test run): starts the server replacement on a loopback port,
 * runs ProcallApp and MainActivity under Robolectric, logs in through the login screen and writes
 * what the main screen shows to <app.output>.txt and .png. See README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ProcallApp.class, qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost
{
	@Test
	public void run() throws Exception
	{
		// Each setting can be overridden with -Dapp.user, -Dapp.password, -Dapp.output, -Dapp.port
		// and -Dapp.data.
		final String user = System.getProperty("app.user", "alice");
		final String password = System.getProperty("app.password", "alice-pw");
		final Path output = Path.of(System.getProperty("app.output", "target/app-host/main-screen"));
		// The URL entered below takes its port from server.getPort(), so it matches whatever
		// app.port leads to.
		final UcServer server = UcServer.start(Integer.getInteger("app.port", 0), Path.of(System.getProperty("app.data", UcServer.DEFAULT_DATA.toString())));
		try
		{
			final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The parent folder of the output path must exist before write runs; by default that
			// is target/app-host.
			Files.createDirectories(output.toAbsolutePath().getParent());
			// The login screen is recorded first under a "-login" suffix, by default
			// main-screen-login.txt and .png.
			write(activity, Path.of(output + "-login"));
			((EditText) activity.findViewById(R.id.editTextUsername)).setText(user);
			((EditText) activity.findViewById(R.id.passwordTextInputEditText)).setText(password);
			((EditText) activity.findViewById(R.id.serverIpInputField)).setText("http://127.0.0.1:" + server.getPort());
			// Clicking the button runs the app's own login code against the loopback server.
			activity.findViewById(R.id.loginBtn).performClick();
			// waitFor returns on timeout without failing, so the next write may record the login
			// screen; the first line of the .txt shows which screen it was.
			waitFor(activity::isDisplayingMainFragment, 15000);
			// The condition never holds, so this runs the looper for a further 3 s to let the main
			// screen load its data.
			waitFor(() -> false, 3000);
			write(activity, output);
		}
		finally
		{
			server.stop();
		}
	}

	/** The screen's texts to <file>.txt (first line: which screen), its picture to <file>.png. */
	private static void write(MainActivity activity, Path file) throws Exception
	{
		final View screen = activity.getWindow().getDecorView();
		// The first line is chosen from isDisplayingMainFragment at the time of writing.
		final StringBuilder texts = new StringBuilder(activity.isDisplayingMainFragment() ? "main screen\n" : "login screen\n");
		collectTexts(screen, texts);
		Files.write(Path.of(file + ".txt"), texts.toString().getBytes(StandardCharsets.UTF_8));
		// The bitmap is sized from the laid-out decor view; 360x640 dp at xhdpi, which is 2 px per
		// dp, gives 720x1280 px.
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream png = new FileOutputStream(file + ".png"))
		{
			// PNG is lossless, and Android ignores the quality value for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("App host wrote " + file.toAbsolutePath() + ".txt and .png");
	}

	private static void collectTexts(View view, StringBuilder texts)
	{
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// Depth-first in child order; empty texts are left out, and an EditText counts as a
		// TextView.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException
	{
		// The condition is checked before each round; each round runs the main looper's pending
		// work and sleeps 50 ms.
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
