/*
 * Robolectric tests of the student and coach role flows: each test signs up through Coaching, then
 * drives MiddleApporveActivity, CoachPhoneActivity, CoachApprove or CoachApproveinfo and checks
 * the screens or the record returned by coachInfo.php. Review decisions are set on the server with
 * ApiServer.reviewCoach, and the SMS code is read back with ApiServer.lastCaptcha. stamp() turns
 * the status image into its drawable resource id, so tests can wait for the audit, pass or no_pass
 * stamps. Skill codes on the server are one more than the index in R.array.skill1.
 */
package cn.galdarix.main;

import static cn.galdarix.main.Coaching.edit;
import static cn.galdarix.main.Coaching.next;
import static cn.galdarix.main.Coaching.pick;
import static cn.galdarix.main.Coaching.toastIs;
import static cn.galdarix.main.Coaching.type;
import static cn.galdarix.main.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.galdarix.libs.wheelwidget.WheelView;
import cn.galdarix.main.activity.MiddleApporveActivity;
import cn.galdarix.main.activity.TrainActivity;
import cn.galdarix.main.activity.fitutils.CoachApprove;
import cn.galdarix.main.activity.fitutils.CoachApproveinfo;
import cn.galdarix.main.activity.fitutils.CoachPhoneActivity;
import cn.galdarix.main.activity.fitutils.StudentListActivity;
import cn.galdarix.main.activity.fitutils.StudentPlanListActivity;
import cn.galdarix.main.domain.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;

