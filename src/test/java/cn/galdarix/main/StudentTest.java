/*
 * Drives the coach's student screens under Robolectric against ApiServer, then reads back what the
 * server stored through studentInfo.php in the app's own HTTP session. Adding a student goes
 * through AddStudentPhone: type the phone, request a captcha, type the code, press next. Because
 * the requests finish off the main thread, the tests wait on toasts, on the activity finishing, or
 * on the server's answer before asserting. Other tests fill in StudentApprove through its wheel
 * dialogs, open each screen from StudentManagerActivity with a locally built Student, and edit and
 * save numbers on WatchStudentApprove. Tests that call the server sign up a coach first, so the
 * session the requests ride on is a coach's.
 */
package cn.galdarix.main;

import static cn.galdarix.main.Coaching.edit;
import static cn.galdarix.main.Coaching.next;
import static cn.galdarix.main.Coaching.pick;
import static cn.galdarix.main.Coaching.toastIs;
import static cn.galdarix.main.Coaching.type;
import static cn.galdarix.main.SignedUp.post;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.galdarix.libs.wheelwidget.WheelView;
import cn.galdarix.main.activity.SetUserInfoDialog;
import cn.galdarix.main.activity.UserInfoActivity;
import cn.galdarix.main.activity.fitutils.AddStudentPhone;
import cn.galdarix.main.activity.fitutils.AssessResult;
import cn.galdarix.main.activity.fitutils.EffectResult;
import cn.galdarix.main.activity.fitutils.FitPlanListActivity;
import cn.galdarix.main.activity.fitutils.HealthResult;
import cn.galdarix.main.activity.fitutils.SportsResult;
import cn.galdarix.main.activity.fitutils.StudentApprove;
import cn.galdarix.main.activity.fitutils.StudentManagerActivity;
import cn.galdarix.main.activity.fitutils.StudentfHealthTrend;
import cn.galdarix.main.activity.fitutils.TestResult;
import cn.galdarix.main.activity.fitutils.ThreePhoto;
import cn.galdarix.main.activity.fitutils.WatchStudentApprove;
import cn.galdarix.main.domain.Student;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;

