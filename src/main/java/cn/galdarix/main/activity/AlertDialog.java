/*
 * A dialog-like screen set up from intent extras: title (hidden when absent), msg, isMsgLeft,
 * editTextShow, cancel, cancelText and okText. Boolean extras default to false, so the input box
 * and cancel button keep their layout visibility unless asked for. The caller reads the choice in
 * onActivityResult.
 */
package cn.galdarix.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.galdarix.main.R;

/**
 * 对话框样式的提示界面：确定返回 RESULT_OK（可带输入框内容 edittext），取消返回 RESULT_CANCELED
 */
public class AlertDialog extends BaseActivity {
	private EditText editText;
	/**
	 * Remembered from the intent so ok() knows whether to put the input text in the result.
	 */
	private boolean editTextShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_dialog);
		Intent intent = getIntent();
		TextView titleView = (TextView) findViewById(R.id.alert_title);
		TextView msgView = (TextView) findViewById(R.id.alert_msg);
		editText = (EditText) findViewById(R.id.alert_edit);
		Button cancelBtn = (Button) findViewById(R.id.alert_cancel);
		Button okBtn = (Button) findViewById(R.id.alert_ok);

		String title = intent.getStringExtra("title");
		if (title == null)
			titleView.setVisibility(View.GONE);
		else
			titleView.setText(title);
		msgView.setText(intent.getStringExtra("msg"));
		if (intent.getBooleanExtra("isMsgLeft", false))
			msgView.setGravity(Gravity.LEFT);
		editTextShow = intent.getBooleanExtra("editTextShow", false);
		if (editTextShow)
			editText.setVisibility(View.VISIBLE);
		if (intent.getBooleanExtra("cancel", false))
			cancelBtn.setVisibility(View.VISIBLE);
		// Each label is replaced only when its extra is present; otherwise the layout's text
		// stays.
		if (intent.getStringExtra("cancelText") != null)
			cancelBtn.setText(intent.getStringExtra("cancelText"));
		if (intent.getStringExtra("okText") != null)
			okBtn.setText(intent.getStringExtra("okText"));
	}

	public void ok(View view) {
		Intent data = new Intent();
		if (editTextShow)
			data.putExtra("edittext", editText.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}

	public void cancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
