/*
 * Runs an HTTP GET for the URL in params[0] off the UI thread and hands the text result to an
 * OnGetListener. onPreGet fires on the UI thread before the request and onResult after it,
 * receiving null when there is no network or when all three attempts returned null.
 */
package cn.galdarix.main.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.galdarix.main.utils.CommonUtils;

/**
 * 异步的Http请求
 * 
 */
public class HttpGetTask extends AsyncTask<String, Integer, String> 
{
	private Context mContext;
	
	private OnGetListener mListener;
	
	public HttpGetTask(Context context ,OnGetListener listener) 
	{
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		mListener.onPreGet();
	}
	
	@Override
	protected String doInBackground(String... params) 
	{		
		if(CommonUtils.isNetWorkConnected(mContext))
		{
			//如果没数据就在重试
			String result = CommonUtils.httpGetData(params[0]);
			// A second and a third attempt run only while the result is still null.
			if(result == null)
			{
				result = CommonUtils.httpGetData(params[0]);
				if(result == null)
				{
					result = CommonUtils.httpGetData(params[0]);
				}
			}
			return result;
		}
		else
		{
			return null;
		}
		
	}

	@Override
	protected void onPostExecute(String result)
	{	
		mListener.onResult(result);
	}
	
	public interface OnGetListener
	{
		public void onPreGet();
		public void onResult(String result);
	}
}
