/*
 * Shows the front, side and back photos of the student passed as the "student" extra, loading each
 * picture value from the Student into its own ImageView through the application's loadImage.
 */
package cn.galdarix.main.activity.fitutils;

import android.os.Bundle;
import android.widget.ImageView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.domain.Student;

/**
 * 
 * 学员三张照片界面
 * 
 */
public class StuThreePhoto extends BaseActivity {
	private ImageView iv_fontphoto, iv_sidephoto, iv_backphoto;
	private Student student;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo_treephoto);
		student = (Student) getIntent().getSerializableExtra("student");
		initView();
	}

	public void initView() {
		iv_fontphoto = (ImageView) findViewById(R.id.iv_fontphoto);
		iv_sidephoto = (ImageView) findViewById(R.id.iv_sidephoto);
		iv_backphoto = (ImageView) findViewById(R.id.iv_backphoto);
		// Must run after onCreate has read the student, since every call reads one of its picture
		// fields.
		MainApplication.getInstance().loadImage(student.getFrontPic(), iv_fontphoto);
		MainApplication.getInstance().loadImage(student.getSizePic(), iv_sidephoto);
		MainApplication.getInstance().loadImage(student.getBackPic(), iv_backphoto);
	}
}
