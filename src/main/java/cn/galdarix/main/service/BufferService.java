/*
 * Downloads video files over HTTP in a background service, resuming partial files and reporting
 * progress for each file. onStartCommand hands the intent's URL list to one worker thread, which
 * calls downloadVideo for each URL in turn. A file grows in the downloading folder and is renamed
 * into the downloaded folder once its length matches the server's Content-Length. downloadVideo
 * writes each active file's percentage to taskQueue, and getProgress reads it, falling back to the
 * downloaded folder when there is no entry.
 */
package cn.galdarix.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.galdarix.main.utils.CommonUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class BufferService extends Service
{
	/**
	 * 下载任务队列
	 * */
	private Map<String, Integer> taskQueue = new ConcurrentHashMap<String, Integer>();
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final List<String> urls = intent.getStringArrayListExtra("urls");
		new Thread()
		{
			@Override
			public void run()
			{
				for(String url : urls)
				{
					downloadVideo(url);
				}
			}
		}.start();
		// With redelivery, a restarted service gets the same URL list again, and downloadVideo
		// resumes from the lengths of the partial files.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder();
	}
	
	public class LocalBinder extends Binder
	{
		BufferService getService()
		{
			return BufferService.this;
		}
	}
	
	public int getProgress(String fileName)
	{
		Integer progress = taskQueue.get(fileName);
		if(progress == null)
		{
			//不在下载中: 已下载完毕为100, 否则为0
			return new File(CommonUtils.isFolderExist(".XLDIR/downloaded") + "/" + fileName).exists() ? 100 : 0;
		}
		return progress;
	}
	
	/**
	 * Synchronized, so downloads run one at a time; returns true when the file already exists or
	 * the transfer loop finished, and false when it is already queued, the length is unknown or an
	 * exception occurs.
	 */
	public synchronized boolean downloadVideo(String url)
	{		
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		
		//如果该文件正在被下载就直接返回，等待下载
		if(taskQueue.containsKey(fileName))			
		{
			return false;
		}
		else
		{
			//判断该文件是否已经被下载完毕
			String downloadedPath = CommonUtils.isFolderExist(".XLDIR/downloaded");
			File downloadedFile = new File(downloadedPath + "/" + fileName);
			if(downloadedFile.exists())						
			{
				return true;
			}
			else
			{				
				String filePath = CommonUtils.isFolderExist(".XLDIR/downloading");	
				File file = new File(filePath + "/" + fileName);
				// length() is 0 for a missing file, so a fresh download starts at offset 0.
				long transferedFileSize = file.length();				
				long fileSize = 0;
				try
				{
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(url);
					HttpResponse response = httpClient.execute(httpGet);
					fileSize = response.getEntity().getContentLength();
					if(fileSize <= 0)
					{
						return false;
					}
					// A partial file that already has the full length only needs moving.
					if(fileSize == transferedFileSize)		
					{
						//文件已下载但未转移完毕
						file.renameTo(downloadedFile);		//将文件修改名字
						return true;
					}
					if(transferedFileSize > 0)	
					{
						//将传输指针移至传输文件被中断的位置
						Header header = new BasicHeader("Range", "bytes=" + transferedFileSize + "-" + fileSize);
						httpGet.addHeader(header);
						response = httpClient.execute(httpGet);							
					}
					InputStream is = response.getEntity().getContent();
					if(is == null)
					{
						return false;
					}
					//将任务加入任务池
					taskQueue.put(fileName, 0);
					RandomAccessFile fos = new RandomAccessFile(file, "rw");
					//从服务端上获取数据
					fos.seek(transferedFileSize);	
					byte[] buffer = new byte[1024];
					int len = -1;
					while((len = is.read(buffer)) != -1)
					{
						fos.write(buffer, 0, len);
						transferedFileSize += len;
						// Float division keeps the fraction before scaling: 1024 of 2048 bytes
						// gives 0.5 * 100 = 50.
						int progress = (int) (((float) transferedFileSize / (float) fileSize) * 100);
						taskQueue.put(fileName, progress);
					}
					fos.close();
					is.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// Dropping the entry lets a later call start again from the partial file's
					// length.
					taskQueue.remove(fileName);		//可以重新下载
					return false;
				}
				//判断传输是否完成
				if(fileSize == transferedFileSize)
				{
					file.renameTo(downloadedFile);		//下载完毕 将文件修改名字
				}
				taskQueue.remove(fileName);
				return true;
			}
		}	
	}
}
