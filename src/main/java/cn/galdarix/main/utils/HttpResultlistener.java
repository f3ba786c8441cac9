/*
 * Gives empty implementations of the GET and POST task callbacks, so a subclass overrides only the
 * callbacks it uses.
 */
package cn.galdarix.main.utils;

import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpPostTask;

public class HttpResultlistener implements HttpGetTask.OnGetListener,HttpPostTask.OnPostListener{
	@Override
	public void onPreGet() {

	}

	@Override
	public void onResult(String result) {

	}

	@Override
	public void onPrePost() {

	}
}
