/*
 * Static helpers for local file I/O: copying files, writing bytes or strings to files, reading
 * whole files as bytes or text, deleting files and formatting file sizes. Most methods catch their
 * own exceptions, log or print them, and report failure through a false flag, an empty string or
 * array, or null instead of throwing. readStrFromFileEx builds on readStrFromFile to produce a
 * plain-text preview of stored note content. The exceptions are InputStreamToByte and
 * writeFileData, which let IOException reach the caller.
 */
package com.nd.meetingrecord.lib.common;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.DecimalFormat;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

public class FileFun {
	/**
	 * 复制单个文件
	 * @param srcFile File 原文件
	 * @param destFile File 复制后的文件
	 * @return boolean
	 */
	public static boolean CopyFile(File srcFile, File destFile) {
	     // The flag becomes true only after the whole copy loop finishes; any exception leaves it
	     // false. FileOutputStream truncates an existing destination file.
	     boolean flag = false;
	     FileInputStream in=null;
     	 FileOutputStream out=null;
	        try {
	            int byteSum = 0;
	            int byteread = 0; // 读取的字节数
	             in = new FileInputStream(srcFile);
	             out = new FileOutputStream(destFile);
	             byte[] buffer = new byte[1024];
	 
	            while ( (byteread = in.read(buffer)) != -1) {
	                byteSum += byteread; //字节数 文件大小
	                out.write(buffer, 0, byteread);
	            }
	            flag = true;
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            Log.v("FileFun.CopyFile()", "FileNotFoundException");
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        finally{
	        	// Both streams are closed in finally so they are released on failure as well; if
	        	// closing `in` throws, `out` is not closed.
	        	try {
					if(in!=null){
						in.close();
					}
					if(out!=null){
						out.close();
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        
	        return flag;
	}


	/**
	 * 将字节流保存为文件
	 * @param bytes byte[]
	 * @return boolean
	 */
	public static boolean bytesSaveToFile(byte[] bytes,File file) {
		FileOutputStream outStream=null;
		boolean flag = false;
		try {
			// createNewFile is called first only when the file is missing; FileOutputStream then
			// truncates any existing content before writing.
			if(!file.exists()){
				file.createNewFile();
			}

			outStream =new FileOutputStream(file);
			outStream.write(bytes);
			outStream.flush();
			flag = true;
		} catch (IOException e) {
			Log.v("FileFun.bytesSaveToFile", PubFunction.getErrorMessage(e));
			e.printStackTrace();
		}
		finally{
			if(outStream!=null){
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	/**
	 * 获取文件扩展名
	 */
    public static String getFileExt(File file){
        if(file!=null){
            String fileName = file.getName();
            if(fileName.length() > 0){
                // Returns the text after the last dot: "a.tar.gz" gives "gz", ".hidden" gives
                // "hidden", while "name." or "name" give null.
                int i = fileName.lastIndexOf('.');
                if(i >-1 && i<(fileName.length()-1)){
                    return fileName.substring(i+1);
                }
             }   
        }
        return null;
     }

    public static int GetFileSize(File file){
    	 int size = 0;
    	 // A missing file reports 0; the long length is cast to int.
    	 if(file.exists()){
    		 size = (int) file.length();
    	 }
    	 return size;
    }

    public static String getFileSize(File file){
    	// The byte count is converted to KB and formatted with "#.00", e.g. 1536 bytes gives
    	// "1.50KB" and 512 bytes gives ".50KB", since the pattern has no mandatory integer digit.
    	double size = GetFileSize(file)/1024.0f;
    	
    	DecimalFormat df = new DecimalFormat("#.00");
    	String strSize = new StringBuilder(String.valueOf(df.format(size))).append("KB").toString();
    	if(size>=1024.0f*1024.0f){
    		size = size /1024.0;
    		strSize = new StringBuilder(String.valueOf(df.format(size))).append("MB").toString(); 
    	}
    	return strSize;
    }

    /**
     * 读取文件中的内容
     * @param path 文件路径
     * @param size 读取的字数
     * @return String
     */
    public static String readStrFromFileEx(final String path, final int size) {
        String html = "";
        // HTML files get a fixed read budget of 20480 chars; other files read size*8+250 chars,
        // e.g. size 50 reads about 650, leaving room for markup that is stripped later.
        if (path.endsWith(".html")) {
            html = readStrFromFile(path, 20480);
        } else {
            html = readStrFromFile(path, size * 8 + 250);
        }
        Document content = Jsoup.parse(html, "utf-8");
        // Whitelist.none() makes Jsoup.clean remove every tag and keep only the text of the body.
        Whitelist wl = Whitelist.none();

        html = Jsoup.clean(content.body().html(), wl);
        if (!TextUtils.isEmpty(html)) {
            // After HTML entities are translated, newlines become spaces so the preview is one
            // line, and the result is then cut to at most size chars.
            html = StrFun.translateHtml(html).replaceAll("\n", " ");
            html = html.substring(0, html.length() > size ? size : html.length());
        }
        return html;
    }

    /**
     * 读取文件中的内容
     *
     * @param path 文件路径
     * @param size 读取的字数
     * @return String
     */
    public static String readStrFromFile(String path, int size) {
        StringBuilder strBuild = new StringBuilder();
        File file = new File(path);
        if (file.exists()) {
            InputStreamReader isReader = null;

            try {
                // The length check runs before each append, so the result can exceed size by up to
                // one 120-char chunk.
                char[] readChar = new char[120];
                int temp;
                isReader = new InputStreamReader(new FileInputStream(path));

                while (((temp = isReader.read(readChar)) != -1)) {
                    if (strBuild.length() >= size) {
                        break;
                    }
                    if (temp == readChar.length && (readChar[readChar.length - 1] != '\r' || readChar[readChar.length - 1] != '\n')) {
                        strBuild.append(readChar);
                    } else {
                        // For chunks taken by this branch, every '\r' and '\n' is dropped.
                        for (int j = 0; j < temp; j++) {
                            if (readChar[j] == '\r' || readChar[j] == '\n') {
                                continue;
                            } else {
                                strBuild.append((char) readChar[j]);
                            }
                        }
                    }

                    // 去掉开头的空格实体
                    int indexRules = strBuild.indexOf("&nbsp;");
                    // Strips leading &nbsp; entities one at a time; replace(0, 6, "") removes
                    // exactly the six characters of the entity.
                    while (indexRules == 0) {
                        strBuild.replace(indexRules, 6, "");
                        indexRules = strBuild.indexOf("&nbsp;");
                    }

                    // The same leading-strip loop is applied to the numeric form of the
                    // non-breaking space, which is also six characters long.
                    indexRules = strBuild.indexOf("&#160;");
                    while (indexRules == 0) {
                        strBuild.replace(indexRules, 6, "");
                        indexRules = strBuild.indexOf("&#160;");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (isReader != null) {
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
	 * 读取文件中的内容
	 * @param path 文件路径
	 * @return String
	 */
	public static String readStrFromFile(String path) {
		StringBuilder strBuild = new StringBuilder();
		File file = new File(path);
		if(file.exists()){
			InputStreamReader isReader = null;

			try {  
				char[] readChar = new char[100];  
				int temp;
				isReader = new InputStreamReader(new FileInputStream(path));				
				while(((temp=isReader.read(readChar))!=-1)){
					// A full 100-char chunk whose last char is not '\r' is appended whole, so a
					// '\r' earlier in that chunk is kept; shorter chunks, or chunks ending in
					// '\r', lose every '\r'.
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

	public static String readStrFromFileByLine(String path) {
		StringBuilder strBuild = new StringBuilder();
		File file = new File(path);
		if(file.exists()){
			  BufferedReader reader = null;
		      try {
		             
		          reader = new BufferedReader(new FileReader(file));
		          String tempString = null;
		          // Each non-empty line gets one '\n' and each empty line gets two, e.g. lines
		          // "a", "", "b" become "a\n\n\nb\n".
		          while ((tempString = reader.readLine()) != null) {
		        	  
		        	  if(!"".equals(tempString)){
		        		  strBuild.append(tempString);
		        	  }
		        	  else{
		        		  strBuild.append("\n");
		        	  }
		        	  strBuild.append("\n");

		          }
		      
		      } catch (IOException e) {		         
		          Log.e("com.nd.android.note", "readStrFromFile IOException");
		      } finally {
		    	  if (reader != null) {
		    		  try {
		    			  reader.close();
		    		  } catch (IOException e1) {		                  
		    			  Log.e("com.nd.android.note", "readStrFromFile close IOException");
		    		  }
		    		 }
		      }
		}				
		return strBuild.toString();
	}


	public static InputStream GetFileStream(File file) {
		FileInputStream ins = null;
		try {
			// Returns null when the file cannot be opened; on success the caller owns the stream
			// and must close it.
			ins = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.v("FileFun.GetFileStream()",  PubFunction.getErrorMessage(e));
			e.printStackTrace();
		}
		return ins;
	}

	/**
	 * 将流转化为byte
	 * @param is InputStream
	 * @return  byte[]
	 * @throws IOException IOException
	 */
	public static byte[] InputStreamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		// Reads one byte at a time until end of stream; the stream passed in is left open.
		while ((ch = is.read()) != -1) {
			bytestream.write(ch);
		}
		byte bytedata[] = bytestream.toByteArray();
		bytestream.close();
		return bytedata;
	}

	public static void writeFileData(String filename,String message) throws IOException{
		File f = new File(filename);
		// Deleting first means the file is created fresh; message.getBytes() uses the platform
		// default charset.
		f.delete();
		FileOutputStream os = new FileOutputStream(new File(filename));
		os.write(message.getBytes());
		os.flush();
		os.close();
	}


	/**
	 * 读取文件转换为byte流
	 * @param file File
	 * @return byte[]
	 */
	public static byte[] GetFileBytes(File file) {
		// A missing file, or a failure before the buffer is allocated, yields an empty array
		// rather than null.
		byte[] buffer = new byte[0];
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				int byteread = 0;
				// available() is taken as the full file length; the buffer is then filled in reads
				// of at most 1024 bytes until offset reaches that size.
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

	public static byte[] GetFileBytes(String file){
		return GetFileBytes(new File(file));
	}


	public static void DeleteFile(String filePath){
		File distFile = new File(filePath);
		if(distFile.exists()){
			distFile.delete();
		}
	}

	public static void DeleteFile(File file){
		if(file.exists()){
			file.delete();
		}
	}

	/**
	 * 把String写入文本
	 * @param res String
	 * @param filePath String
	 * @return boolean
	 */
	public static boolean string2File(String res, String filePath) {
		boolean flag = true;
		BufferedReader bufferedReader = null;
		BufferedWriter bufferedWriter = null;
		try {
			File distFile = new File(filePath);
			// Missing parent directories are created before the writer opens the file.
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
			// An IOException returns false from the catch block, and the finally block still
			// closes the reader.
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
}
