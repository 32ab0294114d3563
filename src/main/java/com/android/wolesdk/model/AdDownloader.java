/*
 * Downloads ad images in the background and keeps them in a small local cache, one hidden file per
 * image, named from its URL. download first asks getLocalAdFile, which accepts a cached file only
 * if the path and byte size stored in the "ad" preferences still match the file on disk. Otherwise
 * a DownloadThread streams the image to storage and records its path and size. It then starts two
 * more threads: one stores an MD5 of the file and one trims the cache. Reading a valid file
 * refreshes its modification time, which checkSpace uses to evict the least recently used files
 * first.
 */
package com.android.wolesdk.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.android.wolesdk.util.Preference;
import com.android.wolesdk.util.Trace;
import com.android.wolesdk.util.WoleApiTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;

/**
 * @ClassName: AdDownloader
 * @Description: 广告图片下载
 */
public class AdDownloader {

	private static final String TAG = "adtest";

	/**
	 * Shared instance; the context from the first getInstance call is kept, and the arguments of
	 * later calls are ignored.
	 */
	private static AdDownloader mInstance = null;

	private Context context;

	/**
	 * 广告图片下载监听
	 */
	public interface AdDownloadListener {
		/**
		 * Both callbacks are invoked on the DownloadThread, not on the thread that called
		 * download.
		 */
		public void onAdDownloadSuccess(String adUrl);// 广告下载成功
		public void onAdDownloadFailed(String adUrl);// 广告下载失败
	}

