/*
 * Full-screen image viewer that closes when the image is tapped. A bitmap extra is shown directly.
 * Without one, it loads one of the student extra's three pictures, chosen by imag.
 */
package cn.galdarix.main.activity.fitutils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.domain.Student;

/**
 * 全屏看图：extra bitmap，或 student + imag（"1"正面 "2"侧面 "3"背面），点击关闭
 */
public class SpaceImageDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_space_image);
		ImageView imageView = (ImageView) findViewById(R.id.space_image);
		Bitmap bitmap = getIntent().getParcelableExtra("bitmap");
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// When no bitmap is passed, the student extra is required, because its getters are
			// called directly.
			Student student = (Student) getIntent().getSerializableExtra("student");
			String imag = getIntent().getStringExtra("imag");
			// imag "1" picks the front picture and "2" picks getSizePic. Any other value, null
			// included, picks the back picture.
			String url = "1".equals(imag) ? student.getFrontPic()
					: "2".equals(imag) ? student.getSizePic() : student.getBackPic();
			MainApplication.getInstance().loadImage(url, imageView);
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
