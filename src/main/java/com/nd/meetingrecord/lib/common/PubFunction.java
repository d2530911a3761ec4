/*
 * Static helpers for the meeting-record library: per-user storage paths, SharedPreferences access,
 * Cursor column reads, image downsampling and rotation, asset copying, MD5 hex digests, device and
 * network checks, a network-settings dialog, label color mapping and merging of person lists.
 * Every path helper goes through getPath, which lays out a storage root, then .91meetingrecord,
 * then document, then the uid or experience, and returns 0 or a string resource id that ShowToast
 * can display. The label helpers translate between radio button ids, color strings and drawables.
 * The person-list helpers match entries by id, name and contact fields and modify the lists passed
 * in.
 */
package com.nd.meetingrecord.lib.common;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.ItemInfo;
import com.nd.meetingrecord.lib.entity.MeetingPerson;
import com.nd.rj.common.oap.entity.UseUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Declares no fields, so each helper depends only on its arguments, the singletons it calls and
 * the files or preferences it touches.
 */
public class PubFunction {


    /**
     * 取Document当前用户存放路径
     *
     * @param ctx      上下文
     * @param sbPath   用户路径参数
     */
    public static int getNoteDocumentPath(Context ctx, StringBuilder sbPath) {
        // Uses the uid held by the DataController singleton, so the result follows whichever user
        // is current; returns 0 on success or the string resource id from getPath.
        return getPath(ctx, String.valueOf(DataController.getInstance().getUid()), "document", sbPath);
    }

    public static int getNoteDocumentPath(Context ctx, String uid, StringBuilder sbPath) {
        // Same layout as the overload above but for an explicit uid; an empty uid puts files in
        // the shared experience folder.
        return getPath(ctx, uid, "document", sbPath);
    }

    /**
     * 获得临时目录，与当前用户的document目录相同
     *
     * @param ctx      上下文
     * @param sbPath   目录
     */
    public static int getTempPath(Context ctx, StringBuilder sbPath) {
        // Builds exactly the same path as getNoteDocumentPath, so temporary files sit beside the
        // user's documents and item temp paths equal item document paths.
        return getPath(ctx, String.valueOf(DataController.getInstance().getUid()), "document", sbPath); // 随用户
    }

    private static int getPath(Context ctx, String uid, String dir, StringBuilder sbPath) {
        // Starts as the sdcard_not_found string id, so any exception below leaves that id as the
        // result; callers treat 0 as success and pass other values to ShowToast.
        int ireturn = R.string.sdcard_not_found;
        try {
            // Clears the caller's builder so it can be reused; after a failure it may hold a
            // partly built path.
            sbPath.delete(0, sbPath.length());
            // Prefers external storage when it is mounted, otherwise falls back to the app-private
            // directory returned by getDir, which Android creates if absent.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                sbPath.append(path).append(DataController.separatorChar).append(".91meetingrecord");
            } else {
                String path = ctx.getDir(".91meetingrecord", 0).getAbsolutePath();
                sbPath.append(path);
            }
            File fileDir = new File(sbPath.toString());
            // mkdir creates a single level only, so the root, the dir level and the user level are
            // each created in turn; reordering these steps would make the deeper mkdir calls fail.
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
            sbPath.append(DataController.separatorChar).append(dir);
            fileDir = new File(sbPath.toString());
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
            // An empty uid maps to the experience folder, e.g. uid "" ends in document/experience/
            // while uid "42" ends in document/42/.
            if (TextUtils.isEmpty(uid))
                sbPath.append(DataController.separatorChar).append("experience");
            else
                sbPath.append(DataController.separatorChar).append(uid);
            // The trailing separator lets the item path helpers append the file name directly.
            sbPath.append(DataController.separatorChar);
            fileDir = new File(sbPath.toString());
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
            ireturn = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ireturn;
    }

    public static int getItemDocPath(Context ctx, ItemInfo it, StringBuilder sbPath) {
        // Delegates with the item's id and extension fields.
        return getItemDocPath(ctx, it.item_id, it.item_ext, sbPath);
    }