	/**
	 * 单例模式
	 * 
	 * @param context
	 * @return
	 */
	public static AdDownloader getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AdDownloader(context);
		}
		return mInstance;
	}

	/**
	 * 初始化context
	 * 
	 * @param context
	 */
	private AdDownloader(Context context) {
		this.context = context;
	}

	/**
	 * 获取广告图片本地缓存文件,对应一个本地路径
	 * 
	 * @param adUrl
	 *            广告图片下载地址
	 * @return
	 */
	public File getLocalAdFile(String adUrl) {
		String adFileName = getAdFileName(adUrl);
		// The preference key is the name from getAdFileName, e.g. ".banner" for a URL ending in
		// /banner.png; an empty or missing entry means no completed download.
		String adFilePath = Preference.getPreferenceInfo("ad", context, adFileName);
		if (adFilePath == null || adFilePath.trim().length() == 0) {
			return null;
		} else {
			File adFile = new File(adFilePath);
			if (!adFile.exists()) {
				return null;
			} else {
				long savedAdFileSize = Preference.getPreferenceLong(context, "ad", adFileName + "-size");
				long adFileSize = adFile.length();
				// A size mismatch, such as a file cut short, discards the file so the caller will
				// download it again.
				if (adFileSize != savedAdFileSize) {
					adFile.delete();
					Trace.i(TAG, "文件大小不正确");
					return null;
				} else {
					// Marks the file as recently used, so checkSpace evicts it after files nobody
					// has read.
					adFile.setLastModified(System.currentTimeMillis());
					return adFile;
				}
			}
		}
	}

	/**
	 * 获取广告图片的本地路径
	 * 
	 * @param adUrl
	 *            广告图片下载地址
	 * @return
	 */
	public String getLocalAdFilePath(String adUrl) {
		File adFile = getLocalAdFile(adUrl);
		return adFile != null ? adFile.getAbsolutePath() : null;
	}

	/**
	 * 下载广告图片
	 * 
	 * @param adUrl
	 *            广告下载地址
	 * @param listener
	 *            广告下载监听
	 * @return
	 */
	public String download(String adUrl, AdDownloadListener listener) {
		// Returns the cached path at once when it is valid; otherwise returns null and reports the
		// outcome later through the listener.
		String adFilePath = getLocalAdFilePath(adUrl);
		if (adFilePath != null) {
			Trace.i(TAG, "ad already download");
			return adFilePath;
		} else {
			Trace.i(TAG, "start download ad");
			new DownloadThread(adUrl, listener).start();
			return null;
		}
	}

	/**
	 * 广告图片file计算出md5
	 * 
	 * @param adFile
	 *            广告图片
	 * @return 返回md5
	 */
	public String adFileMD5(File adFile) {
		if (adFile == null || !adFile.exists()) {
			return null;
		} else {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(adFile));
				String s = null;
				StringBuffer sb = new StringBuffer();
				// Lines are appended without separators before hashing with
				// WoleApiTools.getMD5Str; any read failure ends in null.
				while ((s = br.readLine()) != null) {
					sb.append(s);
				}
				br.close();

				String md5 = WoleApiTools.getMD5Str(sb.toString());
				return md5;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (br != null) br.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}
	}

	/**
	 * 为广告图片生成md5
	 * 
	 * @param adUrl
	 *            广告图片下地址
	 */
	private void generateAdMD5(final String adUrl) {
		new Thread() {
			public void run() {
				// Runs after the downloader has stored path and size, because getLocalAdFile
				// returns null without them, and then null is stored as the hash.
				String md5 = adFileMD5(getLocalAdFile(adUrl));
				String adFileName = getAdFileName(adUrl);
				Preference.setPreferenceInfo("ad", context, adFileName + "-md5", md5);
			}
		}.start();
	}

	/**
	 * 检查广告图片是否超过了最大缓存大小，有则清除最先下载的图片
	 */
	private void checkSpace() {
		new Thread() {
			public void run() {
				File dir = getAdSaveDir();
				if (dir == null) return;

				long size = 0;
				// Only ad files, whose names start with ".": without an SD card the dir holds the
				// app's other files too.
				File[] files = dir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						return file.getName().startsWith(".");
					}
				});
				for (File file : files) {
					size += file.length();
				}
				// Trimming starts above 15728640 bytes (15 MiB) and then removes files until at
				// most 10485760 bytes (10 MiB) remain, leaving headroom. Example: 16 MiB sorted
				// oldest first; deleting a 4 MiB file leaves 12 MiB, a further 3 MiB file leaves 9
				// MiB, and the loop stops.
				if (size > 15728640L) {
					Arrays.sort(files, new Comparator<File>() {
						@Override
						public int compare(File lhs, File rhs) {
							if (lhs.lastModified() > rhs.lastModified()) {
								return 1;
							} else if (lhs.lastModified() < rhs.lastModified()) {
								return -1;
							}
							return 0;
						}
					});
					int index = 0;
					while (size > 10485760L) {
						long tmp = 0;
						// Stops once every file is gone, even if the total is still above the
						// limit.
						if (index < files.length) {
							tmp = files[index].length();
							files[index].delete();
							size = size - tmp;
							index++;
						} else {
							break;
						}
					}
				}
			}
		}.start();
	}

	/**
	 * @return 保存广告图片的目录
	 */
	private File getAdSaveDir() {
		File dir = null;
		if (WoleApiTools.isSDCardExists()) {// SD卡存在打存储路径在SD卡
			// External storage uses a hidden .ad folder, created on first use; without it, the
			// app's private files directory is used.
			dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/56/.ad/");
			if (dir != null && !dir.exists()) {// 文件路径不存在,创建该路径
				dir.mkdirs();
			}
		} else {// 没有SD卡时，路径为data/data/包名
			dir = new File(context.getFilesDir().getAbsolutePath());
		}
		return dir;
	}

	/**
	 * 广告图片存储地址
	 * 
	 * @param adUrl
	 *            广告下载地址
	 * @return 本地路径
	 */
	private String getAdSavePath(String adUrl) {
		String adFileName = getAdFileName(adUrl);
		String adSavePath = null;
		File dir = getAdSaveDir();
		String dirPath = dir.getAbsolutePath();
		if (dirPath.contains("/data/data")) {
			adSavePath = dir.getAbsolutePath() + "/" + adFileName;
		} else {
			adSavePath = dir.getAbsolutePath() + "/" + adFileName;
		}
		Trace.i(TAG, "adSavePath:" + adSavePath);
		return adSavePath;
	}

	/**
	 * 获取广告图片名
	 * 
	 * @param adUrl广告下载地址
	 * @return 广告图片名
	 */
	private String getAdFileName(String adUrl) {
		// Takes the text between the last slash and the last dot and prefixes a dot, so
		// checkSpace's filter counts the file. Example: a URL ending in /img/ad_01.jpg gives
		// ".ad_01". A URL whose last dot comes before its last slash gives null.
		int pos = adUrl.lastIndexOf("/");
		int pos2 = adUrl.lastIndexOf(".");
		if (pos >= 0 && pos < adUrl.length() && pos2 > pos) {
			return "." + adUrl.substring(pos + 1, pos2);
		} else {
			return null;
		}
	}

	/**
	 * @ClassName: DownloadThread Description:广告图片下载线程
	 */
	private class DownloadThread extends Thread {

		private AdDownloadListener mAdDownloadListener;
		private String mAdUrl;

		public DownloadThread(String adUrl, AdDownloadListener listener) {
			this.mAdUrl = adUrl;
			mAdDownloadListener = listener;
		}

		@SuppressLint("WorldReadableFiles")
		public void run() {
			BufferedInputStream is = null;
			FileOutputStream os = null;
			String adFileName = getAdFileName(mAdUrl);
			String savePath = getAdSavePath(mAdUrl);
			try {
				int readLen = 0;// 读取长度
				byte[] buffer = new byte[4096];// 保存缓冲区字节
				int read = 0;// 每次读取的字节
				URL url = new URL(mAdUrl);
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(10 * 1000);//设置url连接超时时间10秒
				conn.setReadTimeout(20 * 1000);	//设置读取数据缓冲区超时时间20秒
				is = new BufferedInputStream(conn.getInputStream());
				// openFileOutput writes into the same files directory that getAdSaveDir returns,
				// so savePath still names the written file.
				if (savePath.contains("/data/data")) {// 保存路径为data data 保存
					os = context.openFileOutput(adFileName, Context.MODE_WORLD_READABLE);
				} else {
					os = new FileOutputStream(savePath);
				}
				// readLen counts the bytes written; it becomes the size that getLocalAdFile checks
				// against.
				while ((read = is.read(buffer)) > 0) {
					os.write(buffer, 0, read);
					readLen += read;
				}
				os.flush();
				is.close();
				os.close();
				// Path and size are stored only after the streams close, and before the MD5 and
				// trim threads start, since both reach the file through getLocalAdFile.
				Preference.setPreferenceInfo("ad", context, adFileName, savePath);
				Preference.setPreferenceInfo("ad", context, adFileName + "-size", readLen);
				generateAdMD5(mAdUrl);
				// The new file has the latest modification time, so a trim deletes it last.
				checkSpace();// 检查是否超出最大存储限制
				if (mAdDownloadListener != null) {
					mAdDownloadListener.onAdDownloadSuccess(mAdUrl);
				}
			} catch (Exception e) {
				// Any failure, including the 10 s connect or 20 s read timeout, ends here, and
				// this run records no path or size.
				Trace.i(TAG, "download exception:" + e.toString());
				if (mAdDownloadListener != null) {
					mAdDownloadListener.onAdDownloadFailed(mAdUrl);
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}
}
