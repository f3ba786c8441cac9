// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.chat;

import android.net.Uri;

public class EMChatOptions {
	private Uri notifyRingUri;

	public void setNotifyRingUri(Uri uri) {
		notifyRingUri = uri;
	}

	public Uri getNotifyRingUri() {
		return notifyRingUri;
	}
}
