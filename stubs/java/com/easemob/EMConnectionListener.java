// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob;

public interface EMConnectionListener {
	void onConnected();

	void onDisconnected(int error);
}
