/*
 * Exercises the student's own fitness screens. student() creates a new coach with this student and
 * lets the test act as the coach through an AsCoach callback. It then logs in as the student and
 * stores that user in MainApplication. open() enters StudentPlanListActivity from TrainActivity
 * the way a student does, and the other helpers read its list and fields, or drive the DialogUtils
 * picker screens, through shadows and reflection. logOut clears the stored user after each test.
 */
package cn.galdarix.main;

import static cn.galdarix.main.MeasurementTest.build;
import static cn.galdarix.main.MeasurementTest.coachWithStudent;
import static cn.galdarix.main.MeasurementTest.measure;
import static cn.galdarix.main.MeasurementTest.next;
import static cn.galdarix.main.MeasurementTest.text;
import static cn.galdarix.main.SignedUp.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.galdarix.main.activity.TrainActivity;
import cn.galdarix.main.activity.UserInfoActivity;
import cn.galdarix.main.activity.fitutils.AssessResult;
import cn.galdarix.main.activity.fitutils.HealthTrend;
import cn.galdarix.main.activity.fitutils.SportsRecipe;
import cn.galdarix.main.activity.fitutils.StuThreePhoto;
import cn.galdarix.main.activity.fitutils.StudentPlanDetailActivity;
import cn.galdarix.main.activity.fitutils.StudentPlanListActivity;
import cn.galdarix.main.activity.fitutils.StudentfHealthTrend;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.utils.DialogUtils;
import cn.galdarix.main.videorecord.SurfaceVideoView;
import cn.galdarix.main.videorecord.VideoPreviewActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 12, student side: my plans and my coach, one plan, my photos, and the menu to my trend, assessment and prescription. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudentOwnTest {

	@After
	public void logOut() {
		// Clears the stored user so the next test's student starts without this one's info.
		MainApplication.getInstance().logout(null);
	}

	@Test
	public void myPlansTenAPageAndMyCoach() throws Exception {
		String[] me = student(sid -> {
			// Twelve plans make one full page of 10 plus a second page of 2.
			for (int i = 1; i <= 12; i++) post("addSchedule.php", "name", "计划" + i, "stime", "2026-12-12 08:00", "sid", sid);
		});
		StudentPlanListActivity plans = open();
		Screens.await(() -> rows(plans) == 10);
		assertEquals(me[2], text(plans, R.id.tv_nickname).toString());
		assertTrue(Screens.find(plans.getWindow().getDecorView(), "计划12") != null);
		PullToRefreshListView list = (PullToRefreshListView) plans.findViewById(R.id.lv_fit_plan);
		// Calls the pull-up listener read by reflection instead of simulating a gesture.
		ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<ListView>> getField(list, "onRefreshListener2")
				.onPullUpToRefresh(list);
		Screens.await(() -> rows(plans) == 12);
		// limit 20 covers all 12 plans, so every plan is deleted on the server.
		JSONArray mine = SignedUp.reply("scheduleList.php", "sid", me[1], "limit", "20").getJSONArray("data");
		for (int i = 0; i < mine.length(); i++) SignedUp.call("delSchedule.php", "schid", mine.getJSONObject(i).getString("id"));
		StudentPlanListActivity reopened = open();
		// The reopened screen must show the server's empty list, not the earlier rows.
		Screens.await(() -> rows(reopened) == 0);

		// The avatar opens the coach's profile, whose uid is me[3].
		plans.findViewById(R.id.ci_avatar).performClick();
		assertEquals(me[3], next(plans, UserInfoActivity.class).getIntent().getStringExtra("uid"));
	}

	@Test
	public void beforeMyInfoArrivesCoachRefreshAndMenuDoNotCrash() throws Exception {
		String[] me = student(sid -> {});
		// AsyncTasks never run, so the student's info never arrives. The avatar, a pull-down and
		// the menu button must still not crash.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		StudentPlanListActivity plans = open();
		plans.findViewById(R.id.ci_avatar).performClick();
		// Even without loaded info, the avatar opens the coach's profile.
		assertEquals(me[3], shadowOf(plans).getNextStartedActivity().getStringExtra("uid"));
		PullToRefreshListView list = (PullToRefreshListView) plans.findViewById(R.id.lv_fit_plan);
		ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<ListView>> getField(list, "onRefreshListener2")
				.onPullDownToRefresh(list);
		plans.findViewById(R.id.iv_add_fitplan).performClick();
		// The menu stays hidden until the student is known.
		assertEquals(View.GONE, plans.findViewById(R.id.lv_student_manage).getVisibility());
	}

	@Test
	public void withoutAStudentRecordTheWaitEndsWithTheServersWord() throws Exception {
		// A user who is not a student: the server answers 您还不是学员, and the progress dialog must be
		// dismissed after the toast.
		Coaching.signUp();
		StudentPlanListActivity plans = build(StudentPlanListActivity.class, new Intent());
		Screens.await(() -> ShadowToast.showedToast("您还不是学员"));
		assertFalse(ReflectionHelpers.<android.app.Dialog> getField(plans, "progress").isShowing());
	}

	@Test
	public void onePlanReadOnlyWithItsVideo() throws Exception {
		String[] url = new String[1];
		student(sid -> {
			// As the coach: create 晨练, attach an empty video, mark it done with a remark, then add
			// a second, pending plan 拉伸.
			String schid = new JSONObject(post("addSchedule.php", "name", "晨练", "stime", "2026-12-12 07:00", "sid", sid))
					.getJSONObject("data").getString("schid");
			File video = File.createTempFile("plan", ".mp4");
			// An empty file is enough for the upload.
			new FileOutputStream(video).close();
			url[0] = SignedUp.data(CommonUtils.uploadVideo(Constant.URL_HOST + "uploadScheduleVideo.php?schid=" + schid,
					video.getPath(), "video", percent -> {})).getString("url");
			post("setScheduleStatus.php", "schid", schid, "remark", "好");
			post("addSchedule.php", "name", "拉伸", "stime", "2026-12-12 08:00", "sid", sid);
		});
		Content.media(url[0], 1000);
		StudentPlanListActivity plans = open();
		Screens.await(() -> rows(plans) == 2);
		View row = Screens.find(plans.getWindow().getDecorView(), "晨练");
		while (row.getId() != R.id.lin_item) row = (View) row.getParent();
		row.performClick();
		StudentPlanDetailActivity plan = next(plans, StudentPlanDetailActivity.class);
		Screens.await(() -> "晨练".contentEquals(text(plan, R.id.tv_plan_name)));
		assertEquals("2026-12-12 07:00", text(plan, R.id.tv_plan_time).toString());
		AdapterView<?> videos = (AdapterView<?>) plan.findViewById(R.id.gv_fitplan_video);
		assertEquals(1, videos.getAdapter().getCount());
		// Tapping the plan's video opens the preview with a local .mp4 path.
		videos.performItemClick(null, 0, 0);
		Intent preview = shadowOf(plan).getNextStartedActivity();
		assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertTrue(preview.getStringExtra("path").endsWith(".mp4"));

		// The done plan's row plays its video; recycled for the pending plan, it hides and stops it.
		View item = row;
		while (!(item.getParent() instanceof ListView)) item = (View) item.getParent();
		ListView list = (ListView) item.getParent();
		SurfaceVideoView played = item.findViewById(R.id.sv_videoview);
		// 300 ms of main-looper time lets the done plan's video start playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(played.isPlaying());
		// Rebinding the same row view at 拉伸's position mimics recycling; the video it was playing
		// must stop.
		list.getAdapter().getView(list.getPositionForView(Screens.find(list, "拉伸")), item, list);
		assertFalse(played.isPlaying());
	}

	@Test
	public void myMenuOpensMyTrendAssessmentAndPhotos() throws Exception {
		String[] me = student(sid -> {
			// As the coach, uploads a 20x20 red PNG as the student's photo of type 1.
			File photo = File.createTempFile("front", ".jpg");
			Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
			red.eraseColor(Color.RED);
			try (FileOutputStream out = new FileOutputStream(photo)) {
				red.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			CommonUtils.uploadImage(Constant.URL_HOST + "uploadSpic.php?sid=" + sid + "&type=1", photo.getPath(), "spic",
					percent -> {});
		});
		StudentPlanListActivity plans = open();
		// The "student" field is set once my info arrives, and the menu entries need it.
		Screens.await(() -> student(plans) != null);
		plans.findViewById(R.id.iv_add_fitplan).performClick();
		assertEquals(View.VISIBLE, plans.findViewById(R.id.lv_student_manage).getVisibility());
		Screens.click(plans, "体适能趋势");
		// Each menu entry passes my Student as the "student" extra.
		assertEquals(me[1], sid(next(plans, StudentfHealthTrend.class)));
		Screens.click(plans, "考核结果");
		AssessResult assess = next(plans, AssessResult.class);
		// The assessment opens with type "stu" and hides its post button.
		assertEquals("stu", assess.getIntent().getStringExtra("type"));
		assertEquals(View.GONE, assess.findViewById(R.id.btn_post_effect).getVisibility());
		Screens.click(plans, "体态照片");
		StuThreePhoto photos = next(plans, StuThreePhoto.class);
		ImageView front = (ImageView) photos.findViewById(R.id.iv_fontphoto);
		// Waits until the front photo has loaded and its first pixel is the uploaded red.
		Screens.await(() -> front.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) front.getDrawable()).getBitmap().getPixel(0, 0) == Color.RED);
	}

	@Test
	public void prescriptionThenHealthTrendOfTheSameStudent() throws Exception {
		// As the coach, records one measurement; measure needs only the sid.
		String[] me = student(sid -> measure(sidOnly(sid), "66", "15"));
		StudentPlanListActivity plans = open();
		Screens.await(() -> student(plans) != null);
		plans.findViewById(R.id.iv_add_fitplan).performClick();
		Screens.click(plans, "运动处方");
		SportsRecipe recipe = next(plans, SportsRecipe.class);
		// Each row opens DialogUtils as an activity, so the test builds that activity from the
		// started intent.
		DialogUtils aim = dialog(recipe, "运动目标");
		Screens.click(aim, "减脂");
		// Confirming returns the dialog's result to the recipe screen, which shows the chosen aim.
		answer(recipe, aim);
		assertEquals("减脂", text(recipe, R.id.sports_aim).toString().trim());
		String[] rows = { "运动风险", "运动时间", "运动频率", "运动强度" };
		// Confirming without a choice yields entry 2 of each option array, which the matching row
		// then shows.
		String[] middle = { Constant.SPORT_DANGER[2], Constant.SPORT_TIME[2], Constant.SPORT_RATE[2], Constant.SPORT_STREANGTH[2] };
		int[] ids = { R.id.sports_danger, R.id.sports_time, R.id.sports_rate, R.id.sports_strength };
		for (int i = 0; i < rows.length; i++) {
			answer(recipe, dialog(recipe, rows[i]));
			assertEquals(middle[i], text(recipe, ids[i]).toString());
		}
		// Submitting opens HealthTrend for the same student, whose fattrend list picks up the one
		// measurement.
		Screens.click(recipe, "提交");
		HealthTrend trend = next(recipe, HealthTrend.class);
		assertEquals(me[1], sid(trend));
		Screens.await(() -> ReflectionHelpers.<java.util.List<?>> getField(trend, "fattrend").size() == 1);
	}

	// ---------------------------------------------------------------- helpers

	interface AsCoach {
		/**
		 * Lets the coach-side callback throw checked exceptions.
		 */
		void run(String sid) throws Exception;
	}

	/** A student of a new coach, who first does asCoach; then logged in as the student: { uid, sid, coach's nickname, coach's uid }. */
	private static String[] student(AsCoach asCoach) throws Exception {
		String mobile = SignedUp.newMobile();
		// The student registers first, so the account exists before the coach adds that mobile.
		String uid = SignedUp.register(mobile, "secret");
		Student student = coachWithStudent(mobile);
		// Runs while the session still belongs to the coach.
		asCoach.run(student.getSid());
		// Logs in as the student; the login reply supplies puid, utype and nickname.
		JSONObject info = new JSONObject(post("login.php", "mobile", mobile, "password", "secret")).getJSONObject("data");
		User user = new User();
		user.setUid(uid);
		user.setMobile(mobile);
		user.setPuid(info.getString("puid"));
		user.setUtype(info.getInt("utype"));
		user.setNick(info.getString("nickname"));
		// Saving the user makes MainApplication treat the session as this student.
		MainApplication.getInstance().saveMyInfo(user);
		// puid holds the coach's uid, which is used to fetch the coach's nickname.
		JSONObject puid = new JSONObject(CommonUtils.httpGetData(Constant.URL_HOST + "userDetailInfo.php?uid=" + info.getString("puid")))
				.getJSONObject("data");
		return new String[] { uid, student.getSid(), puid.getString("nickname"), puid.getString("uid") };
	}

	/** From TrainActivity, as a student (utype 3) enters. */
	private static StudentPlanListActivity open() {
		// The student button of TrainActivity opens the plan list.
		TrainActivity train = build(TrainActivity.class, new Intent());
		train.findViewById(R.id.but_im_study).performClick();
		return next(train, StudentPlanListActivity.class);
	}

	private static int rows(StudentPlanListActivity plans) {
		ListView list = ((PullToRefreshListView) plans.findViewById(R.id.lv_fit_plan)).getRefreshableView();
		// The adapter count includes header and footer views, so they are subtracted to count
		// plans only.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static Student student(StudentPlanListActivity plans) {
		// Null until the student's info has loaded.
		return ReflectionHelpers.getField(plans, "student");
	}

	private static Student sidOnly(String sid) {
		// A Student holding only a sid, which is all measure needs.
		Student s = new Student();
		s.setSid(sid);
		return s;
	}

	private static String sid(Activity screen) {
		// Reads the sid of the "student" extra the screen was opened with.
		return ((Student) screen.getIntent().getSerializableExtra("student")).getSid();
	}

	private static DialogUtils dialog(Activity screen, String label) {
		((View) Screens.find(screen.getWindow().getDecorView(), label).getParent()).performClick();
		return build(DialogUtils.class, shadowOf(screen).getNextStartedActivity());
	}

	private static void answer(Activity screen, DialogUtils dialog) {
		Screens.click(dialog, "确定");
		// Delivers the dialog's result code and intent to the screen, as if the dialog activity
		// had finished.
		shadowOf(screen).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}
}
