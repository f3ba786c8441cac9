package cn.galdarix.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: what a screen shows, a click or tap on a shown word, the activity it starts, a picture of the screen,
 * waiting for a result.
 */
public final class Screens {
	private Screens() {
	}

	public static void texts(View view, List<String> out) {
		// Views that are not VISIBLE are skipped together with all their children. Texts are
		// collected depth-first in layout order.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
		}
	}

	public static View find(View view, String text) {
		// The text must match exactly. Unlike texts, this does not check visibility, so a hidden
		// view can match. The first match depth-first wins.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	public static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) throw new AssertionError("no view shows " + text);
		while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
		view.performClick();
		// Runs the work the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts activity shows, in order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		texts(activity.getWindow().getDecorView(), out);
		return out;
	}

	/** Clicks the view that shows text, or the nearest parent with a click listener: what a finger on that text does. */
	public static void tap(Activity activity, String text) {
		tap(activity.getWindow().getDecorView(), text);
	}

	public static void tap(View root, String text) {
		View view = find(root, text);
		if (view == null) throw new AssertionError("no view shows " + text);
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the clickable view that shows exactly text (click could reach a title that shows the same word first). */
	public static void press(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches substrings regardless of case, so an exact check follows.
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : views) {
			if (view.isClickable() && text.contentEquals(((TextView) view).getText())) {
				view.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no button shows " + text);
	}

	/** The class name of the activity that activity started next, or null if none; does not wait. */
	public static String started(Activity activity) {
		// Each call takes the intent off Robolectric's queue, so a second call gives the next one
		// or null.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** The next activity that activity starts, waiting for background work. */
	public static Intent awaitStarted(Activity activity) {
		Intent[] next = new Intent[1];
		// A one-slot array, because the lambda cannot assign a local variable.
		await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Presses button, then waits for the activity it starts. */
	public static Intent awaitStarted(Activity activity, String button) {
		press(activity, button);
		return awaitStarted(activity);
	}

	/** Idles the main looper until the condition holds; fails after 10 s. */
	public static void await(java.util.function.BooleanSupplier condition) {
		// Wall-clock deadline. Each round idles the main looper and then sleeps 20 ms so
		// background threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within 10 s");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void png(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

}
