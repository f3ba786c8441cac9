/*
 * Downloads an app package on a background thread, shows its progress in a notification and then
 * opens the system installer. onCreate posts the notification at 0% and creates a Handler on the
 * thread that runs onCreate. downloadApk runs on a new thread and sends percentages to that
 * handler, which redraws the notification through getRemoteView. After the stream ends, the
 * service launches the install intent, removes the notification and stops itself.
 */
package cn.galdarix.main.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import cn.galdarix.main.R;
import cn.galdarix.main.utils.CommonUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateService extends Service {
	private static final int NOTIFICATIONID = 11;
	private NotificationManager mNotiManager;
	private Notification mNotification;
	private Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		// The download thread posts notification updates here; msg.arg1 holds the percentage, and
		// 100 switches the text to the finished label.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				String descript;
				if (msg.arg1 == 100)
					descript = "下载完成";
				else
					descript = "正在下载"+msg.arg1+"%";
				mNotification.contentView = getRemoteView(msg.arg1, descript);
				mNotiManager.notify(NOTIFICATIONID, mNotification);
			}
		};
		mNotification = new Notification();
		mNotification.contentView = getRemoteView(0, "正在下载0%");
		mNotification.icon = R.drawable.icon;
		mNotification.tickerText = getResources().getText(R.string.app_name)
				+ "正在下载";
		// Auto-cancel removes the notification when the user taps it.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotiManager.notify(NOTIFICATIONID, mNotification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		final String url = intent.getStringExtra("url");
		new Thread() {
			@Override
			public void run() {
				downloadApk(url, mHandler);
			}
		}.start();
		
		return Service.START_REDELIVER_INTENT;
	}
	
	@Override
	public IBinder onBind(Intent intent) {		
		// Returning null means clients cannot bind; the service is driven only through start
		// intents.
		return null;
	}

	private RemoteViews getRemoteView(int progress,String descript) {
		RemoteViews remoteView = new RemoteViews(getPackageName(),R.layout.download_apk_notification);
		remoteView.setImageViewResource(R.id.image, R.drawable.icon_large);
		remoteView.setTextViewText(R.id.title, getResources().getText(R.string.app_name));
		remoteView.setTextViewText(R.id.descript, descript);
		remoteView.setProgressBar(R.id.progress, 100, progress, false);
		return remoteView;
	}

	private boolean downloadApk(String url, Handler handler) {
		
		long transferedFileSize = 0L;
		long fileSize = 0L;
		
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		String filePath = CommonUtils
				.isFolderExist(".XLDIR/app");
		File file = new File(filePath + "/" + fileName);
		// Any earlier copy is deleted, so each run writes the package from byte 0 with no resume.
		if (file.exists()) {
			file.delete();
		}

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			fileSize = response.getEntity().getContentLength();

			if (fileSize <= 0) {
				return false;
			}

			InputStream is = response.getEntity().getContent();
			if (is != null) {
				RandomAccessFile fos = new RandomAccessFile(file, "rw");	
				
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					transferedFileSize += len;
					if (handler != null) {
						int progress = (int) (((double) transferedFileSize / (double) fileSize) * 100);
						// Only multiples of ten are sent, and one can repeat or be skipped: with a
						// 5000-byte file and full 1024-byte reads, progress goes 20, 40, 61, 81,
						// 100, so only 20, 40 and 100 are sent.
						if (progress % 10 == 0) {
							Message msg = new Message();
							msg.arg1 = progress;
							handler.sendMessage(msg);
						}
					}
				}
				fos.close();
				is.close();
				
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// NEW_TASK is required because the activity is started from a Service context
				// rather than from an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				Uri uri = Uri.fromFile(file);
				// The package-archive MIME type routes the file URI to the system installer.
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				startActivity(intent);
				mNotiManager.cancel(NOTIFICATIONID);
				stopSelf();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when the stream is null or an exception occurs; on this path the notification
		// keeps its last value and stopSelf is not called.
		return false;
	}
	
}
