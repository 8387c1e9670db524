/*
 * For each matching launcher entry, the test builds the activity with the launcher's intent and
 * lets the intent services it started run until a quiet spell. It then walks the visible views for
 * their texts and renders the window to a PNG. An entry passes when its title is among those
 * texts, and the run fails when the filter matched no entry.
 */
package com.quaririo.masteranburungkacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts launcher entries as Android's launcher does: the activity that answers MAIN/LAUNCHER under the given
 * name (-Dlaunch=Audio284588; every entry when unset) is created, started and resumed, its screen is drawn to
 * target/launch/NAME.png and the texts it shows are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

	@Test
	public void everyLauncherEntryStartsAndShowsItsTitle() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		// Unset or empty means every entry.
		String wanted = System.getProperty("launch", "");
		int started = 0;
		for (ResolveInfo entry : entries) {
			String name = entry.activityInfo.name;
			// The name must end in a dot plus the wanted name, so launch=Audio284588 picks
			// x.Audio284588 but not x.MyAudio284588.
			if (!wanted.isEmpty() && !name.endsWith("." + wanted)) continue;
			Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, name)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// Services run before the texts are read, so content they load shows up.
			runStartedServices();
			List<String> texts = new ArrayList<>();
			collectTexts(activity.getWindow().getDecorView(), texts);
			System.out.println("== " + name + " shows: " + texts);
			draw(activity, new File("target/launch/" + name.substring(name.lastIndexOf('.') + 1) + ".png"));
			// The title must appear as visible text, for instance in the toolbar.
			assertTrue(name + " shows its title", texts.contains(activity.getTitle().toString()));
			started++;
		}
		assertFalse("no launcher entry named " + wanted, started == 0);
		if (wanted.isEmpty()) assertEquals(entries.size(), started);
	}

	/** Runs the intent services that the screen started, as Android would, until they have settled. */
	@SuppressWarnings("unchecked")
	private static void runStartedServices() throws Exception {
		// Ends once 10 polls in a row, about 100 ms apart, find nothing; each IntentService run
		// resets the count, while a started intent for another kind of service is taken off the
		// queue and not run.
		for (int quiet = 0; quiet < 10; ) {
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null && IntentService.class.isAssignableFrom(Class.forName(started.getComponent().getClassName()))) {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
				Robolectric.buildService(type, started).create().startCommand(0, 1);
				quiet = 0;
			} else if (started == null) {
				// Gives services that work off the main thread time to start more.
				Thread.sleep(100);
				quiet++;
			}
			ShadowLooper.idleMainLooper();
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		// Hidden subtrees are skipped, both INVISIBLE and GONE, as are empty texts.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
		}
	}

	private static void draw(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Measured and laid out at exactly 480 by 800 px, the bitmap's size, so the drawing fills
		// the bitmap exactly.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Creates target/launch when needed.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== drawn to " + file);
	}
}