    public static int getItemDocPath(Context ctx, String item_id, String item_ext, StringBuilder sbPath) {
        sbPath.delete(0, sbPath.length());
        // The file name is appended whatever the return code is, so callers must check for 0
        // before trusting sbPath; e.g. id abc with ext jpg ends in the user folder as abc.jpg.
        int ireturn = getNoteDocumentPath(ctx, sbPath);
        sbPath.append(item_id).append(".").append(item_ext);
        return ireturn;
    }

    public static int getItemTempPath(Context ctx, ItemInfo it, StringBuilder sbPath) {
        return getItemTempPath(ctx, it.item_id, it.item_ext, sbPath);
    }

    public static int getItemTempPath(Context ctx, String item_id, String item_ext, StringBuilder sbPath) {
        sbPath.delete(0, sbPath.length());
        // Same as getItemDocPath but through getTempPath, which yields the same directory, so both
        // give identical paths for one item.
        int ireturn = getTempPath(ctx, sbPath);
        sbPath.append(item_id).append(".").append(item_ext);
        return ireturn;
    }

    /**
     * 获取当前用户目录，如果为空则取experience
     */
    public static String getNotePath(Context context) {
        StringBuilder sbPath = new StringBuilder();
        // On failure the error toast is shown and null is returned, so callers must handle a null
        // path.
        int iReturn = getNoteDocumentPath(context, sbPath);
        String s = null;
        if (iReturn == 0) {
            s = sbPath.toString();
        } else {
            PubFunction.ShowToast(context, iReturn);
        }
        return s;
    }

    /**
     * 写入配置项
     */
    public static void writePreference(Context context, String key, String value) {
        // Mode 0 is Context.MODE_PRIVATE; readPreference must use the same file name NotePrefsFile
        // to see these values.
        SharedPreferences settings = context.getSharedPreferences("NotePrefsFile", 0);
        // commit below writes synchronously on the calling thread, and its boolean result is
        // ignored.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // Commit the edits!
        editor.commit();
    }

    public static String readPreference(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences("NotePrefsFile", 0);
        // Returns defaultValue when the key was never written.
        return settings.getString(key, defaultValue);
    }


