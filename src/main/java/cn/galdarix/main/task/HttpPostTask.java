/*
 * Posts the parameter list given to the constructor to the URL in params[0] off the UI thread and
 * returns the response text to an OnPostListener. onPrePost runs on the UI thread before the
 * request and onResult runs after it. The result is null when there is no network or when each of
 * three attempts returned null.
 */
package cn.galdarix.main.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.galdarix.main.utils.CommonUtils;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 异步的Http请求
 * 
 */
public class HttpPostTask extends AsyncTask<String, Integer, String> 
{
	private Context mContext;
	
	/**
	 * Sent unchanged with each attempt, so the same list may be posted up to three times.
	 */
	private List<NameValuePair> mParamList;
	
	private OnPostListener mListener;
	
	public HttpPostTask(Context context, List<NameValuePair> paramList ,OnPostListener listener) 
	{
		mContext = context;
		mParamList = paramList;
		mListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		mListener.onPrePost();
	}
	
	@Override
	protected String doInBackground(String... params) 
	{		
		if(CommonUtils.isNetWorkConnected(mContext))
		{
			//如果没数据就在重试
			String result = CommonUtils.httpPostData(params[0], mParamList);
			if(result == null)
			{
				result = CommonUtils.httpPostData(params[0], mParamList);
				if(result == null)
				{
					result = CommonUtils.httpPostData(params[0], mParamList);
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
	
	public interface OnPostListener
	{
		public void onPrePost();
		public void onResult(String result);
	}
}
