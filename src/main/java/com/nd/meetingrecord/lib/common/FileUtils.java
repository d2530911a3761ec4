/*
 * Path and file helpers rooted at the external-storage directory: building paths under it,
 * creating files and directory trees, checking existence, copying one file to another, and
 * streaming a download into an output while reporting progress. SDPATH is computed once when the
 * class loads and already ends with a slash. Most helpers are static. write2SDFromInput and
 * sendMsg are instance methods because the running byte total is a field, so one instance carries
 * one download at a time. Progress goes to a Handler as messages whose what field is 0, 1 or 2.
 */
package com.nd.meetingrecord.lib.common;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nd.meetingrecord.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class FileUtils
{
	private final static String TAG = "FileUtils";
	private final static String SDPATH = Environment.getExternalStorageDirectory() + "/"; 

	public FileUtils()
	{
	}
	
	public String getSDPATH(){
		return SDPATH;
	}
	
	public static File creatSDFile(String fileName) throws IOException
	{
		File file = new File(SDPATH + "/" + fileName);
		// createNewFile keeps an existing file and throws IOException when the parent directory is
		// missing; its boolean result is ignored, so the same File comes back either way.
		file.createNewFile();
		return file;
	}

	public static String getSDFilePath(String fileName)
	{
		return SDPATH + fileName;
	}

	public static String getSDFilePath()
	{
		return SDPATH;
	}

	// 获取文件的名字
	public static String getMyApplicationName(Context context)
	{
		return PubFunction.getResourcesString(context, R.string.app_name) + ".apk";
	}
	
	//通过UUID生成文件的名字
	public static String getNameByGenerate()
	{
		return getUUID() + ".apk";
	}
	
	//生成文件名UUID
	public static String getUUID()
	{
		return UUID.randomUUID().toString();
	}

	public static File creatSDDir(String dirName)
	{
		File rtn = null;

		rtn = new File(SDPATH + dirName);
		// The mkdirs result is ignored, so the File is returned whether or not the directories now
		// exist.
		rtn.mkdirs();

		return rtn;
	}
	
	public static File creatDir(String dirName)
	{
		File rtn = null;

		rtn = new File(dirName);
		rtn.mkdirs();

		return rtn;
	}

	// 判断文件名对于的文件是否被删除
	public static boolean isFileDelete(String fileName)
	{
		File file = new File(fileName);

		return !file.exists();
	}

	public static boolean isFileExist(String fileName)
	{
		boolean isExist = false;

		File file = new File(fileName);
		Log.v(TAG, "SDPATH + fileName : " + fileName);
		isExist = file.exists();

		return isExist;
	}

	public static boolean copyFile(File in, File out)
	{

		boolean isSuccess = false;
		try
		{
			FileInputStream inputStream = new FileInputStream(in);
			FileOutputStream fileOutputStream = new FileOutputStream(out);
			byte[] buffer = new byte[4096];

			int ins;

			// read returns -1 at end of stream; writing only ins bytes keeps a short final chunk
			// from copying stale buffer bytes.
			while ((ins = inputStream.read(buffer)) != -1)
			{
				fileOutputStream.write(buffer, 0, ins);
			}
			inputStream.close();
			fileOutputStream.flush();
			fileOutputStream.close();
			// Reached only when every chunk was written and both streams closed without an
			// exception; otherwise the method returns false.
			isSuccess = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return isSuccess;
	}
	
	private int downLoadFileSize;
	
	// 消息类型：0 开始下载，1 下载进度，2 下载完成
	public void write2SDFromInput(String urlStr, int fileSize, InputStream input, Handler handler, OutputStream output) throws IOException
	{
		// Reset so each download counts from zero even when the same instance is reused.
		downLoadFileSize = 0;
		sendMsg(0, fileSize,handler,"");
		byte buffer[] = new byte[4096];
		int numread;
		int downloadCount = 0;
		// The loop also stops on a read of 0. Neither stream is closed here; the caller owns both.
		while ((numread = input.read(buffer)) > 0)
		{
			downloadCount++;
			output.write(buffer, 0, numread);
			downLoadFileSize += numread;
			// Progress is posted on reads 1, 5, 9 and so on; for example, 10 reads post 3 progress
			// messages, each with the running byte total in arg1.
			if (downloadCount % 4 == 1)
				sendMsg(1, downLoadFileSize,handler,"");
		}
		// The completion message, with the URL in obj, is sent only when the bytes read exactly
		// equal fileSize; on any mismatch no final message is posted.
		if (fileSize == downLoadFileSize)
			sendMsg(2, 0,handler,urlStr);
	}

	public void sendMsg(int flag,int downLoadFileSize ,Handler handler,String urlStr)
	{
		// The flag goes into what, the byte count into arg1 and the URL into obj; the handler
		// delivers the message on its own thread.
		Message msg = new Message();
		msg.arg1 = downLoadFileSize;
		msg.obj = urlStr;
		msg.what = flag;	
		handler.sendMessage(msg);
	}

}
