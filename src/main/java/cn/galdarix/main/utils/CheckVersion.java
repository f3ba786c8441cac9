/*
 * check runs one AsyncTask: onPreCheck runs on the UI thread, the HTTP GET runs in the background,
 * and parsing and the decision happen back on the UI thread. Each run ends in exactly one call,
 * either onNew or onNoneNew.
 */
package cn.galdarix.main.utils;

// Fetches the version XML and compares its <version> with this app's versionCode.

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

import cn.galdarix.main.Constant;

public class CheckVersion {

	public interface OnCheckVersion {
		void onPreCheck();

		void onNoneNew();

		void onNew(String apkUrl, String description);
	}

	public static void check(final Context context, final OnCheckVersion listener) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				listener.onPreCheck();
			}

			@Override
			protected String doInBackground(Void... params) {
				return CommonUtils.httpGetData(Constant.URL_VERSION_XML);
			}

			@Override
			protected void onPostExecute(String xml) {
				int version = 0;
				String url = null, description = null;
				try {
					XmlPullParser parser = Xml.newPullParser();
					// When the request fails, httpGetData returns null, and StringReader then
					// throws NullPointerException. That lands in the catch and ends in onNoneNew.
					parser.setInput(new StringReader(xml));
					for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
						if (e != XmlPullParser.START_TAG) {
							continue;
						}
						String name = parser.getName();
						if ("version".equals(name)) {
							// Non-numeric text makes parseInt throw, which also ends in onNoneNew.
							// If the XML holds several version tags, the last one wins.
							version = Integer.parseInt(parser.nextText().trim());
						} else if ("url".equals(name)) {
							url = parser.nextText().trim();
						} else if ("description".equals(name)) {
							description = parser.nextText().trim();
						}
					}
					int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					// For example, server 12 against installed versionCode 11 calls onNew, while
					// 11 against 11 calls onNoneNew. url and description are still null if their
					// tags were missing.
					if (version > current) {
						listener.onNew(url, description);
						return;
					}
				} catch (Exception e) {
					// no or bad answer: nothing new
				}
				listener.onNoneNew();
			}
		}.execute();
	}
}
