package com.velderex.cloud.guest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.velderex.cloud.stubs.CloudServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The host's part in the tests: settings, starting activities, idling the main looper. */
public final class TestHost {

	private TestHost() {
	}

	public static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** The app's settings file, as GuestProperties reads it. */
	public static SharedPreferences options() {
		return app().getSharedPreferences("options", 0);
	}

	/** Points the register URL setting at the cloud stand-in and binds this device's serial. */
	public static void useCloud(CloudServer cloud) {
		options().edit().putString("registerURL", cloud.getRegisterUrl()).commit();
		cloud.bind(app().getSerialNo(), 7, "测试单位");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until cond holds; fails after ten seconds. */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The speech engine answers the app's last TextToSpeech as ready, as the system's engine does. */
	public static ShadowTextToSpeech initSpeech() {
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Starts the launcher and returns the intent it starts next. */
	public static Intent splash() {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the splash to go on", () -> shadowOf(splash).peekNextStartedActivity() != null);
		return shadowOf(splash).getNextStartedActivity();
	}

	/** Runs the app from its start to the main screen. */
	public static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class, splash()).setup().get();
	}

	/** Runs the app to its main screen, clicks a text of its title bar and sets up the activity that this starts. */
	public static <T extends Activity> T openFromMain(CloudServer cloud, int titleId, Class<T> type) {
		useCloud(cloud);
		MainActivity main = startMain();
		main.findViewById(titleId).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}
}
