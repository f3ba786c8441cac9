// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {
	public String action;

	public CmdMessageBody(String action) {
		this.action = action;
	}

	String content() {
		return action;
	}
}
