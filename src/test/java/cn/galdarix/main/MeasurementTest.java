/*
 * Tests the coach's measurement screens for one student: recording a measurement and its errors,
 * the comparison of the last two, the score screens that lead to a target, the prescription, body
 * targets, and two ways of paging through trends. Each test gets a passed coach and a student from
 * coachWithStudent, and seeds data by posting to the endpoints the screens use. It drives screens
 * with enter, which fills a labelled row through the DialogUtils it opens, and follows each start
 * with next. Results are read from TextViews, MyACache entries, MyChartView's map field and server
 * replies.
 */
package cn.galdarix.main;

import static cn.galdarix.main.SignedUp.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galdarix.main.activity.fitutils.AssessResult;
import cn.galdarix.main.activity.fitutils.EffectResult;
import cn.galdarix.main.activity.fitutils.HealthResult;
import cn.galdarix.main.activity.fitutils.HealthTrend;
import cn.galdarix.main.activity.fitutils.MyChartView;
import cn.galdarix.main.activity.fitutils.SportsRecipe;
import cn.galdarix.main.activity.fitutils.SportsResult;
import cn.galdarix.main.activity.fitutils.StudentListActivity;
import cn.galdarix.main.activity.fitutils.StudentManagerActivity;
import cn.galdarix.main.activity.fitutils.StudentfBulmonaryTrend;
import cn.galdarix.main.activity.fitutils.StudentfFatTrend;
import cn.galdarix.main.activity.fitutils.StudentfHealthTrend;
import cn.galdarix.main.activity.fitutils.StudentfWaistlineTrend;
import cn.galdarix.main.activity.fitutils.TestResult;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.utils.DialogUtils;
import cn.galdarix.main.utils.MyACache;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 12, coach side: measurements, their comparison, scores and targets, and the trends of one student. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasurementTest {
	/**
	 * The fourteen row labels of EffectResult, in the order the tests fill them. The first test
	 * types 60 + index into each, so 肺活量 at index 3 gets 63, 体重 at 4 gets 64 and 脂肪含量 at 12 gets
	 * 72.
	 */
	static final String[] EFFECT_ROWS = { "安静心率", "血压（高压）", "血压（低压）", "肺活量（ml）", "体重（kg）", "胸围（cm）",
			"腰围（cm）", "臀围（cm）", "大腿上部（cm）", "大腿下部（cm）", "手臂上部（cm）", "手臂下部（cm）", "脂肪含量", "基础代谢" };

	/**
	 * Ends every test logged out, since the next test in the sandbox starts from the same
	 * application state.
	 */
	@After
	public void logOut() {
		MainApplication.getInstance().logout(null);
	}

	@Test
	public void recordMeasurementThenSeeItAsTheLatest() {
		Student student = coachWithStudent(null);
		StudentManagerActivity manager = build(StudentManagerActivity.class, new Intent().putExtra("student", student));
		Screens.click(manager, "效果评估");
		EffectResult effect = next(manager, EffectResult.class);
		for (int i = 0; i < EFFECT_ROWS.length; i++) enter(effect, EFFECT_ROWS[i], String.valueOf(60 + i));
		Screens.click(effect, "提交");
		// The submit is not finished when the click returns, so the test waits for the next start
		// before taking it.
		Screens.await(() -> shadowOf(effect).peekNextStartedActivity() != null);
		AssessResult assess = next(effect, AssessResult.class);
		Screens.await(() -> "64".contentEquals(text(assess, R.id.new_weight)));
		assertEquals("63", text(assess, R.id.new_pulmonary).toString());
		assertEquals("72", text(assess, R.id.new_fat).toString());
	}

	@Test
	public void errorsOfAMeasurement() {
		Student student = coachWithStudent(null);
		EffectResult effect = build(EffectResult.class, new Intent().putExtra("student", student));
		// With one row of fourteen filled, the submit is refused on the spot with a toast.
		enter(effect, "体重（kg）", "70");
		Screens.click(effect, "提交");
		assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
		// Sid 0 gets past the local check, but the server rejects it, so only a toast follows and
		// no screen starts.
		student.setSid("0");
		EffectResult unknown = build(EffectResult.class, new Intent().putExtra("student", student));
		for (String row : EFFECT_ROWS) enter(unknown, row, "70");
		Screens.click(unknown, "提交");
		Screens.await(() -> "学员不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(unknown).peekNextStartedActivity());
	}

	@Test
	public void compareThePreviousAndTheLatest() {
		Student student = coachWithStudent(null);
		measure(student, "72", "20");
		measure(student, "71", "19");
		measure(student, "70", "18");
		// Type catch sets the latest measurement against the one before: of 72, 71 and 70, it
		// shows 70 as new and 71 with fat 19 as last, and it caches those two under AssessResult
		// plus the sid.
		AssessResult assess = build(AssessResult.class, new Intent().putExtra("student", student).putExtra("type", "catch"));
		Screens.await(() -> "70".contentEquals(text(assess, R.id.new_weight)));
		assertEquals("71", text(assess, R.id.last_weight).toString());
		assertEquals("19", text(assess, R.id.last_fat).toString());
		List<?> cached = new MyACache(assess).readObject("AssessResult" + student.getSid());
		assertEquals(2, cached.size());
		assess.findViewById(R.id.btn_post_effect).performClick();
		assertEquals(student.getSid(), ((Student) next(assess, EffectResult.class).getIntent()
				.getSerializableExtra("student")).getSid());

		// Type stu hides the button that records a new measurement.
		AssessResult own = build(AssessResult.class, new Intent().putExtra("student", student).putExtra("type", "stu"));
		assertEquals(View.GONE, own.findViewById(R.id.btn_post_effect).getVisibility());
	}

	@Test
	public void scoresLeadToTheTargetOfThatStudent() throws Exception {
		Student student = coachWithStudent(null);
		StudentManagerActivity manager = build(StudentManagerActivity.class, new Intent().putExtra("student", student));
		Screens.click(manager, "专项测试评估");
		TestResult test = next(manager, TestResult.class);
		enter(test, "俯卧撑", "80");
		// enter updates the row's value at once from the dialog's answer.
		assertEquals("80", text(test, R.id.push_up).toString());
		Screens.click(test, "下一步");
		SportsResult sports = next(test, SportsResult.class);
		enter(sports, "平衡力", "75");
		assertEquals("75", text(sports, R.id.balance).toString());
		Screens.click(sports, "下一步");
		HealthResult health = next(sports, HealthResult.class);
		// Reached through the scores, HealthResult hides ll_index4.
		assertEquals(View.GONE, health.findViewById(R.id.ll_index4).getVisibility());
		enter(health, "目标体重", "65");
		enter(health, "减脂目标", "6");
		enter(health, "目标周期", "3");
		enter(health, "增加肌肉", "2");
		Screens.click(health, "提交");
		Screens.await(() -> shadowOf(health).peekNextStartedActivity() != null);
		// The target typed on the last screen is what the server now holds for the student.
		assertEquals("65", target(student).getString("weight"));
	}

	@Test
	public void scoresAndPrescriptionAreKeptOnTheStudent() throws Exception {
		Student student = coachWithStudent(null);
		TestResult test = build(TestResult.class, new Intent().putExtra("student", student));
		enter(test, "俯卧撑", "80");
		Screens.click(test, "下一步");
		SportsResult sports = next(test, SportsResult.class);
		enter(sports, "平衡力", "75");
		Screens.click(sports, "下一步");
		SportsRecipe recipe = build(SportsRecipe.class, new Intent().putExtra("student", student));
		// The 运动目标 row is the label's parent; picking 减脂 in its dialog sets the aim.
		Coaching.pick(recipe, (View) Screens.find(recipe.getWindow().getDecorView(), "运动目标").getParent(),
				d -> Screens.click(d, "减脂"));
		Screens.click(recipe, "提交");
		// Polls the raw student record until all three saved fields appear, then compares their
		// values, with sportsAim trimmed.
		Screens.await(() -> {
			String info = post("studentInfo.php", "sid", student.getSid());
			return info.contains("pushUp") && info.contains("balance") && info.contains("sportsAim");
		});
		JSONObject info = StudentTest.studentInfo(student.getSid());
		assertEquals("80 75 减脂", info.getString("pushUp") + " " + info.getString("balance") + " "
				+ info.getString("sportsAim").trim());
	}

	@Test
	public void bodyTargetsShownEditedAndSaved() throws Exception {
		Student student = coachWithStudent(null);
		// Seeds a target on the server, so HealthResult starts with it shown and cached as one
		// entry under HealthResult plus the sid.
		post("addTarget.php", "sid", student.getSid(), "weight", "68", "fat", "5", "cycle", "4", "muscle", "1",
				"monthFat", "1.2");
		StudentManagerActivity manager = build(StudentManagerActivity.class, new Intent().putExtra("student", student));
		Screens.click(manager, "身体目标");
		HealthResult health = next(manager, HealthResult.class);
		Screens.await(() -> "68".contentEquals(text(health, R.id.goal_weight)));
		assertEquals("1.2", text(health, R.id.month_del).toString());
		assertEquals(1, new MyACache(health).<List<?>> readObject("HealthResult" + student.getSid()).size());

		// Clearing one field makes the submit fail locally with a toast.
		enter(health, "增加肌肉", "");
		Screens.click(health, "提交");
		assertEquals("请输入完整信息", ShadowToast.getTextOfLatestToast());
		enter(health, "目标体重", "64");
		enter(health, "减脂目标", "8");
		enter(health, "目标周期", "4");
		enter(health, "月均减脂", "2");
		enter(health, "增加肌肉", "3");
		Screens.click(health, "提交");
		Screens.await(() -> shadowOf(health).peekNextStartedActivity() != null);
		// A full submit leads back to StudentListActivity with a success toast. The server then
		// holds the five new values, joined here in the order weight, fat, cycle, monthFat,
		// muscle.
		assertEquals(StudentListActivity.class.getName(), shadowOf(health).getNextStartedActivity().getComponent().getClassName());
		assertEquals("录入成功!", ShadowToast.getTextOfLatestToast());
		JSONObject saved = target(student);
		assertEquals("64|8|4|2|3", saved.getString("weight") + "|" + saved.getString("fat") + "|" + saved.getString("cycle")
				+ "|" + saved.getString("monthFat") + "|" + saved.getString("muscle"));

		// A rebuilt screen must load the new weight.
		HealthResult again = build(HealthResult.class, new Intent().putExtra("student", student));
		Screens.await(() -> "64".contentEquals(text(again, R.id.goal_weight)));
	}

	@Test
	public void trendsCycleThroughTheFourMeasures() {
		Student student = coachWithStudent(null);
		measure(student, "72", "20");
		measure(student, "70", "18");
		StudentManagerActivity manager = build(StudentManagerActivity.class, new Intent().putExtra("student", student));
		Screens.click(manager, "体适能趋势");
		Activity trend = next(manager, StudentfHealthTrend.class);
		String[] titles = { "体重走势", "体脂走势", "腰围走势", "肺活量走势" };
		// Expected chart values at x 1 and 2 for each page: weight and fat come from the two
		// measurements, and waist and lung capacity are the fixed 80 and 3000 that measure posts.
		double[][] points = { { 72, 70 }, { 20, 18 }, { 80, 80 }, { 3000, 3000 } };
		// The screen each next button must start, in the order of titles: 体重 leads to 体脂, then 腰围,
		// then 肺活量, and back to 体重.
		Class<?>[] screens = { StudentfFatTrend.class, StudentfWaistlineTrend.class, StudentfBulmonaryTrend.class,
				StudentfHealthTrend.class };
		for (int i = 0; i < 4; i++) {
			// A fresh final local for the lambdas, since trend changes each round.
			Activity screen = trend;
			assertEquals(titles[i], text(screen, R.id.tv_trend).toString());
			Screens.await(() -> chart(screen.findViewById(R.id.trend)).size() == 2);
			assertEquals(points[i][0], chart(screen.findViewById(R.id.trend)).get(1d), 0);
			assertEquals(points[i][1], chart(screen.findViewById(R.id.trend)).get(2d), 0);
			screen.findViewById(R.id.btn_next).performClick();
			// Each next both finishes the current trend screen and starts the following one; after
			// four rounds, trend is a new StudentfHealthTrend.
			assertEquals(true, screen.isFinishing());
			trend = next(screen, screens[i].asSubclass(Activity.class));
		}
		// From the weight trend, previous must lead back to the lung capacity trend.
		trend.findViewById(R.id.btn_previous).performClick();
		assertEquals(StudentfBulmonaryTrend.class.getName(), shadowOf(trend).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void healthTrendPagesPlotTheStudentsData() {
		Student student = coachWithStudent(null);
		measure(student, "72", "20");
		measure(student, "70", "18");
		HealthTrend trend = build(HealthTrend.class, new Intent().putExtra("student", student));
		String[] titles = { "体脂走势", "腰围走势", "肺活量走势", "体重走势" };
		double[] first = { 20, 80, 3000, 72 };
		// Waits for the success toast of the data fetch before paging.
		Screens.await(() -> "获取成功!".equals(ShadowToast.getTextOfLatestToast()));
		for (int i = 0; i < 4; i++) {
			trend.findViewById(R.id.btn_next).performClick();
			assertEquals(titles[i], text(trend, R.id.tv_trend).toString());
			// After click i + 1 the shown page is fragment (i + 1) % 4: the clicks go to pages 1,
			// 2, 3 and back to 0, matching titles and first.
			Fragment page = ReflectionHelpers.<Fragment[]> getField(trend, "fragments")[(i + 1) % 4];
			// A page's view can be missing until that page is shown, so the wait checks it first.
			Screens.await(() -> page.getView() != null && chart(page.getView().findViewById(R.id.trend)).size() == 2);
			assertEquals(first[i], chart(page.getView().findViewById(R.id.trend)).get(1d), 0);
		}
	}

	// ---------------------------------------------------------------- helpers

	/** A passed coach (logged in through the session) with one new student; the Student as the list passes it. */
	static Student coachWithStudent(String studentMobile) {
		// Registers the coach, makes it a coach with card, club and two sports, adds the student
		// and fills the Student from studentInfo.php. A null studentMobile takes a new mobile.
		// Failures become AssertionErrors, so the tests need not declare them.
		try {
			String coach = SignedUp.register(SignedUp.newMobile(), "secret");
			SignedUp.becomeCoach(coach, "", "cardNo", "110101199001011234", "clubName", "健身房", "clubAddr", "北京", "sport1", "1",
					"sport2", "2");
			String sid = SignedUp.addStudent(studentMobile != null ? studentMobile : SignedUp.newMobile());
			JSONObject data = SignedUp.get("studentInfo.php?sid=" + sid).getJSONObject("data");
			Student student = new Student();
			student.setSid(sid);
			student.setUid(data.getString("uid"));
			student.setName(data.getString("name"));
			student.setBirth(data.getString("birth"));
			student.setHeight(data.getString("height"));
			student.setWeight(data.getString("weight"));
			return student;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** One measurement through the endpoint EffectResult posts to: weight and fat as given, the rest fixed. */
	static void measure(Student student, String weight, String fat) {
		// Waist 80 and lungCapacity 3000 are the values the trend tests expect on their last two
		// pages.
		post("addEffect.php", "sid", student.getSid(), "weight", weight, "fat", fat, "waist", "80", "lungCapacity", "3000",
				"chest", "90", "hip", "95", "legMax", "50", "legMin", "35", "armMax", "30", "armMin", "25", "bmr", "1500",
				"heartRate", "70", "bloodPressureMax", "120", "bloodPressureMin", "80");
	}

	/**
	 * Returns the data object of targetInfo.php and wraps failures as AssertionErrors.
	 */
	static JSONObject target(Student student) {
		try {
			return SignedUp.get("targetInfo.php?sid=" + student.getSid()).getJSONObject("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the row labelled label, types value into the DialogUtils it opens, taps 确定 and hands the answer back. */
	static void enter(Activity screen, String label, String value) {
		((View) Screens.find(screen.getWindow().getDecorView(), label).getParent()).performClick();
		Intent request = shadowOf(screen).getNextStartedActivity();
		DialogUtils dialog = build(DialogUtils.class, request);
		((EditText) dialog.findViewById(R.id.et_report)).setText(value);
		Screens.click(dialog, "确定");
		shadowOf(screen).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	static CharSequence text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}

	/**
	 * Reads MyChartView's map of x to y. A null map counts as empty, so waits on its size work
	 * before the chart has data.
	 */
	static HashMap<Double, Double> chart(View view) {
		HashMap<Double, Double> map = ReflectionHelpers.getField((MyChartView) view, "map");
		return map != null ? map : new HashMap<Double, Double>();
	}

	static <T extends Activity> T build(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Like Coaching.next, but it first asserts that something was started.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return build(type, intent);
	}
}
