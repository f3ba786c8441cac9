// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.chat;

public abstract class MessageBody {
	abstract String content();
}
