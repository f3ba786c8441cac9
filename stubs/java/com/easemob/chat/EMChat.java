// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
	private static final EMChat instance = new EMChat();

	public static EMChat getInstance() {
		return instance;
	}

	/** A new start of the app: listeners of an earlier start are gone. */
	public void init(Context context) {
		EMChatManager.getInstance().context = context.getApplicationContext();
		EMChatManager.getInstance().connectionListeners.clear();
		EMGroupManager.getInstance().listeners.clear();
	}

	/** The app's receivers and listeners are in place: queued events may now be delivered. */
	public void setAppInited() {
		EMChatManager manager = EMChatManager.getInstance();
		manager.appInited = true;
		manager.flush();
	}
}
