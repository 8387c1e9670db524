/*
 * Robolectric tests of the app's shell: the options menu opening About and Settings, the About
 * texts and up arrow, the setting that hides the analytics notice, and the two custom image views.
 * Menu picks are read as the intents Robolectric records rather than as opened screens, and the
 * next screen is built from that intent. Views are measured and laid out by hand where a test
 * needs rows or sizes, since nothing draws them.
 */
package com.quaririo.masteranburungkacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/** Picks an item of the screen's options menu as a user does and returns the screen it starts. */
	private static Intent pickMenuItem(Activity screen, int itemId) {
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		assertNotNull("menu holds the item", toolbar.getMenu().findItem(itemId));
		// performIdentifierAction returns true only when a handler took the item, so an item that
		// does nothing fails here.
		assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
		// getNextStartedActivity takes the intent off Robolectric's record of started screens, so
		// each pick is read once.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutOpensFromTheOptionsMenuAndTheUpArrowClosesIt() {
		Activity screen = Robolectric.buildActivity(Audio284588.class).setup().get();
		Intent intent = pickMenuItem(screen, R.id.about);
		assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

		Activity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
		String appName = about.getString(R.string.app_name);
		assertEquals("About " + appName, ((Toolbar) about.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals("Version 1.0", text(about, R.id.app_version));
		assertEquals("Developed by sample_dev", text(about, R.id.app_developer));
		assertEquals("Build version 5.1.2/460", text(about, R.id.build_version));
		assertEquals("Copyright © 2018", text(about, R.id.copyright));
		assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());

		// android.R.id.home is the toolbar's up arrow; the screen must finish itself rather than
		// start another.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	@Test
	public void settingsSwitchTurnsTheAnalyticsNoticeOffAndOn() {
		Activity screen = Robolectric.buildActivity(Audio284603.class).setup().get();
		Intent intent = pickMenuItem(screen, R.id.settings);
		assertEquals(AndromoPreferencesActivity.class.getName(), intent.getComponent().getClassName());

		AndromoPreferencesActivity settings = Robolectric.buildActivity(AndromoPreferencesActivity.class, intent)
				.setup().get();
		// Lets posted main-thread work finish before the fragment is looked up under the content
		// view.
		ShadowLooper.idleMainLooper();
		AndromoPreferencesFragment fragment = (AndromoPreferencesFragment) settings.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		// The preference list has no child rows until it is measured and laid out, so these fixed
		// 480x800 passes are what make getChildAt(0) non-null.
		RecyclerView list = fragment.getListView();
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View row = list.getChildAt(0);

		// Two clicks on the first row turn the setting off and back on; each check builds a new
		// About screen, which reads the setting as it stands after the click.
		row.performClick();
		assertNoticeVisibility(View.GONE);
		row.performClick();
		assertNoticeVisibility(View.VISIBLE);
	}

	private static void assertNoticeVisibility(int visibility) {
		Activity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		assertEquals(visibility, about.findViewById(R.id.analytics_notice).getVisibility());
	}

	/** A 100x50 image view measured in a width x height space inside a shown 400x300 parent with the given id. */
	private static View measureImage(String lock, String referenceView, String widthRatio, int width, int height) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.lockDimension, lock);
		if (referenceView != null) {
			attrs.addAttribute(R.attr.referenceView, referenceView).addAttribute(R.attr.widthRatio, widthRatio);
		}
		AttributeSet set = attrs.build();
		FrameLayout parent = new FrameLayout(activity);
		// The reference cases name this id, so this parent is the ancestor they find.
		parent.setId(R.id.about_andromo);
		AspectRatioImageView view = new AspectRatioImageView(activity, set);
		GradientDrawable image = new GradientDrawable();
		image.setSize(100, 50);
		view.setImageDrawable(image);
		parent.addView(view);
		// Attaching the parent to the window gives the view an ancestor chain up to the window's
		// root for the reference lookup to walk.
		activity.setContentView(parent, new ViewGroup.LayoutParams(400, 300));
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view;
	}

	private static void assertSize(int width, int height, View view) {
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewFollowsItsLockAndReferenceAncestor() {
		// The image is 2:1: locking width keeps 300 and gives height 150; locking height keeps 200
		// and gives width 400; with both, 150 fits under 200, but under 100 the height wins and
		// width becomes 200. With the reference, half of 400 is 200, so height is 100 and width
		// stays 300.
		assertSize(300, 150, measureImage("width", null, null, 300, 1000));
		assertSize(400, 200, measureImage("height", null, null, 50, 200));
		assertSize(300, 150, measureImage("width|height", null, null, 300, 200));
		assertSize(200, 100, measureImage("width|height", null, null, 300, 100));
		// half the reference ancestor's width caps the width the height comes from
		assertSize(300, 100, measureImage("width", "@id/about_andromo", "0.5", 300, 1000));
		// an id that no ancestor up to the window's root has caps nothing
		assertSize(300, 150, measureImage("width", "@id/copyright", "0.5", 300, 1000));
	}

	@Test
	public void tintableImageViewTintsWithItsColourListAndFollowsState() {
		Activity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		TintableImageView logo = about.findViewById(R.id.andromo_logo);
		// Checking the filter before, during and after pressing fails a tint that ignores the
		// view's state.
		assertEquals(new PorterDuffColorFilter(0xFF3F51B5, PorterDuff.Mode.SRC_IN), logo.getColorFilter());
		logo.setPressed(true);
		assertEquals(new PorterDuffColorFilter(0xFFFF4081, PorterDuff.Mode.SRC_IN), logo.getColorFilter());
		logo.setPressed(false);
		assertEquals(new PorterDuffColorFilter(0xFF3F51B5, PorterDuff.Mode.SRC_IN), logo.getColorFilter());
	}
}
