package cn.galdarix.main.activity;

import android.os.Bundle;

import cn.galdarix.main.R;

/**
 * 我的访客（服务端无访客接口，只显示空列表提示）
 */
public class VisitorActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visitor);
	}
}