/** Roles and coach certification: MiddleApporveActivity, CoachPhoneActivity, CoachApprove, CoachApproveinfo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoachTest {

	/** The student-mode re-login stores a password: log out so later tests (the launcher) start logged out. */
	@After
	public void logOut() {
		// Saving an empty User replaces the stored account and its password.
		MainApplication.getInstance().saveMyInfo(new User());
	}

	/**
	 * Returns 0 while no drawable is set, otherwise the resource id it was created from, for
	 * comparison with R.drawable ids.
	 */
	private static int stamp(Activity middle) {
		Drawable stamp = ((ImageView) middle.findViewById(R.id.img_state)).getDrawable();
		return stamp == null ? 0 : shadowOf(stamp).getCreatedFromResId();
	}

	/**
	 * The data object of the current account's coach record.
	 */
	private static JSONObject coachInfo() throws Exception {
		return SignedUp.get("coachInfo.php").getJSONObject("data");
	}

	/** Fills every row of the form but the gender. */
	private static void fill(CoachApprove form) {
		edit(form, R.id.ll_name, "李明");
		edit(form, R.id.ll_idcard, "110101199001011234");
		edit(form, R.id.ll_gym, "星光健身");
		edit(form, R.id.ll_address, "长安街1号");
		// Picks wheel index 3 in the skill dialog; the server later stores it as sport1 4.
		pick(form, form.findViewById(R.id.ll_skill1), d -> ((WheelView) d.findViewById(R.id.weight)).setCurrentItem(3));
		edit(form, R.id.ll_award_information, "全国冠军");
		edit(form, R.id.ll_personal, "十年经验");
	}

	@Test
	public void becomeCoachAfterPhoneCheck() throws Exception {
		Coaching.signUp();
		Activity train = Robolectric.buildActivity(TrainActivity.class).setup().get();
		Screens.click(train, "我是教练");
		MiddleApporveActivity middle = next(train, MiddleApporveActivity.class);
		// A new account has no certification yet, and the middle screen reports this with a toast.
		Screens.await(() -> toastIs("您还没有提交教练认证"));
		middle.findViewById(R.id.lin_cocach).performClick();

		CoachPhoneActivity phone = next(middle, CoachPhoneActivity.class);
		String checked = SignedUp.newMobile();
		type(phone, R.id.et_phone, checked);
		Screens.click(phone, "获取验证码");
		Screens.await(() -> toastIs("验证码已发送"));
		// Uses the code the server last issued for that mobile, so the phone check passes.
		type(phone, R.id.et_auth, ApiServer.lastCaptcha(checked));
		Screens.click(phone, "下一步");
		Coaching.closeWindow(phone);

		CoachApprove form = next(phone, CoachApprove.class);
		fill(form);
		pick(form, form.findViewById(R.id.ll_sex), d -> d.findViewById(R.id.female).performClick());
		assertEquals("瑜伽", ((TextView) form.findViewById(R.id.skill1)).getText().toString());
		Screens.click(form, "提交");
		// Submitting is expected to close the form and open the middle screen again.
		Screens.await(() -> form.isFinishing());

		MiddleApporveActivity review = next(form, MiddleApporveActivity.class);
		Screens.await(() -> stamp(review) == R.drawable.audit);
		JSONObject coach = coachInfo();
		// The female button is stored as gender 2, and wheel index 3 is stored as sport1 4.
		assertEquals("李明 " + checked + " 2 4 全国冠军 十年经验", coach.getString("name") + " " + coach.getString("mobile") + " "
				+ coach.getString("gender") + " " + coach.getString("sport1") + " " + coach.getString("award") + " "
				+ coach.getString("descript"));

		ApiServer.reviewCoach(MainApplication.getInstance().getMyInfo().getUid(), true);
		// Rebuilt from the same intent after approval, so the stamp reflects the new review state.
		MiddleApporveActivity passed = Robolectric.buildActivity(MiddleApporveActivity.class, review.getIntent()).setup().get();
		Screens.await(() -> stamp(passed) == R.drawable.pass);
		passed.findViewById(R.id.lin_cocach).performClick();
		// Once a coach has passed review, the coach entry opens the student list.
		assertEquals(StudentListActivity.class.getName(), started(passed));
	}

	@Test
	public void formWithoutGenderOrWithAWrongCodeIsRefused() throws Exception {
		Coaching.signUp();
		CoachPhoneActivity phone = Robolectric.buildActivity(CoachPhoneActivity.class).setup().get();
		String other = SignedUp.newMobile();
		type(phone, R.id.et_phone, other);
		Screens.click(phone, "获取验证码");
		Screens.await(() -> toastIs("验证码已发送"));
		// Appending "9" makes the code wrong, so the server must reject the submission.
		type(phone, R.id.et_auth, ApiServer.lastCaptcha(other) + "9");
		Screens.click(phone, "下一步");
		Coaching.closeWindow(phone);
		CoachApprove form = next(phone, CoachApprove.class);
		fill(form);
		Screens.click(form, "提交");
		// Without a gender the form is refused locally, before any request.
		assertEquals("请输入完整信息", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		pick(form, form.findViewById(R.id.ll_sex), d -> d.findViewById(R.id.male).performClick());
		Screens.click(form, "提交");
		Screens.await(() -> toastIs("验证码错误"));
		// The server still has no coach record after both refusals.
		assertEquals("您还没有提交教练认证", SignedUp.get("coachInfo.php").getString("errorMsg"));
	}

	@Test
	public void refusedCoachSeesStampAndReopensFilledForm() throws Exception {
		Coaching.signUp();
		// The record is posted directly rather than through the form; sport1 2 maps to index 1 of
		// the skill list.
		SignedUp.post("addCoach.php", "name", "赵六", "gender", "1", "sport1", "2", "sport2", "0");
		ApiServer.reviewCoach(MainApplication.getInstance().getMyInfo().getUid(), false);
		MiddleApporveActivity middle = Robolectric.buildActivity(MiddleApporveActivity.class,
				new Intent().putExtra("approve", "cocach")).setup().get();
		Screens.await(() -> stamp(middle) == R.drawable.no_pass);
		middle.findViewById(R.id.lin_cocach).performClick();
		CoachApprove form = next(middle, CoachApprove.class);
		assertEquals("赵六", ((TextView) form.findViewById(R.id.nickname)).getText().toString());
		// The reopened form is filled from the refused record, with the name and the skill label
		// for code 2.
		assertEquals("室外健身", ((TextView) form.findViewById(R.id.skill1)).getText().toString());
	}

	@Test
	public void myCertificationNamesTheSkills() throws Exception {
		Coaching.signUp();
		SignedUp.post("addCoach.php", "name", "孙七", "cardNo", "1234", "clubName", "健身房", "clubAddr", "某路", "gender",
				"2", "sport1", "3", "sport2", "0", "award", "金牌", "descript", "擅长普拉提");
		Activity info = Robolectric.buildActivity(CoachApproveinfo.class).setup().get();
		TextView skill1 = (TextView) info.findViewById(R.id.skill1);
		Screens.await(() -> skill1.getText().length() > 0);
		// Code 3 is shown as item 2 of R.array.skill1; sport2 0 is shown as "无", and gender 2 as
		// "女".
		assertEquals(info.getResources().getStringArray(R.array.skill1)[2], skill1.getText().toString());
		assertEquals("无", ((TextView) info.findViewById(R.id.skill2)).getText().toString());
		assertEquals("女", ((TextView) info.findViewById(R.id.sex)).getText().toString());
		assertEquals("金牌", ((TextView) info.findViewById(R.id.tv_award_information)).getText().toString());
		assertEquals("擅长普拉提", ((TextView) info.findViewById(R.id.tv_personal)).getText().toString());
	}

	@Test
	public void becomeStudentRefreshesTheRole() throws Exception {
		String studentMobile = Coaching.signUp();
		// The student's stored info is kept while a coach account is signed up and this mobile is
		// added as its student; the stored info is then saved back so the app acts as the student
		// again.
		User stored = MainApplication.getInstance().getMyInfo();
		Coaching.signUpCoach();
		SignedUp.addStudent(studentMobile);
		MainApplication.getInstance().saveMyInfo(stored);

		Activity train = Robolectric.buildActivity(TrainActivity.class).setup().get();
		Screens.click(train, "我是学员");
		MiddleApporveActivity middle = next(train, MiddleApporveActivity.class);
		Screens.await(() -> shadowOf(middle).peekNextStartedActivity() != null);
		assertEquals(StudentPlanListActivity.class.getName(), started(middle));
		// Opening the student side must refresh the stored role to utype 3.
		assertEquals(3, MainApplication.getInstance().getMyInfo().getUtype());
	}

	@Test
	public void notYetAStudentIsTold() throws Exception {
		Coaching.signUp();
		Activity middle = Robolectric.buildActivity(MiddleApporveActivity.class,
				new Intent().putExtra("approve", "student")).setup().get();
		Screens.await(() -> toastIs("您还不是任何教练的学员"));
	}

	@Test
	public void formRulesShowTheCodesMessages() throws Exception {
		Coaching.signUp();
		CoachPhoneActivity phone = Robolectric.buildActivity(CoachPhoneActivity.class).setup().get();
		// A five-digit number is refused before any code is requested.
		type(phone, R.id.et_phone, "12345");
		Screens.click(phone, "获取验证码");
		assertEquals("请填写正确的手机号码", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		CoachApprove form = Robolectric.buildActivity(CoachApprove.class).setup().get();
		edit(form, R.id.ll_name, "李明");
		Screens.click(form, "提交");
		assertEquals("请输入完整信息", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
