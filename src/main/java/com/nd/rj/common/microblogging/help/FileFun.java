/*
 * Static file helpers for reading a file as text or bytes, writing a string to a file, deleting a
 * file, taking a file's extension and encoding a Bitmap as PNG bytes. They hold no state, so the
 * methods can be called in any order.
 */
package com.nd.rj.common.microblogging.help;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

public class FileFun {
	/**
	 * 获取文件扩展名
	 */
    public static String getFileExt(File file){
        // A null file, a name with no dot, or a name ending in a dot gives null. "a.tar.gz" gives
        // "gz", and ".bashrc" gives "bashrc" because a dot at index 0 still counts.
        if(file!=null){
            String fileName = file.getName();
            if(fileName.length() > 0){
                int i = fileName.lastIndexOf('.');
                if(i >-1 && i<(fileName.length()-1)){
                    return fileName.substring(i+1);
                }
             }   
        }
        return null;
     }

	/**
	 * 读取文件中的内容
	 * @param file File
	 * @return String
	 */
	public static String readStrFromFile(File file) {
		// A missing file or a read error gives the text read so far, which is "" when nothing was
		// read.
		StringBuilder strBuild = new StringBuilder();
		if(file.exists()){
			InputStreamReader isReader = null;

			try {  
				char[] readChar = new char[100];  
				int temp;
				// Decodes with the platform default charset.
				isReader = new InputStreamReader(new FileInputStream(file));				
				while(((temp=isReader.read(readChar))!=-1)){
					// A full 100-char chunk whose last char is not '\r' is appended whole. A
					// shorter chunk, or one ending in '\r', is copied char by char with each '\r'
					// skipped.
					if(temp == readChar.length && readChar[readChar.length - 1] !='\r'){
						strBuild.append(readChar);
					}
					else{
						for (int j = 0; j < temp;j++) {
							if (readChar[j] == '\r') {
								continue;  
							} else {  
								strBuild.append((char) readChar[j]);
							}  
						}
					}
				}						
			} catch (Exception e) {  
				e.printStackTrace();  
			}
			finally{
				if(isReader!=null){
					try {
						isReader.close();
					} catch (IOException e) {									
					}
				}
			}
		}				
		return strBuild.toString();
	}

	/**
	 * 读取文件转换为byte流
	 * @param file File
	 * @return byte[]
	 */
	public static byte[] GetFileBytes(File file) {
		byte[] buffer = new byte[0];
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				int byteread = 0;
				// The buffer is sized from available() and then filled in 1024-byte reads. For
				// example, 2500 bytes are read as 1024, 1024 and 452. A missing file gives an
				// empty array.
				int size = fis.available();
				buffer = new byte[size];
				int offset = 0;
				while (offset < size) {
					if (size - offset >= 1024) {
						byteread = fis.read(buffer, offset, 1024);
					} else {
						byteread = fis.read(buffer, offset, size - offset);
					}
					offset += byteread;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return buffer;
	}

	public static void DeleteFile(File file){
		// Does nothing if the file is absent. The result of delete() is ignored.
		if(file.exists()){
			file.delete();
		}
	}

	/**
	 * 把String写入文本
	 * @param res String
	 * @param distFile File
	 * @return boolean
	 */
	public static boolean string2File(String res, File distFile) {
		// Returns false only when an IOException is thrown. The target file is overwritten, not
		// appended to.
		boolean flag = true;
		BufferedReader bufferedReader = null;
		BufferedWriter bufferedWriter = null;
		try {
			// getParentFile() returns null for a bare file name, so the file must have a
			// directory part.
			if (!distFile.getParentFile().exists()) distFile.getParentFile().mkdirs();
			bufferedReader = new BufferedReader(new StringReader(res));
			bufferedWriter = new BufferedWriter(new FileWriter(distFile));
			char buf[] = new char[1024];         //字符缓冲区
			int len;
			while ((len = bufferedReader.read(buf)) != -1) {
				bufferedWriter.write(buf, 0, len);
			}
			bufferedWriter.flush();
			bufferedReader.close();
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			flag = false;
			return flag;
		}
		finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	/**
	 * Bitmap 转为 PNG 字节流
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
}
