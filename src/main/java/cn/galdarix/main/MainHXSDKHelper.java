package cn.galdarix.main;

import android.content.Context;
import android.content.Intent;

import cn.galdarix.main.activity.MainActivity;
import cn.galdarix.main.db.DbOpenHelper;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

/**
 * 环信sdk帮助类: starts the chat SDK and logs out of it, dropping the per-account local data. When the account
 * logs in on another device, it starts MainActivity with "conflict".
 */
public class MainHXSDKHelper {

	public void onInit(final Context context) {
		EMChat.getInstance().init(context);
		EMChatManager.getInstance().addConnectionListener(new EMConnectionListener() {
			@Override
			public void onConnected() {
			}

			@Override
			public void onDisconnected(int error) {
				// Only this error code opens the conflict screen; other disconnects are ignored
				// here. NEW_TASK allows starting from a non-Activity context, and CLEAR_TOP with
				// SINGLE_TOP brings a running MainActivity to the front.
				if (error == -1014)
					context.startActivity(new Intent(context, MainActivity.class).putExtra("conflict", true).addFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		});
	}

	public void logout(EMCallBack callback) {
		EMChatManager.getInstance().logout();
		// Runs after the SDK logout: the local database is closed, and cached contacts and the
		// invite count are dropped, so no data of the old account stays in memory.
		DbOpenHelper.getInstance(MainApplication.applicationContext).closeDB();
		MainApplication.getInstance().setContactList(null);
		MainApplication.unreadInviteMsg = 0;
		// Called on the calling thread before returning. onError is never called from here.
		if (callback != null)
			callback.onSuccess();
	}
}
