/*
 * Serves recommended-software data: it reads rows of the local software_recommend table into
 * NdSoftInfoExt objects and loads each entry's icon from a local file, downloading it first when
 * needed. The constructor stores the context in a static field and opens the shared database, and
 * getInstance reuses that static context, so a constructor call must come first. Icons are cached
 * per soft id as soft references; a miss starts a worker thread that downloads, caches, then hands
 * the drawable back through a Handler. Downloads take the base host from OperSoftRecommendVersion
 * and clear the icon flag through OperSoftwareRecommend.
 */
package com.nd.rj.common.recommend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.nd.rj.common.recommend.atomoperation.OperSoftRecommendVersion;
import com.nd.rj.common.recommend.atomoperation.OperSoftwareRecommend;
import com.nd.rj.common.recommend.dbreposit.CfgDBHelper;
import com.nd.rj.common.recommend.entity.NdSoftInfoExt;
import com.nd.rj.common.recommend.entity.NdSoftRecommendVersion;
import com.nd.rj.common.util.db.IDataBaseRef;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NdSoftRecommendPro {

	/**
	 * 回调接口
	 */

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imgUrl);
	}

	//用于缓存下载的图标
	private Map<Integer, SoftReference<Drawable>> imageCache;
	// 单例
	private static NdSoftRecommendPro softRecommendPro = null;

	/**
	 * Static, so it outlives any instance; getInstance builds its instance from this, which is
	 * null unless a constructor has already run.
	 */
	private static Context ctx = null;
	//数据库指针
	private IDataBaseRef mDBHelper = null;

	/**
	 * Each call builds a new object and replaces the static context, while getInstance keeps
	 * returning the first instance it cached.
	 */
	public NdSoftRecommendPro(Context context) {
		ctx = context;
		CfgDBHelper.SetContext(ctx);
		imageCache = Collections.synchronizedMap(new HashMap<Integer, SoftReference<Drawable>>());
		mDBHelper = CfgDBHelper.getInstance();
		mDBHelper.open(ctx, "");
	}

	public static NdSoftRecommendPro getInstance() {
		if (softRecommendPro == null) {
			softRecommendPro = new NdSoftRecommendPro(ctx);
		}
		return softRecommendPro;
	}
	
	/**
	 * 检查软件是否已安装
	 * 
	 * @param context
	 * @param softPkgName
	 * @return 
	 */
	public static boolean CheckSoftInstalled(Context context, String softPkgName) {
		// getPackageInfo throws NameNotFoundException for an unknown package, which leaves the
		// flag false; GET_UNINSTALLED_PACKAGES also counts packages uninstalled with their data
		// kept.
		boolean bflag = false;
		try {
			PackageManager pm = context.getPackageManager();
			pm.getPackageInfo(softPkgName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			bflag = true;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return bflag;
	}
	

	/**
	 * 异步加载图片
	 * 
	 * @param softInfoExt
	 * @param imageCallback
	 * @return
	 */
	public Drawable loadDrawable(final NdSoftInfoExt softInfoExt,
			final ImageCallback imageCallback) {
		// A hit returns the drawable at once; an entry whose soft reference was cleared by the
		// garbage collector, or that holds null, falls through to a fresh load.
		if (imageCache.containsKey(softInfoExt.getSoftId())) {
			SoftReference<Drawable> softReference = imageCache.get(softInfoExt
					.getSoftId());
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		// The Handler binds to the calling thread's Looper, so this method must run on a Looper
		// thread, normally the UI thread, and the callback runs there rather than on the worker.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, softInfoExt
						.getIcoPath());
			}
		};

		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(softInfoExt
						.getIcoPath(), softInfoExt);
				// The cache is a synchronized map, since each icon's worker thread writes to it while
				// other threads read it.
				imageCache.put(softInfoExt.getSoftId(),
						new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();

		// Null means the icon is still loading and will arrive through imageCallback.
		return null;
	}

	/**
	 * 从url加载图片
	 * 
	 * @param serverPath
	 * @param softInfoExt
	 * @return
	 */
	public Drawable loadImageFromUrl(String serverPath, NdSoftInfoExt softInfoExt) {
		// The download URL is the stored base host followed directly by serverPath, with nothing
		// inserted between them.
		StringBuilder strHost = new StringBuilder();
		NdSoftRecommendVersion srSRVN = OperSoftRecommendVersion.getInstance()
				.GetSoftRecommendVersion();
		strHost.append(srSRVN.nBaseHost);
		strHost.append(serverPath);
		
		// Takes the last path segment as the local file name, e.g. "/ico/a.png" gives index 4 and
		// "a.png"; a path without a slash gives -1 and keeps the whole string.
		int nPost = serverPath.lastIndexOf("/");
		String strIconname = serverPath.substring(nPost + 1, serverPath.length());
		StringBuilder strPathCach = new StringBuilder();
		NdRecommendComFun.GetSoftIconPath(strPathCach);
		StringBuilder strIconPath = new StringBuilder();
		strIconPath.append(strPathCach);
		strIconPath.append("/");
		strIconPath.append(strIconname);
		
		//如果文件存在，则检查下载标志，否则从网络下载
		if(NdRecommendComFun.isExist(strIconPath.toString())) {
			//下载标志为真
			if(softInfoExt.getIcoPathFlag() != 0 ) {
				//覆写相关图标内容，并更新对应下载的标志
				File icon = new File(strIconPath.toString());
				boolean bflag = NdRecommendComFun.DownSaveToFile(new StringBuilder(),
						strHost.toString(), icon);
				if(bflag == true) {
					softInfoExt.setIcoPathFlag(0);
					OperSoftwareRecommend.getInstance().InsertOrUpdateSoftInfoExt(softInfoExt);
				}
			}
		} else {
			//如果文件不存在，则下载
			File icon = new File(strIconPath.toString());
			// The download result is not checked here; if nothing was saved, the decode below
			// finds no file.
			NdRecommendComFun.DownSaveToFile(new StringBuilder(),
					strHost.toString(), icon);
		}
		// Decodes whatever file is now at the local path; the result may be null when no usable
		// image is there.
		Drawable d = BitmapDrawable.createFromPath(strIconPath.toString());
		return d;
	}

	/**
	 * Returns rows whose nOptFlag is not 2, limited to one type name when strType is non-empty,
	 * highest nSoftSort first; a query error yields an empty or partial list.
	 */
	public ArrayList<NdSoftInfoExt> GetSoftInfoExt(String strType) {
		StringBuilder strsql = new StringBuilder();
		strsql
				.append("select * from software_recommend where ");
		strsql.append(" nOptFlag != 2 ");
		if (strType != null && !"".equals(strType)) {
			strsql.append(" and sTypeName = ");
			// 转义单引号
			strsql.append("'" + strType.replace("'", "''") + "'");
		}
		strsql.append(" order by nSoftSort desc");
		Cursor cur = null;
		ArrayList<NdSoftInfoExt> listSRSIE = new ArrayList<NdSoftInfoExt>();
		try {
			cur = mDBHelper.querySql(strsql.toString());

			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					NdSoftInfoExt item = new NdSoftInfoExt();
					// Columns are read by position from select *, so these indexes depend on the
					// table's column order, which matches the column list written by
					// InsertOrUpdateSoftInfoExt.
					item.setSoftId(cur.getInt(0));
					item.setAppVersoin(cur.getInt(1));
					item.setAppId(cur.getInt(2));
					item.setAppName(cur.getString(3));
					item.setSoftVersoin(cur.getInt(4));
					item.setTypeName(cur.getString(5));
					item.setTypeSort(cur.getInt(6));
					item.setSoftIdVersion(cur.getInt(7));
					item.setSoftSort(cur.getInt(8));
					item.setOptFlag(cur.getInt(9));
					item.setPreviewPathFlag(cur.getInt(10));
					item.setPreviewPathFlagTime(cur.getInt(11));
					item.setIcoPathFlag(cur.getInt(12));
					item.setIcoPathFlagTime(cur.getInt(13));
					item.setShelves(cur.getString(14));
					item.setSoftInfoId(cur.getInt(15));
					item.setStringSoftversion(cur.getString(16));
					item.setSoftName(cur.getString(17));
					item.setScompany(cur.getString(18));
					item.setPreviewPath(cur.getString(19));
					item.setPackageName(cur.getString(20));
					item.setIcoPath(cur.getString(21));
					item.setDsescribe(cur.getString(22));
					item.setLicense(cur.getString(23));
					item.setSoftUrl(cur.getString(24));
					item.setFRating(cur.getFloat(25));
					item.setSoftInfoversion(cur.getInt(26));
					listSRSIE.add(item);
					cur.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return listSRSIE;
	}

	/**
	 * Returns nSoftIdVersion of the first matching row not flagged 2, or 1 when no row matches or
	 * the query fails.
	 */
	public int GetSoftInfoVersion(int nSoftId) {
		int nReturn = 1;
		String strsql = String
				.format("select nSoftIdVersion from software_recommend where nSoftId = "
						+ nSoftId + " and nOptFlag != 2");
		Cursor cur = null;
		try {
			cur = mDBHelper.querySql(strsql);
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				nReturn = cur.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return nReturn;

	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity; the intent
	 * brings up the home screen, sending the current app to the background.
	 */
	public static void setAppToHome(Context ctx) {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		home.addCategory(Intent.CATEGORY_HOME);
		ctx.startActivity(home);
	}
}