/** Adding a student by phone, filling in the profile, the student's own screen and profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudentTest {

	/**
	 * Declared to throw Exception, which a BooleanSupplier cannot, so callers inside Screens.await
	 * wrap it in a RuntimeException; a reply without a data object throws.
	 */
	static JSONObject studentInfo(String sid) throws Exception {
		return SignedUp.get("studentInfo.php?sid=" + sid).getJSONObject("data");
	}

	/**
	 * Throws ClassCastException if id names a view that is not a TextView, and
	 * NullPointerException if the activity has no such view.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A fresh AddStudentPhone is built on each call. The code is typed only after the sent toast
	 * appears, because ApiServer.lastCaptcha can only return a code once the captcha request has
	 * reached the server. With rightCode false a fixed code is typed, and the callers expect the
	 * server to refuse it.
	 */
	private static AddStudentPhone addByPhone(String mobile, boolean rightCode) {
		AddStudentPhone add = Robolectric.buildActivity(AddStudentPhone.class).setup().get();
		type(add, R.id.et_phone, mobile);
		Screens.click(add, "获取验证码");
		Screens.await(() -> toastIs("验证码已发送"));
		type(add, R.id.et_auth, rightCode ? ApiServer.lastCaptcha(mobile) : "000000x");
		Screens.click(add, "下一步");
		Coaching.closeWindow(add);
		return add;
	}

	/**
	 * A new number with no group made beforehand: the screen finishes with the auto-registration
	 * toast, starts StudentApprove with the new sid, and the server files the student under
	 * "我的学员".
	 */
	@Test
	public void addStudentByPhoneMakesTheirGroup() throws Exception {
		Coaching.signUpCoach();
		AddStudentPhone add = addByPhone(SignedUp.newMobile(), true);
		// The toast is read only after the finish, since both follow the reply to the add request.
		Screens.await(() -> add.isFinishing());
		assertEquals("学员自动注册，密码默认为是验证码", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		String sid = next(add, StudentApprove.class).getIntent().getStringExtra("sid");
		// Polled with a fresh GET on each pass, because the group assignment may land after the
		// screen has already moved on.
		Screens.await(() -> {
			try {
				return "我的学员".equals(studentInfo(sid).getString("groupName"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * registered is made before the coach signs up, so it is an existing account at the time it is
	 * added; with "早班" created first, the student joins that group instead of the default one.
	 */
	@Test
	public void addedStudentJoinsTheFirstGroupAndWrongCodeIsRefused() throws Exception {
		String registered = Coaching.signUp();
		Coaching.signUpCoach();
		post("addSgroup.php", "name", "早班");
		// Uses a different new number; only the refusal toast is awaited, and this screen is then
		// left as it is.
		AddStudentPhone wrong = addByPhone(SignedUp.newMobile(), false);
		Screens.await(() -> toastIs("验证码错误"));
		AddStudentPhone add = addByPhone(registered, true);
		Screens.await(() -> add.isFinishing());
		String sid = next(add, StudentApprove.class).getIntent().getStringExtra("sid");
		Screens.await(() -> {
			try {
				return "早班".equals(studentInfo(sid).getString("groupName"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * The form refuses "下一步" until every field is set, and then saves to the server and opens
	 * ThreePhoto for the same sid.
	 */
	@Test
	public void fillInStudentThenPhotos() throws Exception {
		Coaching.signUpCoach();
		String sid = SignedUp.addStudent(SignedUp.newMobile());
		StudentApprove form = Robolectric.buildActivity(StudentApprove.class, new Intent().putExtra("sid", sid)).setup().get();
		edit(form, R.id.ll_student_name, "王五");
		Screens.click(form, "下一步");
		assertEquals("请输入完整信息", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Wheel item 2 of the blood-type picker ends up stored as "AB" in the final assertion; the
		// empty lambdas that follow accept each picker's default.
		pick(form, form.findViewById(R.id.ll_student_blood), d -> ((WheelView) d.findViewById(R.id.weight)).setCurrentItem(2));
		pick(form, form.findViewById(R.id.ll_student_birth), d -> {
		});
		pick(form, form.findViewById(R.id.ll_student_height), d -> {
		});
		pick(form, form.findViewById(R.id.ll_student_weight), d -> {
		});
		// Cleared so the next assertion can only see a toast from this click, not the identical
		// one shown earlier.
		org.robolectric.shadows.ShadowToast.reset();
		Screens.click(form, "下一步");
		assertEquals("no gender picked", "请输入完整信息", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Picking female is what the server stores as gender 2 in the final check.
		pick(form, form.findViewById(R.id.ll_student_gender), d -> d.findViewById(R.id.female).performClick());
		// Read from the form before saving, so the server's values are compared with what the
		// screen showed; height and weight are compared with their "cm" and "kg" suffixes added
		// back.
		String birth = text(form, R.id.studentbirth), height = text(form, R.id.studentheight), weight = text(form, R.id.studentweight);
		Screens.click(form, "下一步");
		Screens.await(() -> form.isFinishing());
		assertEquals(sid, next(form, ThreePhoto.class).getIntent().getStringExtra("sid"));
		JSONObject s = studentInfo(sid);
		assertEquals("王五 2 AB " + birth + " " + height + " " + weight, s.getString("name") + " " + s.getString("gender") + " "
				+ s.getString("bloodType") + " " + s.getString("birth") + " " + s.getString("height") + "cm " + s.getString("weight") + "kg");
	}

	/**
	 * No server is used here: a Student carrying sid 77 and uid 88 is passed in as an extra.
	 * targets and buttons are parallel arrays, so button i must start targets[i]; any new entry
	 * has to go into both arrays at the same index.
	 */
	@Test
	public void oneStudentOpensEachScreenWithTheStudent() throws Exception {
		Student student = new Student();
		student.setSid("77");
		student.setUid("88");
		student.setName("周八");
		student.setGender(1);
		student.setBirth("0000-00-00");
		student.setHeight("180");
		student.setWeight("75");
		StudentManagerActivity manager = Robolectric.buildActivity(StudentManagerActivity.class,
				new Intent().putExtra("student", student)).setup().get();
		assertEquals("周八", text(manager, R.id.tv_nickname));
		Class<?>[] targets = { FitPlanListActivity.class, EffectResult.class, SportsResult.class, TestResult.class,
				AssessResult.class, HealthResult.class, StudentfHealthTrend.class, WatchStudentApprove.class };
		String[] buttons = { "计划管理", "效果评估", "体适能评估", "专项测试评估", "考核测试", "身体目标", "体适能趋势", "学员资料" };
		for (int i = 0; i < buttons.length; i++) {
			Screens.click(manager, buttons[i]);
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// start caused by its own click.
			Intent started = shadowOf(manager).getNextStartedActivity();
			assertEquals(targets[i].getName(), started.getComponent().getClassName());
			assertEquals("77", ((Student) started.getSerializableExtra("student")).getSid());
		}
		// The avatar opens the user's profile by uid, not by the student's sid.
		manager.findViewById(R.id.ci_avatar).performClick();
		Intent profile = shadowOf(manager).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("88", profile.getStringExtra("uid"));
	}

	/**
	 * Only the sid is set and nobody is signed in: the birth and photo rows still start their
	 * screens before any profile has loaded.
	 */
	@Test
	public void profileNotYetLoadedOpensTheBirthAndPhotoRows() throws Exception {
		Student student = new Student();
		student.setSid("0");
		WatchStudentApprove profile = Robolectric.buildActivity(WatchStudentApprove.class,
				new Intent().putExtra("student", student)).setup().get();
		profile.findViewById(R.id.ll_student_birth).performClick();
		assertEquals(SetUserInfoDialog.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		profile.findViewById(R.id.ll_student_photo).performClick();
		assertEquals("0", ((Student) shadowOf(profile).getNextStartedActivity().getSerializableExtra("student")).getSid());
	}

	/**
	 * The profile is written straight to the server first, and the screen is then opened to load
	 * it.
	 */
	@Test
	public void studentProfileEditsAndSavesNumbers() throws Exception {
		Coaching.signUpCoach();
		String sid = SignedUp.addStudent(SignedUp.newMobile());
		post("modifyStudentInfo.php", "sid", sid, "name", "吴九", "gender", "1", "bloodType", "O", "birth", "1990-05-06",
				"height", "175", "weight", "68");
		Student student = new Student();
		student.setSid(sid);
		WatchStudentApprove profile = Robolectric.buildActivity(WatchStudentApprove.class,
				new Intent().putExtra("student", student)).setup().get();
		Screens.await(() -> "吴九".equals(text(profile, R.id.studentname)));
		assertEquals("175cm", text(profile, R.id.studentheight));
		// "O" maps to wheel item 3, next to "AB" at item 2 in the form test above.
		pick(profile, profile.findViewById(R.id.ll_student_blood), d -> assertEquals(3,
				((WheelView) d.findViewById(R.id.weight)).getCurrentItem()));
		// Two items up from the stored 68 shows "70kg", one kilogram per wheel item.
		pick(profile, profile.findViewById(R.id.ll_student_weight), d -> {
			WheelView wheel = (WheelView) d.findViewById(R.id.weight);
			wheel.setCurrentItem(wheel.getCurrentItem() + 2);
		});
		assertEquals("70kg", text(profile, R.id.studentweight));
		Screens.click(profile, "确认修改");
		Screens.await(() -> toastIs("修改成功!"));
		JSONObject s = studentInfo(sid);
		// Only the weight changed; the height and blood type saved unchanged show that the whole
		// form is sent back.
		assertEquals("175 70 O", s.getString("height") + " " + s.getString("weight") + " " + s.getString("bloodType"));
	}
}
