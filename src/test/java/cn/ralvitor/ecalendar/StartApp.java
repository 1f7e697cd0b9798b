package cn.ralvitor.ecalendar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.PrivacyDialog;
import cn.weather.cool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the app as its launcher does: ECalendar (the splash) is set up, the first-run privacy
 * dialog is accepted, and the screen it opens (MainActivity) is set up. The visible text of that
 * screen is printed and a picture of it is written to target/start.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	/** Runs the splash until it leaves; returns the intent of the screen it opened. */
	static Intent runSplash() throws Exception {
		ActivityController<ECalendar> splash = Robolectric.buildActivity(ECalendar.class).setup();
		ShadowLooper.idleMainLooper();
		PrivacyDialog privacy = (PrivacyDialog) splash.get().getSupportFragmentManager()
				.findFragmentByTag(PrivacyDialog.class.getName());
		if (privacy != null && privacy.getView() != null) {
			privacy.getView().findViewById(R.id.tv_ok).performClick();
		}
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		// the splash's leave timer is queued from a worker thread, maybe after the idle above
		waitFor(() -> Shadows.shadowOf(splash.get()).peekNextStartedActivity() != null);
		return Shadows.shadowOf(splash.get()).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds; the month data loads on a worker thread. */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	static void printText(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.append(text.toString().trim()).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printText(group.getChildAt(i), out);
			}
		}
	}

	static File screenshot(View root, String name) throws Exception {
		int w = root.getWidth() > 0 ? root.getWidth() : 720;
		int h = root.getHeight() > 0 ? root.getHeight() : 1280;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		File file = new File("target", name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void start() throws Exception {
		Intent next = runSplash();
		assertNotNull("the splash opened no screen", next);
		System.out.println("ECalendar opened " + next.getComponent().getClassName());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitFor(() -> ((TextView) main.findViewById(R.id.titile_gre_ym)).getText().length() > 0);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		View root = main.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		printText(root, text);
		System.out.println("---- visible text of " + main.getClass().getSimpleName() + " ----");
		System.out.print(text);
		System.out.println("---- screenshot: " + screenshot(root, "start.png").getAbsolutePath());
	}
}
