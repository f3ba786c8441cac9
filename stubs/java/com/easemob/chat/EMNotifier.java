// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Posts (and on EMChatManager.activityResumed clears) one "new message" notification with the configured ring. */
public class EMNotifier {
	private static final int NOTIFY_ID = 341;
	private static EMNotifier instance;
	private final Context context;

	private EMNotifier(Context context) {
		this.context = context;
	}

	public static synchronized EMNotifier getInstance(Context context) {
		if (instance == null)
			instance = new EMNotifier(context.getApplicationContext());
		return instance;
	}

	public void notifyOnNewMsg() {
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText("你有新消息")
				.setSound(EMChatManager.getInstance().getChatOptions().getNotifyRingUri())
				.setAutoCancel(true).build();
		manager().notify(NOTIFY_ID, notification);
	}

	void cancel() {
		manager().cancel(NOTIFY_ID);
	}

	private NotificationManager manager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
