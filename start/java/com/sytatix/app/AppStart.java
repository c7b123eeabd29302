/*
 * Runs each of the app's launcher activities in turn inside Robolectric, started from a plain main
 * rather than as a suite test. For each launcher the manifest resolves, it builds a
 * ScreenTestSupport.Phone that can bind AudioService and sets the activity up. It then prints the
 * intents phone.deliver() reports as handed and advances the main looper three seconds. Finally it
 * prints the screen text, saves a PNG of the decor view, and tears down the activity and the
 * phone. One MediaHostStandIn over src/main/assets answers the remote hosts through the proxy
 * properties for the whole run.
 */
package com.sytatix.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sytatix.stubs.MediaHostStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app the way Android does, with Robolectric as the phone (see the README): each
 * launcher activity the manifest names is launched, AudioService is created and bound, started
 * intents go to their services (the playlist managers' workers run; the stand-in media server
 * answers the remote hosts as the HTTP proxy), and the screen is printed and
 * saved as target/start-&lt;Activity&gt;.png after
 * three seconds of the phone's time. Run through main(), not as a test of the suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class AppStart
{
	/** args: class path entries the sandbox needs beside Maven's (androidx.test.monitor's classes). */
	public static void main(String[] args)
	{
		// The entries are appended before JUnit starts, so the Robolectric sandbox that runClasses
		// creates sees them on java.class.path.
		for (String entry : args)
			System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + entry);
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		// Exits with 0 only when the test passed, so a calling script can check the result.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolution uses the manifest Robolectric loaded, and the package restriction keeps only
		// this app's launchers.
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		if (launchers.isEmpty())
			throw new IllegalStateException("the manifest names no launcher activity");
		// the remote hosts the playlists name are answered by the stand-in, reached as the HTTP proxy
		MediaHostStandIn standIn = new MediaHostStandIn(new File("src/main/assets"), 0, 8000, 32);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.getPort()));
		for (ResolveInfo launcher : launchers)
		{
			ScreenTestSupport.Phone phone = new ScreenTestSupport.Phone();
			phone.bindable(AudioService.class);
			String name = launcher.activityInfo.name;
			Intent intent = new Intent(main).setComponent(new ComponentName(launcher.activityInfo.packageName, name));
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(name);
			// setup() runs create, start, postCreate, resume and visible, so the decor view has
			// been laid out before it is measured and drawn.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
			Activity activity = controller.get();
			for (Intent handed : phone.deliver())
				System.out.println("handed to " + handed.getComponent().getShortClassName() + ": " + handed.getAction());
			// a few seconds of the phone's time pass, so that what plays shows its progress
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
			System.out.println("== " + name);
			System.out.print(ScreenTestSupport.screenText(activity));
			View decor = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, which follows from the configured
			// qualifiers; NATIVE graphics mode makes draw produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			// The target folder must already exist, since FileOutputStream does not create
			// directories.
			File png = new File("target", "start-" + screen.getSimpleName() + ".png");
			try (OutputStream out = new FileOutputStream(png))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png);
			// Each activity and its phone are shut down before the next launcher is built.
			controller.pause().stop().destroy();
			phone.shutDown();
		}
		standIn.stop();
	}
}
