/*
 * Shows a wiki article in a WebView, building its address from the server host, the wiki path and
 * the id intent extra.
 */
package cn.galdarix.main.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.galdarix.main.Constant;
import cn.galdarix.main.R;

/**
 * 百科文章：按 extra id 加载 article.php
 */
public class WikiWebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		((TextView) findViewById(R.id.web_title)).setText("百科");
		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient());
		// The id extra is appended as is, so the URL is host + WIKI_WEB + id with no encoding.
		webView.loadUrl(Constant.URL_HOST + Constant.WIKI_WEB + getIntent().getStringExtra("id"));
	}
}
