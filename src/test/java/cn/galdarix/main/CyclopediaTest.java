/*
 * Drives TrainCyclopediaActivity against stubserver.ApiServer as a user signed in through
 * Content.signIn. Both tests reach the two tab fragments through the activity's fragments field,
 * read by reflection, and read their pull-to-refresh lists with titles. The first test publishes
 * articles, then checks the first load and its cache, a pull-down refresh, a pull-up page, opening
 * an article, both report outcomes and the about link. The second test cuts the network through
 * the ConnectivityManager shadow and checks that a pull still ends on each tab.
 */
package cn.galdarix.main;

import static cn.galdarix.main.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.galdarix.main.activity.AboutActivity;
import cn.galdarix.main.activity.SetUserInfoDialog;
import cn.galdarix.main.activity.TrainCyclopediaActivity;
import cn.galdarix.main.activity.WikiWebViewActivity;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.utils.MyACache;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The encyclopaedia: two article tabs, the article page, reports and the about screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox LauncherTest uses: one sandbox runs one stand-in server
public class CyclopediaTest {

	/**
	 * Reads adapter positions 1 to count − 2, leaving out the first and the last; an adapter of 52
	 * positions gives 50 titles. Each row is inflated fresh with a null convert view, so rows off
	 * screen are read too.
	 */
	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_traincyclo_name)).getText().toString());
		return out;
	}

	/**
	 * Reports the article in row 1: the tap starts SetUserInfoDialog, which is built, filled and
	 * confirmed by hand. The result is handed back as RESULT_OK whatever the dialog set, so the
	 * activity checks the text itself.
	 */
	private static void report(TrainCyclopediaActivity activity, ListView list, String text) {
		list.getAdapter().getView(1, null, list).findViewById(R.id.tv_report).performClick();
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertEquals(SetUserInfoDialog.class.getName(), dialog.getComponent().getClassName());
		SetUserInfoDialog screen = Robolectric.buildActivity(SetUserInfoDialog.class, dialog).setup().get();
		((EditText) screen.findViewById(R.id.et_report)).setText(text);
		Screens.click(screen, "确定");
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
	}

	@Test
	public void twoTabsPageRefreshOpenArticlesReportAndAbout() throws Exception {
		Content.signIn();
		// Fifty type '2' articles fill the nutrition tab's first page: the tab must show exactly
		// 50 rows before the pull-up and 53 after it, so the next page adds three.
		for (int i = 0; i < 50; i++)
			stubserver.ApiServer.publish("articles", "{type:'2',title:'营养" + i + "',descript:'',image:'',body:'正文'}");
		TrainCyclopediaActivity activity = Robolectric.buildActivity(TrainCyclopediaActivity.class).setup().get();
		Fragment[] tabs = ReflectionHelpers.getField(activity, "fragments");
		PullToRefreshListView training = (PullToRefreshListView) tabs[0].getView().findViewById(R.id.pull_refresh_list);
		await(() -> titles(training.getRefreshableView()).contains("热身的重要性"));
		// The list shown and the list cached under TraincycloFragment must have the same length.
		assertEquals(titles(training.getRefreshableView()).size(), ((List<?>) new MyACache(activity).readObject("TraincycloFragment")).size());
		stubserver.ApiServer.publish("articles", "{type:'1',title:'新的训练文章',descript:'',image:'',body:'正文'}");
		Content.pull(training, true);
		// The article published after the first load must come first once the pull-down ends.
		await(() -> titles(training.getRefreshableView()).get(0).equals("新的训练文章"));

		Screens.click(activity, "营养百科");
		PullToRefreshListView food = (PullToRefreshListView) tabs[1].getView().findViewById(R.id.pull_refresh_list);
		await(() -> titles(food.getRefreshableView()).size() == 50);
		Content.pull(food, false);
		await(() -> titles(food.getRefreshableView()).contains("蛋白质怎么吃"));
		assertEquals(53, titles(food.getRefreshableView()).size());

		ListView rows = food.getRefreshableView();
		// Position 1 is the first article row; the page check below shows that the last one
		// published, 营养49, sits there.
		rows.performItemClick(null, 1, 1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(WikiWebViewActivity.class.getName(), open.getComponent().getClassName());
		WikiWebViewActivity wiki = Robolectric.buildActivity(WikiWebViewActivity.class, open).setup().get();
		String url = shadowOf((WebView) wiki.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The page URL is built from the id extra that the list put on the intent.
		assertEquals(Constant.URL_HOST + "article.php?id=" + open.getStringExtra("id"), url);
		assertTrue(CommonUtils.httpGetData(url).contains("<h2>营养49</h2>"));

		// A blank text is refused at once with a toast, so no wait is needed; the real report goes
		// to the server and is awaited.
		report(activity, rows, " ");
		assertEquals("举报内容不能为空", ShadowToast.getTextOfLatestToast());
		report(activity, rows, "内容抄袭");
		await(() -> "举报成功!".equals(ShadowToast.getTextOfLatestToast()));

		Screens.click(activity, "关于");
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPullWithoutNetworkEndsOnBothTabs() throws Exception {
		Content.signIn();
		TrainCyclopediaActivity activity = Robolectric.buildActivity(TrainCyclopediaActivity.class).setup().get();
		Fragment[] tabs = ReflectionHelpers.getField(activity, "fragments");
		ConnectivityManager net = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online NetworkInfo is kept so each tab can be put back online, since the second
		// tab's first load needs it.
		NetworkInfo online = net.getActiveNetworkInfo();
		String[] names = { "健身百科", "营养百科" }, articles = { "热身的重要性", "蛋白质怎么吃" };
		for (int tab = 0; tab < 2; tab++) {
			Screens.click(activity, names[tab]);
			PullToRefreshListView view = (PullToRefreshListView) tabs[tab].getView().findViewById(R.id.pull_refresh_list);
			String article = articles[tab];
			await(() -> titles(view.getRefreshableView()).contains(article));
			shadowOf(net).setActiveNetworkInfo(null);
			Content.pull(view, true);
			// The loading label shows right after the pull; the wait then proves that the pull
			// ends even with no active network.
			assertNotNull(Screens.find(view, "正在载入..."));
			await(() -> Screens.find(view, "正在载入...") == null);
			shadowOf(net).setActiveNetworkInfo(online);
		}
	}
}
