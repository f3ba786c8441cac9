/*
 * Tests the coach's student list screen against the stub server. Each test signs up a new coach
 * through Coaching, adds students with student(), opens StudentListActivity, and compares what the
 * screen shows with what the server's list endpoints return. Helpers find a row by its visible
 * text and climb to the ExpandableListView child holding it, so tap and longPress act on the view
 * the list positions. Long presses open either a popup of student actions or a confirm dialog,
 * which are read through the latest PopupWindow and AlertDialog shadows.
 */
package cn.galdarix.main;

import static cn.galdarix.main.Coaching.next;
import static cn.galdarix.main.Coaching.pick;
import static cn.galdarix.main.Coaching.toastIs;
import static cn.galdarix.main.Coaching.type;
import static cn.galdarix.main.SignedUp.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import cn.galdarix.libs.wheelwidget.WheelView;
import cn.galdarix.main.activity.fitutils.AddStudentPhone;
import cn.galdarix.main.activity.fitutils.FitGroupActivity;
import cn.galdarix.main.activity.fitutils.FitplanLibraryActivity;
import cn.galdarix.main.activity.fitutils.StudentListActivity;
import cn.galdarix.main.activity.fitutils.StudentManagerActivity;
import cn.galdarix.main.activity.fitutils.StudyListActivity;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.utils.CommonUtils;


