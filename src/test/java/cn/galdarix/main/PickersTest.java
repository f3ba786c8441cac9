/*
 * Opens the app's generic pickers the way their callers open them: DialogUtils in number, birth
 * and choice modes, and TestActivity for a day and hour. ok() clicks the confirm button and
 * returns whatever result intent the picker set. The wheel tests rely on item indexes counting up
 * from the given minimum.
 */
package cn.galdarix.main;

import static cn.galdarix.main.Coaching.pick;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.galdarix.libs.wheelwidget.WheelView;
import cn.galdarix.main.activity.fitutils.CoachApprove;
import cn.galdarix.main.test.TestActivity;
import cn.galdarix.main.utils.DialogUtils;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The generic pickers: utils.DialogUtils and test.TestActivity, opened the way their callers open them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickersTest {

	private static Intent ok(Activity dialog) {
		// Reads back the intent the activity set as its result once the confirm button was
		// clicked.
		Screens.click(dialog, "确定");
		return shadowOf(dialog).getResultIntent();
	}

	private static DialogUtils dialog(Intent intent) {
		// setClass points the intent at DialogUtils while keeping the extras the caller put on it.
		return Robolectric.buildActivity(DialogUtils.class, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(),
				DialogUtils.class)).setup().get();
	}

	@Test
	public void dialogPickersShowUnitPreselectAndReturnValues() throws Exception {
		DialogUtils minutes = dialog(new Intent().putExtra("type", "num").putExtra("min", 10).putExtra("max", 30)
				.putExtra("title", "数量时间").putExtra("unit", "分"));
		assertEquals("分", ((TextView) minutes.findViewById(R.id.tv_unit)).getText().toString());
		((WheelView) minutes.findViewById(R.id.weight)).setCurrentItem(5);
		// The wheel counts from min, so item 5 with min 10 gives 10 + 5 = 15.
		assertEquals("15", ok(minutes).getStringExtra("num"));

		CoachApprove form = Robolectric.buildActivity(CoachApprove.class).setup().get();
		// The first pick moves the skill wheel to item 5. Reopening the same row must show item 5
		// already selected, and the row's label must read Constant.SKILL[5].
		pick(form, form.findViewById(R.id.ll_skill2), d -> ((WheelView) d.findViewById(R.id.weight)).setCurrentItem(5));
		pick(form, form.findViewById(R.id.ll_skill2), d -> assertEquals(5, ((WheelView) d.findViewById(R.id.weight)).getCurrentItem()));
		assertEquals(Constant.SKILL[5], ((TextView) form.findViewById(R.id.skill2)).getText().toString());

		DialogUtils birth = dialog(new Intent().putExtra("type", "birth").putExtra("birth", "1990-03-07"));
		// Confirming without moving the wheels returns the given birth date unchanged.
		assertEquals("1990-03-07", ok(birth).getStringExtra("birth"));

		DialogUtils aim = dialog(new Intent().putExtra("type", "choice").putExtra("title", "运动目标"));
		// Two goals are clicked in order. The result joins each chosen label, each followed by two
		// spaces.
		aim.findViewById(R.id.delweight).performClick();
		aim.findViewById(R.id.moulding).performClick();
		assertEquals("减脂  塑形  ", ok(aim).getStringExtra("choice"));
	}

	@Test
	public void timePickerReturnsDayAndHour() {
		Calendar now = Calendar.getInstance();
		Activity time = Robolectric.buildActivity(TestActivity.class).setup().get();
		// The expected value is today's date with month and day padded to two digits, plus the
		// current hour with minutes fixed at 00. For example, month index 2 becomes "03".
		assertEquals(String.format("%d-%02d-%02d %d:00", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY)), ok(time).getStringExtra("time"));
	}
}
