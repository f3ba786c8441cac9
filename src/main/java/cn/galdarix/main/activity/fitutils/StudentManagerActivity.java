/*
 * Shows a student's profile header (avatar, name, gender icon, age, height and weight) from the
 * "student" extra and acts as a menu to the per-student screens. initView binds the views and
 * registers this activity as the click listener for the avatar and each menu entry. onClick
 * dispatches on the view id and passes the same Student to the target screen. The avatar is the
 * exception and passes only the uid.
 */
package cn.galdarix.main.activity.fitutils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.activity.UserInfoActivity;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.utils.CircularImage;
import cn.galdarix.main.utils.TimeUtils;
import cn.galdarix.main.widget.AspectRatioImageView;

/**
 * 
 * 学员主界面管理
 * 
 */
public class StudentManagerActivity extends BaseActivity implements View.OnClickListener {

	private Student student;
	private CircularImage ci_avatar;
	private TextView tv_nickname, tv_age, tv_high, tv_wight;
	private ImageView iv_man, iv_woman;
	private AspectRatioImageView front_cover;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_manager);
		student = (Student) getIntent().getSerializableExtra("student");
		initView();
	}

	private void initView() {
		front_cover = (AspectRatioImageView) findViewById(R.id.front_cover);
		ci_avatar = (CircularImage) findViewById(R.id.ci_avatar);
		ci_avatar.setOnClickListener(this);
		MainApplication.getInstance().loadImage(student.getAvatar(), ci_avatar);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		iv_man = (ImageView) findViewById(R.id.iv_man);
		iv_woman = (ImageView) findViewById(R.id.iv_woman);
		tv_nickname.setText(student.getName());
		// Gender 1 shows the male icon; any other value shows the female one.
		if (student.getGender() == 1) {
			iv_man.setVisibility(View.VISIBLE);
			iv_woman.setVisibility(View.GONE);
		} else {
			iv_man.setVisibility(View.GONE);
			iv_woman.setVisibility(View.VISIBLE);
		}
		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_high = (TextView) findViewById(R.id.tv_high);
		tv_wight = (TextView) findViewById(R.id.tv_wight);
		// A "0000-00-00" birth date skips the age, so tv_age keeps its layout text; otherwise
		// TimeUtils.getAge fills the user_age format.
		if (!"0000-00-00".equals(student.getBirth()))
			tv_age.setText(String.format(getString(R.string.user_age), TimeUtils.getAge(student.getBirth())));
		tv_high.setText(String.format(getString(R.string.user_high), student.getHeight()));
		tv_wight.setText(String.format(getString(R.string.user_wight), student.getWeight()));
		
		// Every id registered here is matched by a case in onClick; an id without a case would do
		// nothing, since the switch has no default.
		findViewById(R.id.tv_plan_manager).setOnClickListener(this);
		findViewById(R.id.tv_result).setOnClickListener(this);
		findViewById(R.id.tv_fit_assess).setOnClickListener(this);
		findViewById(R.id.tv_test_assess).setOnClickListener(this);
		findViewById(R.id.tv_assess_result).setOnClickListener(this);
		findViewById(R.id.tv_fit_target).setOnClickListener(this);
		findViewById(R.id.tv_fit_trend).setOnClickListener(this);
		findViewById(R.id.tv_fit_recipe).setOnClickListener(this);
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ci_avatar:
			// UserInfoActivity receives the student's uid rather than the Student object.
			Intent intent = new Intent(this, UserInfoActivity.class);
			intent.putExtra("uid", student.getUid());
			startActivity(intent);
			break;
			
		case R.id.tv_plan_manager:	//学员计划管理
			startActivity(new Intent(this, FitPlanListActivity.class).putExtra("student", student));
			break;
		case R.id.tv_result:
			startActivity(new Intent(this, EffectResult.class).putExtra("student", student));
			break;
		case R.id.tv_fit_assess:			//体适能评估
			startActivity(new Intent(this, SportsResult.class).putExtra("student", student));
			break;
			
		case R.id.tv_test_assess:		//专项测试评估
			startActivity(new Intent(this, TestResult.class).putExtra("student", student));
			break;
		case R.id.tv_assess_result:		//考核测试
			// AssessResult gets an extra "type" of "catch" in addition to the student.
			Intent intents = new Intent(this,AssessResult.class);
			intents.putExtra("student", student);
			intents.putExtra("type", "catch");
			startActivity(intents);
			break;
		case R.id.tv_fit_target:		//身体成分指标顶测
			startActivity(new Intent(this, HealthResult.class).putExtra("student", student));
			break;
			
		case R.id.tv_fit_trend:		//体适能趋势测试
			startActivity(new Intent(this, StudentfHealthTrend.class).putExtra("student", student));
			break;
		// This entry opens WatchStudentApprove with the student.
		case R.id.tv_fit_recipe:
			startActivity(new Intent(this, WatchStudentApprove.class).putExtra("student", student));
			break;
			

		}
	}

}
