// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
	private static final EMChat instance = new EMChat();

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		EMChatManager.getInstance().context = context.getApplicationContext();
	}

	/** The app's receivers and listeners are in place: queued events may now be delivered. */
	public void setAppInited() {
		EMChatManager manager = EMChatManager.getInstance();
		manager.appInited = true;
		manager.flush();
	}
}
