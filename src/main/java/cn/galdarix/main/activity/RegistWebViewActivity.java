/*
 * Opens the user registration agreement page in a WebView. It reuses the wiki layout and hides
 * that layout's rl_web text view. App caching, zoom controls and single-column layout are turned
 * on. When the application reports no network, the page is loaded from the local cache first.
 */
package cn.galdarix.main.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;

public class RegistWebViewActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wiki_webview);
		initView();
	}
	
	private void initView(){
		WebView wiki_webview = (WebView) findViewById(R.id.wiki_webview);
		
		TextView rl_web = (TextView)findViewById(R.id.rl_web);
		rl_web.setVisibility(View.GONE);
		
		WebSettings webset = wiki_webview.getSettings();
		
		//启用缓存
		wiki_webview.getSettings().setAppCacheEnabled(true);
		
		// When online, the WebView keeps its default cache mode; cache-first loading is used only
		// offline.
		if (!MainApplication.netWorkOnLine){
			//设置缓存模式(优先取本地缓存)
			wiki_webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		
		wiki_webview.getSettings().setSupportZoom(true);
		wiki_webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		wiki_webview.getSettings().setBuiltInZoomControls(true);
		
		// webset comes from the same WebView, so this applies alongside the settings made above.
		webset.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
         String path="https://www.sportsapp.example/registration.html"; //用户注册协议
       
        wiki_webview.loadUrl(path);
	}
}
