package cn.galdarix.main.activity.fitutils;

import static cn.galdarix.main.SignedUp.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.galdarix.libs.wheelwidget.WheelView;
import cn.galdarix.main.R;
import cn.galdarix.main.Screens;
import cn.galdarix.main.SignedUp;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.test.TestActivity;
import cn.galdarix.main.utils.DialogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Steps the plan tests share: a reviewed coach with a student, calls in the app's session, answers to the app's pickers. */
final class PlanSteps {
	/**
	 * Tasks handed to the app's AsyncTasks and not yet finished. It is static, so a task left
	 * running by one test still counts in the next.
	 */
	private static final AtomicInteger PENDING = new AtomicInteger();
	/**
	 * One thread runs the tasks in the order they were given, like AsyncTask's default serial
	 * order. The thread is a daemon so it never keeps the JVM alive after the tests.
	 */
	private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "plan-tasks");
		thread.setDaemon(true);
		return thread;
	});

	private PlanSteps() {
	}

	/** Registers a user, applies as a coach and has the application passed; the app's session is this coach's. */
	static void coach() throws Exception {
		// becomeCoach needs both the registration result and the same mobile.
		String mobile = SignedUp.newMobile();
		SignedUp.becomeCoach(SignedUp.register(mobile, "123456"), mobile);
	}

	/** Adds a student by phone to the current coach, as studentInfo.php describes them. */
	static Student student(String name) throws Exception {
		// The Student is filled from what studentInfo.php returns, not from the values sent, so
		// later text checks match how the server formats them.
		String sid = SignedUp.addStudent(SignedUp.newMobile());
		call("modifyStudentInfo.php", "sid", sid, "name", name, "gender", "1", "birth", "1990-01-01", "height", "175",
				"weight", "70");
		JSONObject o = call("studentInfo.php", "sid", sid);
		Student student = new Student();
		student.setSid(sid);
		student.setUid(o.getString("uid"));
		student.setName(o.getString("name"));
		student.setGender(o.getInt("gender"));
		student.setBirth(o.getString("birth"));
		student.setHeight(o.getString("height"));
		student.setWeight(o.getString("weight"));
		return student;
	}

	/** Runs the app's AsyncTasks one at a time, as AsyncTask.execute does, counting those not yet done. */
	static void countTasks() {
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// The count goes up before the task is queued, so settle cannot read zero between
			// handing over a task and its start.
			PENDING.incrementAndGet();
			SERIAL.execute(() -> {
				try {
					task.run();
				} finally {
					PENDING.decrementAndGet();
				}
			});
		});
	}

	/** Waits until the app's background requests are done and their results are shown. */
	static void settle() {
		int[] quiet = { 0 };
		// Needs two checks in a row with nothing pending. A result handled on one check can start
		// another request, which resets the streak. For example, readings 0, 1, 0, 0 finish on the
		// fourth check.
		Screens.await(() -> (quiet[0] = PENDING.get() == 0 ? quiet[0] + 1 : 0) >= 2);
	}

	/** The activity `from` started last, checked to be `cls`, built and shown. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// This takes the intent off the shadow's queue. If nothing was started it is null, and
		// getComponent fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its views and first
		// requests exist on return.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Answers the picker `from` opened for a result: fills it as a user does and hands its result back. */
	static void answer(Activity from, Class<? extends Activity> picker, Consumer<Activity> fill) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(picker.getName(), started.intent.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(picker, started.intent).setup().get();
		fill.accept(dialog);
		// The result is read after fill has run, so it is whatever the picker set on 确定.
		shadowOf(from).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// Runs the main-looper work from onActivityResult before the caller reads any views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into DialogUtils' edit box and taps 确定. */
	static void edit(Activity from, String text) {
		answer(from, DialogUtils.class, dialog -> {
			((EditText) dialog.findViewById(R.id.et_report)).setText(text);
			Screens.click(dialog, "确定");
		});
	}

	/** Turns DialogUtils' wheel to item `index` and taps 确定. */
	static void wheel(Activity from, int index) {
		answer(from, DialogUtils.class, dialog -> {
			((WheelView) dialog.findViewById(R.id.weight)).setCurrentItem(index);
			Screens.click(dialog, "确定");
		});
	}

	/** Takes the time TestActivity first offers. */
	static void time(Activity from) {
		answer(from, TestActivity.class, picker -> picker.findViewById(R.id.ok_btn).performClick());
	}

	/** A finger drag by dy pixels (down is positive) on the view. */
	static void drag(View view, float dy) {
		// Every event shares one down time, so they form a single gesture.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
