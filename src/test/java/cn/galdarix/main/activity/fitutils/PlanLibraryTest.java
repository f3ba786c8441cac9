/*
 * Robolectric tests of a coach's plan screens against the API server. PlanDistributeActivity sends
 * the plan named by the "schild" extra to ticked students or to whole groups.
 * FitplanLibraryActivity lists, sends, renames, retimes, deletes and adds plans, and
 * FitGroupActivity with FitActionActivity manage action groups and the actions in them. Shared
 * steps come from PlanSteps and PlanTest: coach() sets up a coach, student() creates students,
 * newPlan() makes a plan, and settle() runs pending work so asserts see the replies. Each result
 * is checked both on screen through texts() and on the server through reply and call. The h1500dp
 * qualifier gives a 1500dp-tall screen.
 */
package cn.galdarix.main.activity.fitutils;

import static cn.galdarix.main.Screens.texts;
import static cn.galdarix.main.SignedUp.call;
import static cn.galdarix.main.activity.fitutils.PlanSteps.next;
import static cn.galdarix.main.SignedUp.reply;
import static cn.galdarix.main.activity.fitutils.PlanSteps.settle;
import static cn.galdarix.main.activity.fitutils.PlanTest.confirm;
import static cn.galdarix.main.activity.fitutils.PlanTest.newPlan;
import static cn.galdarix.main.activity.fitutils.PlanTest.plan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.galdarix.main.LocationTest;
import cn.galdarix.main.R;
import cn.galdarix.main.Screens;
import cn.galdarix.main.domain.Student;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Sending a plan to students, the plan library and the action library, as a coach runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class PlanLibraryTest {

	@Before
	public void countTasks() {
		// Runs before every test, ahead of any screen the test builds.
		PlanSteps.countTasks();
	}

	/** The row (the nearest view that takes long presses) around the shown text. */
	static View row(Activity activity, String text) {
		// Finds the text anywhere in the window, then climbs the parents until it reaches a view
		// that takes long presses, which is the row.
		View view = Screens.find(activity.getWindow().getDecorView(), text);
		while (!view.isLongClickable()) view = (View) view.getParent();
		return view;
	}

	/**
	 * Counts the plans with exactly this name in the student's schedule list; duplicates count, so
	 * a plan sent twice counts 2.
	 */
	static int plansOf(Student student, String name) throws Exception {
		JSONArray plans = reply("scheduleList.php", "sid", student.getSid()).getJSONArray("data");
		int n = 0;
		for (int i = 0; i < plans.length(); i++) if (name.equals(plans.getJSONObject(i).getString("name"))) n++;
		return n;
	}

	static void popup(String button) {
		// Takes the most recent popup shown anywhere in the app, clicks the button with that text,
		// then lets the replies settle.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Screens.find(popup.getContentView(), button).performClick();
		settle();
	}

	@Test
	public void sendAPlanToCheckedStudents() throws Exception {
		PlanSteps.coach();
		Student first = PlanSteps.student("学员甲"), second = PlanSteps.student("学员乙"), third = PlanSteps.student("学员丙");
		String schid = newPlan(null, "燃脂计划");
		PlanDistributeActivity screen = Robolectric
				.buildActivity(PlanDistributeActivity.class, new Intent().putExtra("schild", schid)).setup().get();
		settle();
		assertTrue(texts(screen).containsAll(List.of("我的学员(3)", "学员甲", "学员乙", "学员丙")));

		EditText query = (EditText) screen.findViewById(R.id.query);
		query.setText("乙");
		settle();
		assertTrue(texts(screen).containsAll(List.of("搜索结果", "学员乙")));
		assertFalse(texts(screen).contains("学员甲"));
		query.setText("");
		LocationTest.showAll((ListView) screen.findViewById(R.id.main_expandablelistview)); // laid out before the groups are back
		settle();

		// Saving with no student ticked only shows the 请选择学员 toast.
		Screens.click(screen, "保存");
		settle();
		assertEquals("请选择学员", ShadowToast.getTextOfLatestToast());
		row(screen, "学员甲").findViewById(R.id.cb_chance).performClick();
		row(screen, "学员乙").findViewById(R.id.cb_chance).performClick();
		// Saving twice sends the plan twice, so 学员甲 and 学员乙 each hold 2 copies and 学员丙 holds none.
		Screens.click(screen, "保存");
		Screens.click(screen, "保存");
		settle();
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(2, plansOf(first, "燃脂计划"));
		assertEquals(2, plansOf(second, "燃脂计划"));
		assertEquals(0, plansOf(third, "燃脂计划"));

		((View) Screens.find(screen.getWindow().getDecorView(), "我的学员(3)").getParent()).findViewById(R.id.parent_chancess)
				.performClick();
		// Ticking the 我的学员 group box ticks all three students, so the next save adds one copy
		// each: 学员甲 reaches 3 and 学员丙 reaches 1.
		settle();
		Screens.click(screen, "保存");
		settle();
		assertEquals(3, plansOf(first, "燃脂计划"));
		assertEquals(1, plansOf(third, "燃脂计划"));
	}

	/**
	 * The group's checkbox, a sibling of the label that shows the group name and its count.
	 */
	static View groupBox(Activity activity, String label) {
		return ((View) Screens.find(activity.getWindow().getDecorView(), label).getParent()).findViewById(R.id.parent_chancess);
	}

	@Test
	public void checksMatchWholeStudentIdsAndGroupPositions() throws Exception {
		PlanSteps.coach();
		Student shorter = PlanSteps.student("学员甲");
		// The stand-in numbers everything from one counter; skip ahead so that the next student
		// (a user, then its student row) gets shorter's sid with a 1 before it.
		int target = Integer.parseInt("1" + shorter.getSid());
		while (Integer.parseInt(stubserver.ApiServer.publish("padding", "{}")) < target - 2);
		Student longer = PlanSteps.student("学员乙");
		// For example, a shorter sid of 7 gives 17 here; the checks must tick students by whole
		// id, so ticking both sends exactly one plan to each.
		assertEquals(String.valueOf(target), longer.getSid());
		// Eleven groups, so 组1 and 组10 both exist and their names share a prefix.
		String[] gids = new String[11];
		for (int i = 0; i < gids.length; i++) gids[i] = call("addSgroup.php", "name", "组" + i).getString("gid");
		Student one = PlanSteps.student("学员丙"), ten = PlanSteps.student("学员丁");
		call("addStudentToGroup.php", "gid", gids[1], "sid", one.getSid());
		call("addStudentToGroup.php", "gid", gids[10], "sid", ten.getSid());
		String schid = newPlan(null, "计划");
		Intent intent = new Intent().putExtra("schild", schid);

		PlanDistributeActivity screen = Robolectric.buildActivity(PlanDistributeActivity.class, intent).setup().get();
		settle();
		row(screen, "学员乙").findViewById(R.id.cb_chance).performClick();
		row(screen, "学员甲").findViewById(R.id.cb_chance).performClick();
		Screens.click(screen, "保存");
		settle();
		assertEquals(1, plansOf(shorter, "计划"));
		assertEquals(1, plansOf(longer, "计划"));

		screen = Robolectric.buildActivity(PlanDistributeActivity.class, intent).setup().get();
		settle();
		groupBox(screen, "组1(1)").performClick();
		settle();
		groupBox(screen, "组0(2)").performClick();
		settle();
		Screens.click(screen, "保存");
		settle();
		// Only 组1's member gets the plan and 组10's member does not, so groups are matched by their
		// whole position.
		assertEquals(1, plansOf(one, "计划"));
		assertEquals(0, plansOf(ten, "计划"));

		// A student ticked alone stays ticked when a group box refreshes the list.
		screen = Robolectric.buildActivity(PlanDistributeActivity.class, intent).setup().get();
		settle();
		row(screen, "学员丁").findViewById(R.id.cb_chance).performClick();
		groupBox(screen, "组1(1)").performClick();
		settle();
		Screens.click(screen, "保存");
		settle();
		assertEquals(1, plansOf(ten, "计划"));

		// The groups go on the server while the screen is open; a reload starts over with 我的学员.
		screen = Robolectric.buildActivity(PlanDistributeActivity.class, intent).setup().get();
		settle();
		// Deleting the groups on the server while the screen is open; a search and then clearing
		// it reloads the list.
		for (String gid : gids) call("delSgroup.php", "gid", gid);
		EditText query = (EditText) screen.findViewById(R.id.query);
		query.setText("乙");
		settle();
		query.setText("");
		settle();
		// All four students are back under 我的学员, and no group label from before the reload
		// remains.
		assertTrue(texts(screen).contains("我的学员(4)"));
		assertFalse(texts(screen).contains("组0(4)"));
	}

	@Test
	public void distributionScreenAddsStudentsAndGroupsAndMovesOrDeletesAStudent() throws Exception {
		PlanSteps.coach();
		PlanSteps.student("学员甲");
		Student moved = PlanSteps.student("学员乙");
		PlanDistributeActivity screen = Robolectric.buildActivity(PlanDistributeActivity.class,
				new Intent().putExtra("schild", newPlan(null, "计划"))).setup().get();
		settle();

		Screens.click(screen, "添加学员");
		// 添加学员 opens AddStudentPhone.
		assertEquals(AddStudentPhone.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		Screens.click(screen, "添加分组");
		PlanSteps.edit(screen, "进阶组");
		settle();
		// The new group is on the server and shows on screen with a count of 0.
		assertTrue(reply("sgroupList.php").toString().contains("进阶组"));
		assertTrue(texts(screen).contains("进阶组(0)"));

		row(screen, "学员乙").performLongClick();
		popup("选择分组");
		// Picks the wheel's entry at index 1, which the next check shows is 进阶组.
		PlanSteps.wheel(screen, 1);
		settle();
		assertTrue(texts(screen).contains("进阶组(1)"));
		assertEquals("进阶组", call("studentInfo.php", "sid", moved.getSid()).optString("groupName"));

		row(screen, "学员乙").performLongClick();
		popup("删除学员");
		confirm();
		assertFalse(texts(screen).contains("学员乙"));
		// After the delete the server answers 学员不存在 for that sid.
		assertEquals("学员不存在", reply("studentInfo.php", "sid", moved.getSid()).getString("errorMsg"));
	}

	@Test
	public void planLibrarySendsRenamesRetimesEditsDeletesAndAdds() throws Exception {
		PlanSteps.coach();
		call("addAction.php", "name", "平板支撑");
		String schid = newPlan(null, "库计划一");
		StudentListActivity students = Robolectric.buildActivity(StudentListActivity.class).setup().get();
		settle();
		students.findViewById(R.id.add_student).performClick();
		Screens.click(students, "计划库");
		ActivityController<FitplanLibraryActivity> controller = Robolectric.buildActivity(FitplanLibraryActivity.class,
				shadowOf(students).getNextStartedActivity()).setup();
		FitplanLibraryActivity library = controller.get();
		settle();
		assertTrue(texts(library).contains("库计划一"));
		// The UrlHelpers log must never show a request made with lastid=null.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UrlHelpers"))
			assertFalse(item.msg, item.msg.contains("lastid=null"));

		Screens.click(library, "库计划一");
		Screens.click(library, "发送");
		Intent send = shadowOf(library).getNextStartedActivity();
		assertEquals(PlanDistributeActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(schid, send.getStringExtra("schild"));

		Screens.click(library, "重命名");
		ActivityController<EditorPlanDetilesActivity> editing = Robolectric.buildActivity(EditorPlanDetilesActivity.class,
				shadowOf(library).getNextStartedActivity()).setup();
		EditorPlanDetilesActivity editor = editing.get();
		settle();
		editor.findViewById(R.id.tv_plan_name).performClick();
		PlanSteps.edit(editor, "库计划二");
		settle();
		assertEquals("库计划二", plan(schid).getString("name"));
		editor.findViewById(R.id.tv_plan_time).performClick();
		PlanSteps.time(editor);
		settle();
		// The time the editor shows must equal the plan's stime on the server.
		assertEquals(((TextView) editor.findViewById(R.id.tv_plan_time)).getText().toString(), plan(schid).getString("stime"));

		editor.findViewById(R.id.lin_add_action).performClick();
		FitPlanActionListActivtiy actions = next(editor, FitPlanActionListActivtiy.class);
		actions.findViewById(R.id.lin_add_action).performClick();
		AddUpDataClassActivity pick = next(actions, AddUpDataClassActivity.class);
		settle();
		pick.findViewById(R.id.lin_choise_action).performClick();
		PlanSteps.wheel(pick, 0);
		Screens.click(pick, "确定");
		settle();
		assertTrue(texts(actions).contains("平板支撑"));
		// Pausing and resuming the editor makes it show the plan's new name along with the action
		// just added.
		editing.pause().resume();
		settle();
		assertTrue(texts(editor).containsAll(List.of("库计划二", "平板支撑")));

		// Resuming the library reloads it, so it shows the renamed plan.
		controller.pause().resume();
		settle();
		Screens.click(library, "库计划二");
		Screens.click(library, "删除");
		confirm();
		assertFalse(texts(library).contains("库计划二"));
		// A schedule list with an empty sid holds no plans once the only one is deleted.
		assertEquals(0, reply("scheduleList.php", "sid", "").getJSONArray("data").length());
		// A new instance loads from the server, so the delete did not just hide a row.
		FitplanLibraryActivity reopened = Robolectric.buildActivity(FitplanLibraryActivity.class).setup().get();
		settle();
		assertFalse(texts(reopened).contains("库计划二"));

		library.findViewById(R.id.iv_add_fitplan).performClick();
		AddNewPlanActivity add = next(library, AddNewPlanActivity.class);
		add.findViewById(R.id.tv_plan_name).performClick();
		PlanSteps.edit(add, "新库计划");
		Screens.click(add, "确定");
		settle();
		next(add, FitPlanActionListActivtiy.class);
		controller.pause().resume();
		settle();
		assertTrue(texts(library).contains("新库计划"));
	}

	@Test
	public void actionLibraryAddsAndDeletesActionsAndTheActionsUnderOne() throws Exception {
		PlanSteps.coach();
		StudentListActivity students = Robolectric.buildActivity(StudentListActivity.class).setup().get();
		settle();
		students.findViewById(R.id.add_student).performClick();
		students.findViewById(R.id.but_approve).performClick();
		FitGroupActivity actions = next(students, FitGroupActivity.class);
		settle();

		actions.findViewById(R.id.iv_add_group).performClick();
		// An empty group name is refused with a toast.
		PlanSteps.edit(actions, "");
		assertEquals("分组名称不能为空", ShadowToast.getTextOfLatestToast());
		for (String name : new String[] { "上肢", "下肢" }) {
			actions.findViewById(R.id.iv_add_group).performClick();
			PlanSteps.edit(actions, name);
			settle();
		}
		assertTrue(texts(actions).containsAll(List.of("上肢", "下肢")));
		android.widget.AdapterView<?> rows = (android.widget.AdapterView<?>) actions.findViewById(R.id.lv_fit_group);
		// Calls the long-press listener directly on row 1, which holds 下肢.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
		confirm();
		assertFalse(texts(actions).contains("下肢"));
		assertFalse(reply("actionList.php").toString().contains("下肢"));

		// Row 0 is 上肢; the screen it opens gets that group's pid, which the server checks below
		// use.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		FitActionActivity under = next(actions, FitActionActivity.class);
		String pid = under.getIntent().getStringExtra("pid");
		settle();
		under.findViewById(R.id.iv_add_action).performClick();
		PlanSteps.edit(under, "哑铃弯举");
		settle();
		assertTrue(texts(under).contains("哑铃弯举"));
		assertTrue(reply("actionList.php", "pid", pid).toString().contains("哑铃弯举"));
		Screens.click(under, "删除");
		confirm();
		assertFalse(texts(under).contains("哑铃弯举"));
		assertEquals(0, reply("actionList.php", "pid", pid).getJSONArray("data").length());
		// A new screen with the same intent reloads from the server and must not show the deleted
		// action.
		FitActionActivity reopened = Robolectric.buildActivity(FitActionActivity.class, under.getIntent()).setup().get();
		settle();
		assertFalse(texts(reopened).contains("哑铃弯举"));
	}
}