import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The coach's students (StudentListActivity): groups, search, dial, open, menu, long-press actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudentListTest {

	static boolean shows(Activity activity, String text) {
		// True only for an exact match among the texts Screens.texts collects from the screen.
		return Screens.texts(activity).contains(text);
	}

	static View row(Activity activity, String text) {
		// Climbs from the view showing the text to the ExpandableListView's direct child, so the
		// text must be on screen.
		View v = Screens.find(activity.getWindow().getDecorView(), text);
		while (!(v.getParent() instanceof ExpandableListView)) v = (View) v.getParent();
		return v;
	}

	/** Taps a row of the expandable list: a group header opens or closes, a student opens. */
	static void tap(Activity activity, String text) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.main_expandablelistview);
		View row = row(activity, text);
		// getPositionForView gives the flat position; performItemClick then treats it as a group
		// header or a student.
		list.performItemClick(row, list.getPositionForView(row), 0);
		// An always-true condition, so this only lets whatever Screens.await idles run once.
		Screens.await(() -> true);
	}

	static void longPress(Activity activity, String text) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.main_expandablelistview);
		View row = row(activity, text);
		// Calls the long-click listener directly instead of simulating a touch.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
	}

	static View popupButton(String text) {
		return Screens.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
	}

	static void confirm() {
		// Presses the positive button of the most recent AlertDialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static JSONArray list(String path) throws Exception {
		// Returns the "data" array of a GET against the stub server.
		return SignedUp.get(path).getJSONArray("data");
	}

	static String student(String name, String mobile) throws Exception {
		// Adds the student by mobile, then sets the name, height and weight so the row has a name
		// to find.
		String sid = SignedUp.addStudent(mobile);
		post("modifyStudentInfo.php", "sid", sid, "name", name, "height", "170", "weight", "60");
		return sid;
	}

	@Test
	public void groupsSearchDialAndOpen() throws Exception {
		Coaching.signUpCoach();
		String mobile = SignedUp.newMobile();
		String sid = student("张三", mobile);
		student("李四", SignedUp.newMobile());
		StudentListActivity screen = Robolectric.buildActivity(StudentListActivity.class).setup().get();
		// Waits for both a student row and the default group header with its count.
		Screens.await(() -> shows(screen, "张三") && shows(screen, "我的学员(2)"));
		// The server also holds the default group 我的学员 first.
		assertEquals("我的学员", list("sgroupList.php").getJSONObject(0).getString("name"));

		// A non-empty query replaces the groups with a single 搜索结果 group of matches.
		type(screen, R.id.query, "李");
		Screens.await(() -> shows(screen, "搜索结果(1)"));
		assertTrue(shows(screen, "李四"));
		assertFalse(shows(screen, "张三"));
		type(screen, R.id.query, "");
		LocationTest.showAll((ExpandableListView) screen.findViewById(R.id.main_expandablelistview)); // laid out before the groups are back
		Screens.await(() -> shows(screen, "我的学员(2)"));
		// Groups start collapsed; the tap expands 我的学员 so its student rows can be found.
		tap(screen, "我的学员(2)");

		// The phone icon dials the student's mobile as a tel: uri.
		row(screen, "张三").findViewById(R.id.cli_phone).performClick();
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + mobile, dial.getDataString());

		// Tapping a student opens StudentManagerActivity with that Student as the "student" extra.
		tap(screen, "张三");
		StudentManagerActivity manager = next(screen, StudentManagerActivity.class);
		assertEquals(sid, ((Student) manager.getIntent().getSerializableExtra("student")).getSid());

		// With every group deleted elsewhere, a reopened list drops the cached groups and makes 我的学员 again.
		screen.findViewById(R.id.add_student).performClick();
		// The menu's 添加分组 entry opens a dialog in which the new group's name is typed.
		pick(screen, Screens.find(screen.getWindow().getDecorView(), "添加分组"), d -> type(d, R.id.et_report, "有氧组"));
		Screens.await(() -> shows(screen, "有氧组(0)"));
		JSONArray groups = list("sgroupList.php");
		// Deletes every group on the server, including the default one.
		for (int i = 0; i < groups.length(); i++) SignedUp.call("delSgroup.php", "gid", groups.getJSONObject(i).getString("id"));
		StudentListActivity reopened = Robolectric.buildActivity(StudentListActivity.class).setup().get();
		// A fresh screen must show a recreated 我的学员 holding both students and must not show the
		// cached 有氧组.
		Screens.await(() -> shows(reopened, "我的学员(2)") && !shows(reopened, "有氧组(0)"));
	}

	@Test
	public void aRefusedGroupFetchKeepsTheShownGroups() throws Exception {
		Coaching.signUpCoach();
		student("张三", SignedUp.newMobile());
		StudentListActivity first = Robolectric.buildActivity(StudentListActivity.class).setup().get();
		Screens.await(() -> shows(first, "张三")); // the groups and students are cached
		// Clearing the shared HTTP client's cookies ends the session, so the next group fetch is
		// refused with 请先登录.
		ReflectionHelpers.<DefaultHttpClient> getStaticField(CommonUtils.class, "client").getCookieStore().clear();
		StudentListActivity screen = Robolectric.buildActivity(StudentListActivity.class).setup().get();
		Screens.await(() -> toastIs("请先登录"));
		// The groups cached by the first screen must still be shown and usable after the refusal.
		tap(screen, "我的学员(1)");
		longPress(screen, "张三");
		assertTrue(popupButton("删除学员") != null);
	}

	@Test
	public void menuAddsGroupAndLongPressMovesDeletes() throws Exception {
		Coaching.signUpCoach();
		String sid = student("张三", SignedUp.newMobile());
		StudentListActivity screen = Robolectric.buildActivity(StudentListActivity.class).setup().get();
		Screens.await(() -> shows(screen, "我的学员(1)") && shows(screen, "张三"));
		screen.findViewById(R.id.add_student).performClick();
		// The add button opens the menu panel.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lv_student_manage).getVisibility());
		pick(screen, Screens.find(screen.getWindow().getDecorView(), "添加分组"), d -> type(d, R.id.et_report, "力量组"));
		Screens.await(() -> shows(screen, "力量组(0)"));
		tap(screen, "我的学员(1)");

		longPress(screen, "张三");
		// Wheel index 1 selects the second group, 力量组, for the student.
		pick(screen, popupButton("选择分组"), d -> ((WheelView) d.findViewById(R.id.weight)).setCurrentItem(1));
		Screens.await(() -> shows(screen, "力量组(1)"));
		// The server's record confirms the move.
		assertEquals("力量组", new org.json.JSONObject(CommonUtils.httpGetData(Constant.URL_HOST + "studentInfo.php?sid=" + sid))
				.getJSONObject("data").getString("groupName"));

		// A long press on a group header asks for confirmation before deleting it. The student
		// then shows under 我的学员 again, and the server keeps one group.
		longPress(screen, "力量组(1)");
		confirm();
		Screens.await(() -> shows(screen, "我的学员(1)") && !shows(screen, "力量组(1)"));
		assertEquals(1, list("sgroupList.php").length());
		tap(screen, "我的学员(1)");

		longPress(screen, "张三");
		// The student popup's delete action also needs confirmation before the server removes the
		// student.
		popupButton("删除学员").performClick();
		confirm();
		Screens.await(() -> toastIs("删除成功"));
		assertEquals(0, list("studentList.php").length());

		// Each menu entry must start its own screen; getNextStartedActivity consumes the intent,
		// so each check sees only the launch just made.
		for (String[] item : new String[][] { { "计划库", FitplanLibraryActivity.class.getName() },
				{ "动作库", FitGroupActivity.class.getName() }, { "学员列表", StudyListActivity.class.getName() },
				{ "添加学员", AddStudentPhone.class.getName() } }) {
			Screens.click(screen, item[0]);
			assertEquals(item[1], shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
