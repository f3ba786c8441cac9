/*
 * Tests the coach's student screens against the server: StudyListActivity's flat list and its row
 * delete, the tick boxes of GroupingActivity, and making, renaming, filling and deleting a group
 * from FitGroupPlanActivity. Each test signs up a passed coach, adds students with
 * StudentListTest.student, and checks both what a screen shows and what the server lists. row
 * climbs from a label to its list row, and longPress calls that list's long-click listener
 * directly. groupNames and serverHas read the coach's groups from sgroupList.php.
 */
package cn.galdarix.main;

import static cn.galdarix.main.Coaching.next;
import static cn.galdarix.main.Coaching.pick;
import static cn.galdarix.main.Coaching.type;
import static cn.galdarix.main.StudentListTest.confirm;
import static cn.galdarix.main.StudentListTest.list;
import static cn.galdarix.main.StudentListTest.popupButton;
import static cn.galdarix.main.StudentListTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.galdarix.main.activity.fitutils.FitGroupPlanActivity;
import cn.galdarix.main.activity.fitutils.GroupingActivity;
import cn.galdarix.main.activity.fitutils.StudentListActivity;
import cn.galdarix.main.activity.fitutils.StudentManagerActivity;
import cn.galdarix.main.activity.fitutils.StudyListActivity;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.utils.MyACache;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The flat student list (StudyListActivity) and groups (FitGroupPlanActivity, GroupingActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupsTest {

	/**
	 * Climbs from the view showing text to the ancestor whose parent is a ListView, that is the
	 * row; the text must lie inside a list row.
	 */
	private static View row(Activity activity, String text) {
		View v = Screens.find(activity.getWindow().getDecorView(), text);
		while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
		return v;
	}

	private static void longPress(Activity activity, String text) {
		View row = row(activity, text);
		ListView list = (ListView) row.getParent();
		// Calls the listener straight, with the row's own position and id 0, rather than
		// simulating a held touch.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
	}

	/**
	 * Joins the names with single spaces and trims, so groups A and B give "A B" and no groups
	 * give an empty string.
	 */
	private static String groupNames() throws Exception {
		JSONArray groups = list("sgroupList.php");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < groups.length(); i++) names.append(groups.getJSONObject(i).getString("name")).append(' ');
		return names.toString().trim();
	}

	/**
	 * Turns a failed request into an unchecked exception, so the check fits a plain condition for
	 * Screens.await.
	 */
	private static boolean serverHas(String names) {
		try {
			return names.equals(groupNames());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void flatListOpensAndDeletesStudents() throws Exception {
		Coaching.signUpCoach();
		String sid = StudentListTest.student("张三", SignedUp.newMobile());
		StudentListTest.student("李四", SignedUp.newMobile());
		StudentListActivity students = Robolectric.buildActivity(StudentListActivity.class).setup().get();
		students.findViewById(R.id.add_student).performClick();
		Screens.click(students, "学员列表");
		// The popup entry 学员列表 from the add_student menu starts StudyListActivity.
		StudyListActivity study = next(students, StudyListActivity.class);
		Screens.await(() -> shows(study, "张三") && shows(study, "李四"));

		View row = row(study, "张三");
		ListView list = (ListView) row.getParent();
		// A plain row click must open StudentManagerActivity with the Student of that row, matched
		// by sid.
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertEquals(sid, ((Student) next(study, StudentManagerActivity.class).getIntent().getSerializableExtra("student")).getSid());

		longPress(study, "李四");
		confirm();
		Screens.await(() -> !shows(study, "李四"));
		// Only 张三 remains on the server after the long-press delete.
		assertEquals(1, list("studentList.php").length());
		// Once the last student is gone, a reopened list caches no students for the screens that show its cache first.
		SignedUp.call("delStudent.php", "sid", sid);
		// With the last student deleted on the server, the fresh screen's load must leave no
		// StudyListActivity cache entry.
		StudyListActivity reopened = Robolectric.buildActivity(StudyListActivity.class).setup().get();
		Screens.await(() -> new MyACache(reopened).readObject("StudyListActivity") == null);
	}

	@Test
	public void rowDeleteAsksThenDeletesThatStudent() throws Exception {
		Coaching.signUpCoach();
		StudentListTest.student("张三", SignedUp.newMobile());
		String sid = StudentListTest.student("李四", SignedUp.newMobile());
		StudyListActivity study = Robolectric.buildActivity(StudyListActivity.class).setup().get();
		Screens.await(() -> shows(study, "李四"));
		// The row's own 删除 button asks first, and the message names the student.
		Screens.tap(row(study, "李四"), "删除");
		assertEquals("是否确认删除李四", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		Screens.await(() -> !shows(study, "李四"));
		// The server no longer knows the sid once the dialog is confirmed.
		assertEquals("学员不存在", SignedUp.get("studentInfo.php?sid=" + sid).getString("errorMsg"));
	}

	@Test
	public void aRecycledRowShowsItsOwnStudentsTick() throws Exception {
		Coaching.signUpCoach();
		StudentListTest.student("张三", SignedUp.newMobile());
		StudentListTest.student("李四", SignedUp.newMobile());
		GroupingActivity grouping = Robolectric.buildActivity(GroupingActivity.class).setup().get();
		Screens.await(() -> shows(grouping, "张三") && shows(grouping, "李四"));
		View row = row(grouping, "张三");
		ListView list = (ListView) row.getParent();
		// The two students sit at positions 0 and 1, so 1 − ticked is the other row: ticked 0
		// gives 1, and ticked 1 gives 0. Handing the ticked row's view back as the convert view
		// must not carry its tick to the other student, and the tick must return when the view is
		// reused for the ticked row.
		int ticked = list.getPositionForView(row);
		row.findViewById(R.id.cb_student_chick).performClick();
		View reused = list.getAdapter().getView(1 - ticked, row, list);
		assertFalse(((CheckBox) reused.findViewById(R.id.cb_student_chick)).isChecked());
		assertTrue(((CheckBox) list.getAdapter().getView(ticked, reused, list).findViewById(R.id.cb_student_chick)).isChecked());

		// Deletes both students on the server, each time the first one listed; a reopened screen
		// must then no longer show 张三.
		for (int i = 0; i < 2; i++) SignedUp.call("delStudent.php", "sid", list("studentList.php").getJSONObject(0).getString("sid"));
		GroupingActivity reopened = Robolectric.buildActivity(GroupingActivity.class).setup().get();
		Screens.await(() -> !shows(reopened, "张三"));
	}

	@Test
	public void makeRenameFillAndDeleteAGroup() throws Exception {
		Coaching.signUpCoach();
		String sid = StudentListTest.student("张三", SignedUp.newMobile());
		StudyListActivity study = Robolectric.buildActivity(StudyListActivity.class).setup().get();
		study.findViewById(R.id.add_student).performClick();
		popupButton("计划管理").performClick();
		FitGroupPlanActivity groups = next(study, FitGroupPlanActivity.class);
		groups.findViewById(R.id.lin_add_group).performClick();

		GroupingActivity grouping = next(groups, GroupingActivity.class);
		Screens.await(() -> shows(grouping, "张三"));
		// Naming the new group creates it on the server; the rename must replace that name, since
		// serverHas needs the whole list to equal one name.
		pick(grouping, grouping.findViewById(R.id.tv_group_name), d -> type(d, R.id.et_report, "有氧组"));
		Screens.await(() -> serverHas("有氧组"));
		pick(grouping, grouping.findViewById(R.id.tv_group_name), d -> type(d, R.id.et_report, "有氧A组"));
		Screens.await(() -> serverHas("有氧A组"));
		row(grouping, "张三").findViewById(R.id.cb_student_chick).performClick();
		// Ticking 张三 and tapping 完成 saves the membership and closes the screen; the student's
		// server record then carries the group name.
		Screens.click(grouping, "完成");
		Screens.await(() -> grouping.isFinishing());
		assertEquals("有氧A组", StudentTest.studentInfo(sid).getString("groupName"));

		FitGroupPlanActivity shown = Robolectric.buildActivity(FitGroupPlanActivity.class).setup().get();
		Screens.await(() -> shows(shown, "有氧A组"));
		// A fresh FitGroupPlanActivity loads the group; a confirmed long press deletes it on the
		// server, and a reopened screen must not show it.
		longPress(shown, "有氧A组");
		confirm();
		Screens.await(() -> !shows(shown, "有氧A组"));
		assertEquals("", groupNames());
		FitGroupPlanActivity reopened = Robolectric.buildActivity(FitGroupPlanActivity.class).setup().get();
		Screens.await(() -> !shows(reopened, "有氧A组"));
	}
}
