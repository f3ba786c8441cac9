/*
 * Drives the app's coach-side plan screens under Robolectric against the server reached through
 * SignedUp, and checks each step both on screen and in the server's replies. Every test makes a
 * fresh coach, mostly a student too, and seeds plans and actions through server calls before it
 * builds an activity. Clicks, drags and picker answers go through PlanSteps. settle follows each
 * step that starts background requests, so assertions see finished results. settle only knows work
 * is pending from the count that PlanSteps.countTasks sets up, so that hook must run first.
 */
package cn.galdarix.main.activity.fitutils;

import static cn.galdarix.main.Screens.texts;
import static cn.galdarix.main.SignedUp.call;
import static cn.galdarix.main.activity.fitutils.PlanSteps.next;
import static cn.galdarix.main.activity.fitutils.PlanSteps.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.galdarix.main.Content;
import cn.galdarix.main.R;
import cn.galdarix.main.Screens;
import cn.galdarix.main.SignedUp;
import cn.galdarix.main.activity.MyZoneActivity;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.videorecord.MediaRecorderActivity;
import cn.galdarix.main.videorecord.SurfaceVideoView;
import cn.galdarix.main.videorecord.VideoPreviewActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** A student's plans, making a plan, its actions and its detail, as a coach runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class PlanTest {

	/**
	 * Runs before each test builds any activity. An AsyncTask started before the executor is
	 * swapped would not be counted, and settle could return while that task still runs.
	 */
	@Before
	public void countTasks() {
		PlanSteps.countTasks();
	}

	/**
	 * Creates a plan on the server with a fixed start time, which the detail tests later expect on
	 * screen, and returns its schid. A null student sends an empty sid and makes a plan tied to no
	 * student; such plans are later listed by querying with sid "".
	 */
	static String newPlan(Student student, String name) throws Exception {
		return call("addSchedule.php", "name", name, "stime", "2026-12-20 9:00", "sid", student == null ? "" : student.getSid())
				.getString("schid");
	}

	/**
	 * Reads a plan back from the server. The tests compare its name, stime, actionList and
	 * videoList with what the screens did.
	 */
	static JSONObject plan(String schid) throws Exception {
		return call("scheduleInfo.php", "schid", schid);
	}

	/**
	 * Taps the positive button of the dialog shown last, so the caller must have just opened a
	 * confirmation. It then waits for the request that the confirmation starts.
	 */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void studentsPlansPageByFourAndOpenTheirDetail() throws Exception {
		PlanSteps.coach();
		Student student = PlanSteps.student("李四");
		String first = newPlan(student, "计划1");
		for (int i = 2; i <= 5; i++) newPlan(student, "计划" + i);
		// Marks only the oldest plan done with a remark, so the second page can check both the
		// remark and the done status on it.
		call("setScheduleStatus.php", "schid", first, "remark", "做得好");

		StudentManagerActivity manager = Robolectric
				.buildActivity(StudentManagerActivity.class, new Intent().putExtra("student", student)).setup().get();
		manager.findViewById(R.id.tv_plan_manager).performClick();
		FitPlanListActivity list = next(manager, FitPlanListActivity.class);
		settle();
		List<String> shown = texts(list);
		// Five plans with a page of four: the first page holds the four newest, 计划5 down to 计划2,
		// and 计划1 waits for the next page.
		assertTrue(shown.containsAll(List.of("计划5", "计划4", "计划3", "计划2")));
		assertFalse(shown.contains("计划1"));
		assertEquals(4, Collections.frequency(shown, "编辑"));
		// Takes characters 8 and 9 of the newest plan's ctime; with a yyyy-MM-dd date that is the
		// day of month, e.g. 07. All plans were made in this run, yet the page should show that
		// day text only once.
		String day = SignedUp.reply("scheduleList.php", "sid", student.getSid()).getJSONArray("data").getJSONObject(0)
				.getString("ctime").substring(8, 10);
		assertEquals(1, Collections.frequency(shown, day));
		// No request logged under the UrlHelpers tag may carry lastid=null, so the first page is
		// fetched without a null paging value.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UrlHelpers"))
			assertFalse(item.msg, item.msg.contains("lastid=null"));

		// A negative dy drags the finger up, which loads the next page: 计划1 arrives with its
		// remark and the text for having no video.
		PlanSteps.drag(list.findViewById(R.id.lv_fit_plan), -600);
		settle();
		assertTrue(texts(list).containsAll(List.of("计划1", "做得好", "暂无视频")));

		Screens.click(list, "计划1");
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(FitPlanDetailsActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first, detail.getStringExtra("schid"));
		// Status 2 is the done state that setScheduleStatus gave 计划1, and the row passes it on to
		// the detail.
		assertEquals(2, detail.getIntExtra("status", 0));

		list.findViewById(R.id.ci_avatar).performClick();
		Intent zone = shadowOf(list).getNextStartedActivity();
		assertEquals(MyZoneActivity.class.getName(), zone.getComponent().getClassName());
		assertEquals(student.getUid(), zone.getStringExtra("uid"));

		// Dragging down refreshes: the new plan shows and 计划1 drops out, so a refresh reloads only
		// the first page instead of adding to the rows already loaded.
		newPlan(student, "计划6");
		PlanSteps.drag(list.findViewById(R.id.lv_fit_plan), 600);
		settle();
		assertTrue(texts(list).contains("计划6"));
		assertFalse(texts(list).contains("计划1"));

		JSONArray plans = SignedUp.reply("scheduleList.php", "sid", student.getSid()).getJSONArray("data");
		for (int i = 0; i < plans.length(); i++) call("delSchedule.php", "schid", plans.getJSONObject(i).getString("id"));
		PlanSteps.drag(list.findViewById(R.id.lv_fit_plan), 600);
		settle();
		assertFalse(texts(list).contains("计划6"));
		// A list newly built from the same intent must not show the deleted plan either. The
		// trailing settle lets its requests finish before the test ends.
		assertFalse(texts(Robolectric.buildActivity(FitPlanListActivity.class, list.getIntent()).setup().get()).contains("计划6"));
		settle();
	}

	@Test
	public void makeAPlanThenAddEditAndDeleteItsActions() throws Exception {
		PlanSteps.coach();
		Student student = PlanSteps.student("张三");
		// Adds two library actions in this order; the action wheel lists them the same way, so
		// index 1 below picks 俯卧撑.
		call("addAction.php", "name", "深蹲");
		call("addAction.php", "name", "俯卧撑");
		FitPlanListActivity list = Robolectric
				.buildActivity(FitPlanListActivity.class, new Intent().putExtra("student", student)).setup().get();
		settle();

		list.findViewById(R.id.iv_add_fitplan).performClick();
		AddNewPlanActivity add = next(list, AddNewPlanActivity.class);
		add.findViewById(R.id.tv_plan_name).performClick();
		PlanSteps.edit(add, "腿部训练");
		add.findViewById(R.id.tv_plan_time).performClick();
		PlanSteps.time(add);
		String time = ((TextView) add.findViewById(R.id.tv_plan_time)).getText().toString();
		Screens.click(add, "确定");
		settle();
		FitPlanActionListActivtiy actions = next(add, FitPlanActionListActivtiy.class);
		String schid = actions.getIntent().getStringExtra("schid");
		assertEquals("腿部训练", plan(schid).getString("name"));
		assertEquals(time, plan(schid).getString("stime"));
		assertTrue(SignedUp.reply("scheduleList.php", "sid", student.getSid()).toString().contains(schid));

		actions.findViewById(R.id.lin_add_action).performClick();
		AddUpDataClassActivity pick = next(actions, AddUpDataClassActivity.class);
		settle();
		pick.findViewById(R.id.lin_choise_action).performClick();
		// Wheel indexes traced from the asserts: on the count wheel item i reads 10+i times, so 2
		// gives 12次 here, 10 gives 20次 and 5 gives 15. Item 5 of the time wheel gives 15分钟.
		PlanSteps.wheel(pick, 1);
		pick.findViewById(R.id.lin_choise_count).performClick();
		PlanSteps.wheel(pick, 2);
		pick.findViewById(R.id.lin_choise_time).performClick();
		PlanSteps.wheel(pick, 5);
		Screens.click(pick, "确定");
		settle();
		// Saving closes the picker, and the action list shows the new row, which the server also
		// holds as the plan's first action.
		assertTrue(pick.isFinishing());
		assertTrue(texts(actions).containsAll(List.of("俯卧撑", "12次", "15分钟")));
		JSONObject row = plan(schid).getJSONArray("actionList").getJSONObject(0);
		assertEquals("俯卧撑", row.getString("name"));
		assertEquals("12", row.getString("repeat"));

		// Tapping a row opens the same editor as adding, now for that row.
		AdapterView<?> rows = (AdapterView<?>) actions.findViewById(R.id.lv_fit_action);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		AddUpDataClassActivity edit = next(actions, AddUpDataClassActivity.class);
		settle();
		edit.findViewById(R.id.lin_choise_count).performClick();
		PlanSteps.wheel(edit, 10);
		Screens.click(edit, "确定");
		settle();
		assertTrue(texts(actions).containsAll(List.of("俯卧撑", "20次")));
		row = plan(schid).getJSONArray("actionList").getJSONObject(0);
		assertEquals("俯卧撑", row.getString("name"));
		assertEquals("20", row.getString("repeat"));

		// A long press asks for confirmation; confirming deletes the row from both the list and
		// the server's actionList.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		confirm();
		assertEquals(0, rows.getCount());
		assertEquals(0, plan(schid).getJSONArray("actionList").length());
	}

	@Test
	public void planDetailRenamesRetimesEditsActionsCopiesDeletesAndMarksDone() throws Exception {
		PlanSteps.coach();
		Student student = PlanSteps.student("王五");
		String aid = call("addAction.php", "name", "深蹲").getString("id");
		String schid = newPlan(student, "胸部训练");
		// Keeps the id of the seeded row, to check later that editing it changes that row rather
		// than adding another.
		String rowId = call("addScheduleAction.php", "schid", schid, "aid", aid, "repeat", "10", "duration", "20").getString("id");
		ActivityController<FitPlanDetailsActivity> controller = Robolectric.buildActivity(FitPlanDetailsActivity.class,
				new Intent().putExtra("schid", schid).putExtra("status", 1)).setup();
		FitPlanDetailsActivity detail = controller.get();
		settle();
		assertTrue(texts(detail).containsAll(List.of("胸部训练", "2026-12-20 9:00", "深蹲", "10次")));

		detail.findViewById(R.id.tv_plan_name).performClick();
		PlanSteps.edit(detail, "上肢训练");
		settle();
		assertEquals("上肢训练", plan(schid).getString("name"));
		assertTrue(texts(detail).contains("上肢训练"));

		detail.findViewById(R.id.tv_plan_time).performClick();
		PlanSteps.time(detail);
		settle();
		String time = ((TextView) detail.findViewById(R.id.tv_plan_time)).getText().toString();
		assertNotEquals("2026-12-20 9:00", time);
		assertEquals(time, plan(schid).getString("stime"));

		detail.findViewById(R.id.tv_edit_action).performClick();
		FitPlanActionListActivtiy actions = next(detail, FitPlanActionListActivtiy.class);
		AdapterView<?> rows = (AdapterView<?>) actions.findViewById(R.id.lv_fit_action);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		AddUpDataClassActivity edit = next(actions, AddUpDataClassActivity.class);
		settle();
		edit.findViewById(R.id.lin_choise_count).performClick();
		PlanSteps.wheel(edit, 5);
		Screens.click(edit, "确定");
		settle();
		JSONObject row = plan(schid).getJSONArray("actionList").getJSONObject(0);
		assertEquals(rowId, row.getString("schaid"));
		assertEquals("深蹲", row.getString("name"));
		assertEquals("15", row.getString("repeat"));
		assertTrue(texts(actions).containsAll(List.of("深蹲", "15次")));
		// Pausing and resuming the detail reloads it, so the count edited on the action list shows
		// there too.
		controller.pause().resume();
		settle();
		assertTrue(texts(detail).contains("15次"));

		detail.findViewById(R.id.tv_copy).performClick();
		Intent copy = shadowOf(detail).getNextStartedActivity();
		assertEquals(PlanDistributeActivity.class.getName(), copy.getComponent().getClassName());
		assertEquals(schid, copy.getStringExtra("schild"));

		// Marking done asks for a remark through the edit box. Once it is sent, the detail closes
		// and the list shows status 2 with that remark.
		detail.findViewById(R.id.tv_mark_done).performClick();
		PlanSteps.edit(detail, "完成得很好");
		settle();
		assertTrue(detail.isFinishing());
		JSONObject listed = SignedUp.reply("scheduleList.php", "sid", student.getSid()).getJSONArray("data").getJSONObject(0);
		assertEquals(2, listed.getInt("status"));
		assertEquals("完成得很好", listed.getString("remark"));

		String other = newPlan(student, "待删计划");
		FitPlanDetailsActivity second = Robolectric.buildActivity(FitPlanDetailsActivity.class,
				new Intent().putExtra("schid", other).putExtra("status", 1)).setup().get();
		settle();
		second.findViewById(R.id.tv_del_plan).performClick();
		confirm();
		assertTrue(second.isFinishing());
		assertEquals("计划不存在", SignedUp.reply("scheduleInfo.php", "schid", other).getString("errorMsg"));
	}

	@Test
	public void pendingPlanRecordsAVideoAndDonePlanDistributes() throws Exception {
		PlanSteps.coach();
		Student student = PlanSteps.student("赵六");
		String schid = newPlan(student, "核心训练");
		ActivityController<FitPlanDetailsActivity> controller = Robolectric.buildActivity(FitPlanDetailsActivity.class,
				new Intent().putExtra("schid", schid).putExtra("status", 1)).setup();
		FitPlanDetailsActivity detail = controller.get();
		settle();
		AdapterView<?> grid = (AdapterView<?>) detail.findViewById(R.id.gv_fitplan_video);
		// Item 0 of the video grid opens the recorder.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		MediaRecorderActivity recorder = next(detail, MediaRecorderActivity.class);
		Screens.click(recorder, "录制");
		Screens.click(recorder, "停止");
		PlanVideoActivity video = next(recorder, PlanVideoActivity.class);
		assertEquals(schid, video.getIntent().getStringExtra("schid"));
		// Writes eight bytes at the path the recorder handed on, so the upload has a file to send.
		Files.write(new File(video.getIntent().getStringExtra("path")).toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		Screens.click(video, "提交");
		Screens.await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(video.isFinishing());
		String url = plan(schid).getJSONArray("videoList").getJSONObject(0).getString("url");
		// A copy of the same intent with schid 0 makes the server refuse the upload. Its errorMsg
		// shows as a toast and the screen stays open.
		PlanVideoActivity failing = Robolectric
				.buildActivity(PlanVideoActivity.class, new Intent(video.getIntent()).putExtra("schid", "0")).setup().get();
		Screens.click(failing, "提交");
		Screens.await(() -> "计划不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(failing.isFinishing());

		// Resuming reloads the grid; item 1 now holds the uploaded video and opens a preview with
		// its server url.
		controller.pause().resume();
		settle();
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent preview = shadowOf(detail).getNextStartedActivity();
		assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(url, preview.getStringExtra("path"));

		// Once the plan is done, the detail has no 标记完成 entry, and its 分配 button opens the
		// distribution screen for this plan.
		call("setScheduleStatus.php", "schid", schid, "remark", "好");
		FitPlanDetailsActivity done = Robolectric.buildActivity(FitPlanDetailsActivity.class,
				new Intent().putExtra("schid", schid).putExtra("status", 2)).setup().get();
		settle();
		assertFalse(texts(done).contains("标记完成"));
		Screens.click(done, "分配");
		Intent distribute = shadowOf(done).getNextStartedActivity();
		assertEquals(PlanDistributeActivity.class.getName(), distribute.getComponent().getClassName());
		assertEquals(schid, distribute.getStringExtra("schild"));

		// After Content.media is called with the video url, a fresh list shows the done plan's
		// video view as visible, and it is playing after 300 ms of main-looper time.
		Content.media(url, 1000);
		FitPlanListActivity list = Robolectric
				.buildActivity(FitPlanListActivity.class, new Intent().putExtra("student", student)).setup().get();
		settle();
		SurfaceVideoView played = list.findViewById(R.id.sv_videoview);
		assertEquals(View.VISIBLE, played.getVisibility());
		assertFalse(texts(list).contains("暂无视频"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(played.isPlaying());

		// A newer finished plan without video takes the row that played the video.
		call("setScheduleStatus.php", "schid", newPlan(student, "无视频"), "remark", "好");
		// The refresh must hide and stop the very view held as played, not only show another row
		// above it.
		PlanSteps.drag(list.findViewById(R.id.lv_fit_plan), 600);
		settle();
		assertEquals(View.GONE, played.getVisibility());
		assertFalse(played.isPlaying());
	}

	@Test
	public void missingNameActionOrRemarkShowsTheAppsMessageAndServerErrorsShowTheirs() throws Exception {
		PlanSteps.coach();
		AddNewPlanActivity add = Robolectric.buildActivity(AddNewPlanActivity.class).setup().get();
		Screens.click(add, "确定");
		assertEquals("计划名称不能为空", ShadowToast.getTextOfLatestToast());

		// A plan tied to no student, made for a coach whose action library is still empty.
		// Choosing an action therefore sends the coach to FitGroupActivity, and saving without an
		// action is refused.
		String schid = newPlan(null, "库计划");
		AddUpDataClassActivity pick = Robolectric
				.buildActivity(AddUpDataClassActivity.class, new Intent().putExtra("schid", schid)).setup().get();
		settle();
		pick.findViewById(R.id.lin_choise_action).performClick();
		assertEquals("先去添加动作库吧", ShadowToast.getTextOfLatestToast());
		assertEquals(FitGroupActivity.class.getName(), shadowOf(pick).getNextStartedActivity().getComponent().getClassName());
		Screens.click(pick, "确定");
		assertEquals("还没有选取动作哦~", ShadowToast.getTextOfLatestToast());

		FitPlanDetailsActivity detail = Robolectric.buildActivity(FitPlanDetailsActivity.class,
				new Intent().putExtra("schid", schid).putExtra("status", 1)).setup().get();
		settle();
		detail.findViewById(R.id.tv_mark_done).performClick();
		// An empty remark is refused and the plan stays at status 1; because the plan has no
		// student, its list is read with sid "".
		PlanSteps.edit(detail, "");
		assertEquals("点评内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(1, SignedUp.reply("scheduleList.php", "sid", "").getJSONArray("data").getJSONObject(0).getInt("status"));

		call("delSchedule.php", "schid", schid);
		// Opening the detail of a deleted plan, here with no status extra, shows the server's
		// 计划不存在 as a toast.
		Robolectric.buildActivity(FitPlanDetailsActivity.class, new Intent().putExtra("schid", schid)).setup();
		settle();
		assertEquals("计划不存在", ShadowToast.getTextOfLatestToast());
	}
}