    /**
     * 生成一个GUID
     *
     * @return
     */
    public static String GetGUID() {
        // A random (version 4) UUID in the standard 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }

    /**
     * 根据字段名获取Cursor字段值
     *
     * @param cursor
     * @param columnName
     * @return
     */
    public static String getCursorStringByName(Cursor cursor, String columnName) {
        // getColumnIndex yields -1 for an unknown column, so columnName must be in the cursor's
        // projection and the cursor must be positioned on a row.
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    public static String getResourcesString(Context mContext, int resId) {
        String s = null;
        try {
            // Returns null instead of throwing when the id cannot be resolved, so callers must
            // null-check.
            s = mContext.getResources().getString(resId);
        } catch (Exception e) {

        }
        return s;
    }

    // 安全关闭Cursor
    public static void CloseCursor(Cursor cur) {
        // Accepts null so callers can close in a finally block without their own check.
        if (cur != null)
            cur.close();
    }

    // 快速显示气泡
    public static void ShowToast(Context context, int strId) {
        try {
            // Any failure, such as an unknown string id, is only printed and no toast appears.
            Toast.makeText(context, context.getResources().getString(strId),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 图片处理
     */
    public static void scaleAndRotateImage(int quality, int rotate, File file) {

        // Rewrites the image file in place as JPEG at quality 80, downsampled toward the
        // configured width and rotated by rotate degrees; quality indexes
        // Const.IMAGE_QUALITY.QUALITY_WIDTH and must be a valid index.
        String path = file.getAbsolutePath();
        Bitmap bitmap = null;
        FileOutputStream out = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the image size without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int mWidth = options.outWidth;
            int baseWidth = Const.IMAGE_QUALITY.QUALITY_WIDTH[quality];
            // The sample factor is the width ratio rounded, e.g. 1600 / 800 gives 2 and 1000 / 800
            // = 1.25 rounds to 1; a zero baseWidth makes the float division infinite, so s is
            // reset to 1 just below.
            int s = Math.round((float) mWidth / baseWidth);
            if (baseWidth == 0) { // 如果设定的宽度为0， 则宽度不变
                s = 1;
            }
            if (s < 1) s = 1;
            // No shrinking and no rotation needed means the file is left untouched.
            if (s == 1 && rotate == 0) {
                return;
            }

            // inSampleSize applies only to the full decode, so inJustDecodeBounds must be reset
            // first; the decoder divides each dimension by roughly this factor.
            if (s > 1) options.inSampleSize = s;// 按照该比例缩放
            options.inJustDecodeBounds = false;
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
            }
            // When the first decode returned null or ran out of memory, decoding is retried once
            // with inSampleSize 2; a second null ends the method without touching the file.
            if (bitmap == null) {
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            if (bitmap == null) {
                return;
            }
            Bitmap newBmp = bitmap;
            // Rotation produces a new bitmap through a Matrix; with rotate 0 the decoded bitmap
            // itself is written.
            if (rotate != 0) {
                int width = bitmap.getWidth();
                int hegith = bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                newBmp = Bitmap.createBitmap(bitmap, 0, 0, width, hegith, matrix, true);
            }

            // Opening the stream truncates the original file, so it happens only after decoding
            // has succeeded.
            out = new FileOutputStream(file);
            if (newBmp.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
                out.flush();
            }
        } catch (OutOfMemoryError oom) {
        } catch (Exception e) {
            // Other exceptions are logged at verbose level; an OutOfMemoryError is caught just
            // above and dropped.
            Log.v("scaleImage", getErrorMessage(e));
        } finally {
            // Closes the stream and recycles the decoded bitmap even when compression failed.
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (bitmap != null)
                bitmap.recycle();
        }
    }

    public static int[] getScreenSize(Context context) {
        // Index 0 holds the width and index 1 the height, in pixels, from the current display
        // metrics.
        int[] size = new int[2];
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        size[0] = dm.widthPixels; // 宽度
        size[1] = dm.heightPixels; // 高度
        return size;
    }

    public static String getErrorMessage(Exception e) {
        // Falls back to toString, which includes the class name, when the exception carries no
        // message.
        String msg = e.getMessage();
        if (msg == null)
            msg = e.toString();
        return msg;
    }

    /**
     * 获取指定数之间的随机数
     *
     * @param start
     * @param end
     * @return
     */
    public static int GetFreeNum(int start, int end) {
        // The result lies in [start, end): e.g. start 5 and end 10 scale Math.random() into [5,
        // 10), and the cast drops the fraction, giving 5 to 9.
        return (int) (Math.random() * (end - start) + start);
    }

    /**
     * 从扩展名取文件类型
     *
     * @param ext
     * @return
     */
    public static String GetAttachType(String ext) {
        return TextUtils.isEmpty(ext) ? "application/*" :
                ext.equals("amr") ? "audio/*" :
                        ext.equals("mp3") ? "audio/*" :
                                ext.equals("wma") ? "audio/*" :
                                        ext.equals("jpg") ? "image/*" :
                                                ext.equals("png") ? "image/*" :
                                                        ext.equals("gif") ? "image/*" :
                                                                ext.equals("rmvb") ? "video/*" :
                                                                        ext.equals("txt") ? "text/*" :
                                                                                ext.equals("html") ? "text/*" :
                                                                                        ext.equals("htm") ? "text/*" :
                                                                                                "application/*";
    }

    /**
     * 附件后缀名取图标ID
     *
     * @param ext
     * @return
     */
    public static int GetAttachIcon(String ext) {
        // Same case-sensitive lookup as GetAttachType but returning a drawable id; html, htm,
        // empty and unlisted extensions all get attach_unkonw.
        return TextUtils.isEmpty(ext) ? R.drawable.attach_unkonw :
                ext.equals("amr") ? R.drawable.attach_audio :
                        ext.equals("doc") ? R.drawable.attach_word :
                                ext.equals("docx") ? R.drawable.attach_word :
                                        ext.equals("jpg") ? R.drawable.attach_pic :
                                                ext.equals("png") ? R.drawable.attach_pic :
                                                        ext.equals("mp3") ? R.drawable.attach_music :
                                                                ext.equals("wma") ? R.drawable.attach_music :
                                                                        ext.equals("flac") ? R.drawable.attach_music :
                                                                                ext.equals("ogg") ? R.drawable.attach_music :
                                                                                        ext.equals("pdf") ? R.drawable.attach_pdf :
                                                                                                ext.equals("rar") ? R.drawable.attach_rar :
                                                                                                        ext.equals("zip") ? R.drawable.attach_rar :
                                                                                                                ext.equals("rmvb") ? R.drawable.attach_video :
                                                                                                                        ext.equals("txt") ? R.drawable.attach_text :
                                                                                                                                ext.equals("xlsx") ? R.drawable.attach_excel :
                                                                                                                                        ext.equals("html") ? R.drawable.attach_unkonw :
                                                                                                                                                ext.equals("htm") ? R.drawable.attach_unkonw :
                                                                                                                                                        R.drawable.attach_unkonw;
    }

    /**
     * 将Assets中的文件复制到指定文件
     *
     * @param srcAsset 源Assets文件名
     * @param context  上下文
     * @param destFile 复制到的新文件
     */
    public static boolean SaveAssetsToFile(String srcAsset, Context context, File destFile) {
        // Returns true only after every byte was copied; destFile is created or overwritten, and
        // its parent directory must already exist.
        boolean breturn = false;
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            inStream = context.getAssets().open(srcAsset);
            fs = new FileOutputStream(destFile.getPath());
            // Copies in 1 KB chunks until read reports end of stream with -1.
            byte[] buffer = new byte[1024];
            int byteread = 0; // 读取的字节数
            while ((byteread = inStream.read(buffer)) != -1) {
                fs.write(buffer, 0, byteread);
            }
            inStream.close();
            fs.close();
            breturn = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing again here covers the paths that left the try early; closing an already
            // closed stream has no effect.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (fs != null) {
                    fs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return breturn;
    }

    /**
     * 从Assets中读取文本，失败返回null
     */
    public static String getStringFromAssets(String fileName, Context context) {
        // readLine strips line terminators, so lines are joined with no separator, e.g. a file
        // holding a, newline, b yields "ab"; any failure returns null rather than partial text.
        String Result = "";
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null)
                Result += line;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return Result;
    }

    // 快速显示气泡
    public static void ShowToast(Context context, String str) {
        // Null or empty text shows nothing.
        if (!TextUtils.isEmpty(str)) {
            Toast.makeText(context, str,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 根据字段名获取Cursor字段值
     *
     * @param cursor
     * @param columnName
     * @return
     */
    public static int getCursorIntByName(Cursor cursor, String columnName) {
        // Same column lookup rule as getCursorStringByName; the typed Cursor getters below follow
        // it too.
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    /**
     * 根据字段名获取Cursor字段值
     *
     * @param cursor
     * @param columnName
     * @return
     */
    public static double getCursorDoubleByName(Cursor cursor, String columnName) {
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }

    /**
     * 根据字段名获取Cursor字段值
     *
     * @param cursor
     * @param columnName
     * @return
     */
    public static float getCursorFloatByName(Cursor cursor, String columnName) {
        return cursor.getFloat(cursor.getColumnIndex(columnName));
    }

    /**
     * 根据字段名获取Cursor字段值
     *
     * @param cursor
     * @param columnName
     * @return
     */
    public static byte[] getCursorBlobByName(Cursor cursor, String columnName) {
        // Returns the raw bytes of the column, typically a BLOB.
        return cursor.getBlob(cursor.getColumnIndex(columnName));
    }

    /**
     * 根据字段名获取Cursor字段值
     *
     * @param columnName
     * @return
     */
    public static long getCursorLongByName(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    /**
     * 根据字段名获取Cursor字段值
     *
     * @param columnName
     * @return
     */
    public static short getCursorShortByName(Cursor cursor, String columnName) {
        return cursor.getShort(cursor.getColumnIndex(columnName));
    }

    /**
     * MD5的算法在RFC1321 中定义
     * 在RFC 1321中，给出了Test suite用来检验你的实现是否正确：
     * MD5 ("") = d41d8cd98f00b204e9800998ecf8427e
     * MD5 ("a") = 0cc175b9c0f1b6a831c399e269772661
     * MD5 ("abc") = 900150983cd24fb0d6963f7d28e17f72
     * MD5 ("message digest") = f96b697d7cb7938d525a2f31aaf161d0
     * MD5 ("abcdefghijklmnopqrstuvwxyz") = c3fcd3d76192e4007dfb496cca67e13b
     * 将得出来的数字连接起来就可以了
     *
     * @param aSrc 要加密的源字符串
     */
    public static String Md5Digest(String aSrc, boolean aUpperCase) {
        // String.getBytes() uses the platform default charset, so non-ASCII input is hashed in
        // that encoding.
        return Md5Digest(aSrc.getBytes(), aUpperCase);
    }

    /**
     * 对byte[]类型的数据进行MD5加密
     *
     * @param bSrc: 要加密的byte[]类型的数据
     * @param start:   起始位置
     * @param length:  长度
     */
    public static String Md5Digest(byte[] bSrc, int start, int length, boolean aUpperCase) {
        // Hashes only bytes start to start + length - 1; a range outside bSrc makes arraycopy
        // throw.
        byte[] btemp = new byte[length];
        System.arraycopy(bSrc, start, btemp, 0, length);
        String Md5Result = Md5Digest(btemp, aUpperCase);
        return Md5Result;
    }

    /**
     * byte[]类型的数据进行MD5加密,返回加密后的字节
     */
    public static byte[] Md5Digest(byte[] bSrc, int start, int length) throws NoSuchAlgorithmException {
        // Byte-returning twin of the range overload above; NoSuchAlgorithmException is passed on
        // to the caller.
        byte[] btemp = new byte[length];
        System.arraycopy(bSrc, start, btemp, 0, length);
        byte[] sResult = Md5Digest(btemp);
        return sResult;
    }

    /**
     * byte[]类型的数据进行MD5加密,返回加密后的字节
     */
    public static byte[] Md5Digest(byte[] bSrc) throws NoSuchAlgorithmException {
        // A new MessageDigest per call keeps concurrent callers from sharing digest state; the MD5
        // result is 16 bytes.
        MessageDigest md5 = MessageDigest.getInstance("MD5");// 声明md5对象
        md5.update(bSrc); // 传入要计算的数据
        byte[] b = md5.digest(); // 加密
        return b;
    }

    /**
     * byte[]类型的数据进行MD5加密,返回加密后的字符串
     */
    public static String Md5Digest(byte[] bSrc, boolean aUpperCase) {
        String sResult = "";
        try {
            byte[] b = Md5Digest(bSrc);
            StringBuilder buf = new StringBuilder("");
            for (int offset = 0; offset < b.length; offset++) {
                // Java bytes are signed, so negatives are shifted into 0 to 255, e.g. -1 becomes
                // 255 and prints ff.
                int i = b[offset];
                if (i < 0) {
                    i += 256;
                }
                // Values below 16 get a leading zero so each byte takes two characters, e.g. 10
                // prints 0a, which keeps the result at 32 hex digits.
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            sResult = buf.toString();
            if (aUpperCase) {
                sResult = sResult.toUpperCase();
            }
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable the method returns an empty string instead of throwing.
            e.printStackTrace();
        }
        return sResult;
    }

    // 取得手机设备ID
    public static String getDeviceId(Context context) {
        // Returns an empty string if the lookup throws, e.g. when the phone-state permission is
        // missing; an id that StrFun.StringIsNullOrEmpty rejects is replaced with the fixed string
        // of zeros below.
        String deviceid = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceid = tm.getDeviceId();
            if (StrFun.StringIsNullOrEmpty(deviceid))
                deviceid = "000000000000000";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceid;
    }


    public static void killProcess() {
        // Ends the VM with status 0 at once, so pending work in the process does not run.
        System.exit(0);
    }


    /**
     * 跳转到网络设置界面
     *
     * @param context
     */
    public static void ShowSettingNetWork(final Context context) {
        // Builds and shows a two-button dialog, so context must be able to host a dialog, which
        // normally means an Activity.
        AlertDialog.Builder msgDlg = new AlertDialog.Builder(context);
        msgDlg.setTitle(R.string.setting_network).setMessage(R.string.please_enable_network);
        msgDlg.setPositiveButton(R.string.setting_network,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // Targets the wireless settings screen by explicit component;
                            // setAction replaces the action given to the constructor.
                            Intent mIntent = new Intent("/");
                            ComponentName comp = new ComponentName("com.android.settings",
                                    "com.android.settings.WirelessSettings");
                            mIntent.setComponent(comp);
                            mIntent.setAction("android.intent.action.VIEW");
                            // startActivity throws ActivityNotFoundException when that component
                            // does not exist, which sends control to the catch.
                            context.startActivity(mIntent);
                        } catch (Exception e) { // 打开设置页面失败直接跳转系统设置首页
                            context.startActivity(new Intent(
                                    android.provider.Settings.ACTION_SETTINGS));
                        }

                    }
                });
        msgDlg.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel only dismisses the dialog.
                dialog.cancel();
            }
        }).create();
        msgDlg.show();
    }

    /**
     * 根据色块RadioBoxid获取颜色值
     *
     * @param id RadioButtonid
     * @return String 色块颜色字符串
     */
    public static final String getLabelColor(int id) {
        String color;
        // Maps each of the 14 radio ids rb1 to rb14 to the matching Const.CATALOG_COLOR string.
        if (id == R.id.rb1) {
            color = Const.CATALOG_COLOR.COLOR1;
        } else if (id == R.id.rb2) {
            color = Const.CATALOG_COLOR.COLOR2;
        } else if (id == R.id.rb3) {
            color = Const.CATALOG_COLOR.COLOR3;
        } else if (id == R.id.rb4) {
            color = Const.CATALOG_COLOR.COLOR4;
        } else if (id == R.id.rb5) {
            color = Const.CATALOG_COLOR.COLOR5;
        } else if (id == R.id.rb6) {
            color = Const.CATALOG_COLOR.COLOR6;
        } else if (id == R.id.rb7) {
            color = Const.CATALOG_COLOR.COLOR7;
        } else if (id == R.id.rb8) {
            color = Const.CATALOG_COLOR.COLOR8;
        } else if (id == R.id.rb9) {
            color = Const.CATALOG_COLOR.COLOR9;
        } else if (id == R.id.rb10) {
            color = Const.CATALOG_COLOR.COLOR10;
        } else if (id == R.id.rb11) {
            color = Const.CATALOG_COLOR.COLOR11;
        } else if (id == R.id.rb12) {
            color = Const.CATALOG_COLOR.COLOR12;
        } else if (id == R.id.rb13) {
            color = Const.CATALOG_COLOR.COLOR13;
        } else if (id == R.id.rb14) {
            color = Const.CATALOG_COLOR.COLOR14;
        } else { //无标签为随机颜色。
            // Any other id, such as 0 or -1, gets a random color; getRandomColorId always returns
            // one of the listed ids, so this recursion ends after a single call.
            color = getLabelColor(getRandomColorId());
        }
        return color;
    }

    public static int getRandomColorId() {
        // The returned value is an R.id from this list, not a color; getLabelColor turns it into
        // one.
        List<Integer> colorList = new ArrayList<Integer>();
        colorList.add(R.id.rb1);
        colorList.add(R.id.rb2);
        colorList.add(R.id.rb3);
        colorList.add(R.id.rb4);
        colorList.add(R.id.rb5);
        colorList.add(R.id.rb6);
        colorList.add(R.id.rb7);
        colorList.add(R.id.rb8);
        colorList.add(R.id.rb9);
        colorList.add(R.id.rb10);
        colorList.add(R.id.rb11);
        colorList.add(R.id.rb12);
        colorList.add(R.id.rb13);
        colorList.add(R.id.rb14);
        // Math.round of a value from 1 up to 13 picks the list index, which stays within the 14
        // entries.
        int arrayPrinter = (int) Math.round(Math.random() * 12 + 1);
        return (int) colorList.get(arrayPrinter);
    }

    /**
     * 通过颜色字符串返回对应色块
     *
     * @param color
     * @return 色块资源id
     */
    public static int getColorResId(String color) {
        // Returns 0 when the string matches no catalog color, so callers must check it before
        // using it as a drawable id; color must be non-null because equals is called on it.
        int resId = 0;
        if (color.equals(Const.CATALOG_COLOR.COLOR1)) {
            resId = R.drawable.label_01_04;
        } else if (color.equals(Const.CATALOG_COLOR.COLOR2)) {
            resId = R.drawable.label_02_04;
        } else if (color.equals(Const.CATALOG_COLOR.COLOR3)) {
            resId = R.drawable.label_03_04;
        } else if (color.equals(Const.CATALOG_COLOR.COLOR4)) {
            resId = R.drawable.label_04_04;
        } else if (color.equals(Const.CATALOG_COLOR.COLOR5)) {
            resId = R.drawable.label_05_04;
        } else if (color.equals(Const.CATALOG_COLOR.COLOR6)) {
            resId = R.drawable.label_06_04;
        } else if (color.equals(Const.CATALOG_COLOR.COLOR7)) {
            resId = R.drawable.label_07_04;
        } else if (color.equals(Const.CATALOG_COLOR.COLOR8)) {
            resId = R.drawable.label_08_04;
        } else if (color.equals(Const.CATALOG_COLOR.COLOR9)) {
            resId = R.drawable.label_09_04;
        } else if (color.equals(Const.CATALOG_COLOR.COLOR10)) {
            resId = R.drawable.label_10_04;
        } else if (color.equals(Const.CATALOG_COLOR.COLOR11)) {
            resId = R.drawable.label_11_04;
        } else if (color.equals(Const.CATALOG_COLOR.COLOR12)) {
            resId = R.drawable.label_12_04;
        } else if (color.equals(Const.CATALOG_COLOR.COLOR13)) {
            resId = R.drawable.label_13_04;
        } else if (color.equals(Const.CATALOG_COLOR.COLOR14)) {
            resId = R.drawable.label_14_04;
        }

        return resId;
    }

    /**
     * 判断字符串是否为null、长度为0或等于"null"
     *
     * @param s 字符串
     * @return boolean
     */
    public static boolean isEmpty(String s) {
        // Also treats the literal text "null" as empty, e.g. "null" returns true while a single
        // space returns false.
        if (s == null || s.length() == 0 || s.equals("null")) return true;
        return false;
    }


    /**
     * 检查登陆状态，如果未登录，先登录
     *
     * @param ctx 上下文
     * @return 0 登录正常，-1 登录失败
     */
    public static int doLoginCheck(final Context ctx) {
        StringBuilder receive = new StringBuilder();
        // receive is filled by MainPro.doLogin; any non-zero result is collapsed to -1 after its
        // text is shown, so callers see only 0 or -1.
        int ireturn = MainPro.getInstance().doLogin(ctx, receive);
        if (ireturn != 0) {
            PubFunction.ShowToast(ctx, receive.toString());
            ireturn = -1;
        }
        return ireturn;
    }


    /**
     * 判断手机网络是否可用
     *
     * @param context context
     * @return boolean
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // True only when an active network exists and reports connected; a null NetworkInfo means
        // there is no default network.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * 判断WIFI网络是否可用
     *
     * @param context
     * @return
     */
    public static boolean isWifiConn(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks the Wi-Fi network specifically, regardless of which network is currently active.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo.isConnected();
    }

    /**
     * 新增人员中的去重
     *
     * @param selectList 已选人员
     * @param tempList   选择新增人员
     * @return 去重后的人员
     */
    public static ArrayList<UseUser> comparePerson(ArrayList<UseUser> selectList, ArrayList<UseUser> tempList) {
        // Removes from tempList, in place, each entry that matches some selected entry and returns
        // the same list object; if either list is null tempList comes back untouched.
        if (selectList != null && tempList != null) {
            int size = tempList.size();
            ArrayList<Integer> del = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                UseUser tempUse = tempList.get(i);
                for (UseUser use : selectList) {
                    // A match is the same oapid when the selected one is non-empty and not 0, or
                    // equal name and contactinfo together; the compared fields of tempUse must be
                    // non-null since equals is called on them.
                    if ((!use.oapid.equals("0") && !TextUtils.isEmpty(use.oapid) && tempUse.oapid.equals(use.oapid))
                            || (tempUse.name.equals(use.name) && tempUse.contactinfo.equals(use.contactinfo))) {
                        del.add(i);
                        break;
                    }
                }
            }

            if (!del.isEmpty()) {
                int i = 0;
                // Indices were collected in ascending order and are removed from the last back, so
                // each removal leaves the earlier pending indices valid, e.g. matches at 1 and 3
                // remove 3 then 1; i is an int, so remove deletes by position rather than by
                // value.
                for (int length = del.size(), j = length - 1; j >= 0; j--) {
                    i = del.get(j);
                    tempList.remove(i);
                }
                return tempList;
            } else {
                return tempList;
            }
        }
        return tempList;
    }

    /**
     * Uses the same match rule as comparePerson, and for each new entry copies reportor_oapid,
     * unitid and orgname onto the first matching selected entry, changing selectList entries in
     * place.
     */
    public static void changeSelectValue(ArrayList<UseUser> selectList, ArrayList<UseUser> tempList) {
        if (selectList != null && tempList != null) {
            int size = tempList.size();
            for (int i = 0; i < size; i++) {
                UseUser tempUse = tempList.get(i);
                for (UseUser use : selectList) {
                    if ((!use.oapid.equals("0") && !TextUtils.isEmpty(use.oapid) && tempUse.oapid.equals(use.oapid))
                            || (tempUse.name.equals(use.name) && tempUse.contactinfo.equals(use.contactinfo))) {
                        use.reportor_oapid = tempUse.reportor_oapid;
                        use.unitid = tempUse.unitid;
                        use.orgname = tempUse.orgname;
                        break;
                    }
                }
            }
        }
    }

    /**
     * 获取两个人员列表的不重复人数
     *
     * @param selectList 人员列表
     * @param tempList   新加人员列表
     * @return 去重之后的人数
     */
    public static int getPersonCount(List<MeetingPerson> selectList, List<MeetingPerson> tempList) {
        int count = 0;
        if (selectList != null && tempList != null) {
            int size = tempList.size();
            List<Integer> del = new ArrayList<Integer>();
            for (int i = 0; i < size; i++) {
                for (MeetingPerson mp : selectList) {
                    // Counts tempList entries equal to some selected one in uapid, contact and
                    // name all together; the break counts each such entry once.
                    if (mp.uapid.equals(tempList.get(i).uapid) && mp.contact.equals(tempList.get(i).contact) && mp.name.equals(tempList.get(i).name)) {
                        del.add(i);
                        break;
                    }
                }
            }
            // Worked example: 3 selected, 2 new and 1 match gives 3 + 2 - 1 = 4; repeats inside a
            // single list are not merged, and a null list gives 0.
            count = selectList.size() + tempList.size() - del.size();
            return count;
        }
        return count;
    }

    /**
     * 返回两个不重复的人员
     *
     * @param srcList 源list
     * @param desList 目标list
     * @return 不重复人员
     */
    public static ArrayList<UseUser> addDiffPerson(ArrayList<UseUser> srcList, ArrayList<UseUser> desList) {
        // Appends to desList each srcList entry with no equal name, contactinfo and uapid in
        // desList, keeping srcList order, and returns desList; with a null list desList is
        // returned as given.
        if (srcList != null && desList != null) {
            ArrayList<Integer> addList = new ArrayList<Integer>();
            int i = 0;
            // When desList is empty, srcList itself is returned and desList stays empty, so
            // callers must use the return value.
            if(desList.size() == 0){
                return srcList;
            }
            for (UseUser srcUser : srcList) {
                boolean found = false;
                for (UseUser desUser : desList) {
                    if (desUser.name.equals(srcUser.name) && desUser.contactinfo.equals(srcUser.contactinfo) && desUser.uapid.equals(srcUser.uapid)) {
                        found = true;
                        break;
                    }
                }
                // 目标列表中没有相同人员时才加入
                if (!found) {
                    // Positions are stored and added after the scan, so new entries are never
                    // compared against later srcList entries and two equal entries in srcList are
                    // both added.
                    addList.add(i);
                }
                i++;
            }
            if (!addList.isEmpty()) {
                for (Integer index : addList) {
                    desList.add(srcList.get(index));
                }
            }
            return desList;
        }
        return desList;
    }
}
