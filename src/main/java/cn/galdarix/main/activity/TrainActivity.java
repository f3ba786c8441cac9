/*
 * Shows two entry buttons and picks each one's destination from the signed-in user's uType. The
 * coach button opens the student list only when uType is 5, and the study button opens the student
 * plan list only when uType is 3. In every other case, each button opens MiddleApporveActivity
 * with an "approve" extra that names the button pressed.
 */
package cn.galdarix.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.fitutils.StudentListActivity;
import cn.galdarix.main.activity.fitutils.StudentPlanListActivity;

public class TrainActivity extends BaseActivity {

	private int uType;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.fragment_train);
		initView();
	}

	private void initView() {

		// The value is read once here, and both click handlers read this field. A change to the
		// user's type after creation is not seen until the activity is rebuilt.
		uType = MainApplication.getInstance().getMyInfo().getUtype();

		findViewById(R.id.but_im_coach).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (5 == uType) {
					intent.setClass(TrainActivity.this, StudentListActivity.class);
					startActivity(intent);
				} else {
					intent.setClass(TrainActivity.this, MiddleApporveActivity.class);
					intent.putExtra("approve", "cocach");
					startActivity(intent);
				}
			}
		});

		findViewById(R.id.but_im_study).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (3 == uType) {
					intent.setClass(TrainActivity.this, StudentPlanListActivity.class);
					startActivity(intent);
				} else {
					intent.setClass(TrainActivity.this, MiddleApporveActivity.class);
					intent.putExtra("approve", "student");
					startActivity(intent);
				}
			}
		});
	}

}
