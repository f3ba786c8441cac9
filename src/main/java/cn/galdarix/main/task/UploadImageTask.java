/*
 * Uploads an image off the UI thread and reports its progress and result to an OnUploadListener.
 * doInBackground passes its first three parameters and a progress callback to
 * CommonUtils.uploadImage. Each value the callback receives goes through publishProgress to
 * onProgressUpdate, so onUploading runs on the UI thread. There is a single attempt, and
 * onUploaded receives null when the device is offline.
 */
package cn.galdarix.main.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.utils.ProgressMultipartEntity;

/**
 * 异步的Http请求
 * 
 */
public class UploadImageTask extends AsyncTask<String, Integer, String> 
{
	private Context mContext;
	
	private OnUploadListener mListener;
	
	public UploadImageTask(Context context, OnUploadListener listener) 
	{
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		mListener.onPreUpload();
	}
	
	@Override
	protected String doInBackground(String... params) 
	{		
		String result = null;
		if(CommonUtils.isNetWorkConnected(mContext))
		{
			// At least three params are needed; fewer throws ArrayIndexOutOfBoundsException.
			result = CommonUtils.uploadImage(params[0], params[1], params[2],
					new ProgressMultipartEntity.ProgressListener()
					{
						@Override
						public void transferred(int progress)
						{
							publishProgress(progress);
						}
					});
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result)
	{	
		mListener.onUploaded(result);
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		mListener.onUploading(progress[0]);
	}
	
	public interface OnUploadListener
	{
		public void onPreUpload();
		public void onUploaded(String result);
		public void onUploading(int progress);
	}
}
