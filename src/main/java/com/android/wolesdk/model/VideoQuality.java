/*
 * Names the four stream qualities and maps between their names and slot indexes. It picks a
 * starting quality from the device's camcorder profiles and remembers the last chosen format in
 * the "setting" preferences. Indexes run from 0 for the highest quality to 3 for the lowest, so a
 * lower quality means a larger index.
 */
package com.android.wolesdk.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.CamcorderProfile;
import android.os.Build;

import com.android.wolesdk.util.Preference;
import com.android.wolesdk.util.WoleApiTools;

import java.util.Locale;

public class VideoQuality {
	
	public static final String VIDEO_PATH_WVGA = "wvga";
	
	public static final String VIDEO_PATH_VGA = "vga";
	
	public static final String VIDEO_PATH_QVGA = "qvga";
	
	public static final String VIDEO_PATH_QQVGA = "qqvga";
	
	/**
	 * The m_ names are not mapped by getFormatIndex or by VideoPathManager, so they never fill a
	 * slot.
	 */
	public static final String VIDEO_PATH_HLS_VGA = "m_wvga";
	
	public static final String VIDEO_PATH_HLS_QVGA = "m_vga";
	
	public static final String VIDEO_PATH_HLS_QQVGA = "m_qvga";
	
	
	public static final int VIDEO_WVGA_INDEX = 0;
	
	
	public static final int VIDEO_VGA_INDEX = 1;
	
	public static final int VIDEO_QVGA_INDEX = 2;
	
	public static final int VIDEO_QQVGA_INDEX = 3;
	
	/**
	 * Steps one quality down: 0 gives 1, 1 gives 2, and 2, 3 or any other value give 3.
	 */
	public static int getLowerFormat(int currentFormat){
		if(currentFormat == VIDEO_WVGA_INDEX){
			return VIDEO_VGA_INDEX;
		}else if(currentFormat == VIDEO_VGA_INDEX){
			return VIDEO_QVGA_INDEX;
		}else if(currentFormat == VIDEO_QVGA_INDEX){
			return VIDEO_QQVGA_INDEX;
		}else{
			return VIDEO_QQVGA_INDEX;
		}
	}
	
	@SuppressLint("NewApi")
	public static int getSupportedFormat(Context context){
		int supportedFormat = VIDEO_QQVGA_INDEX;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			CamcorderProfile camProfile = null;
			try {
				camProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(camProfile != null){
				int width = WoleApiTools.getPotraitWidth(context);
				boolean isHighPhone = width > 480;
				if (camProfile.quality != CamcorderProfile.QUALITY_HIGH && !isHighPhone) {
					supportedFormat = VIDEO_QQVGA_INDEX;
				} else {
					supportedFormat = VIDEO_QVGA_INDEX;
				}
			}
		}else{
			if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
				supportedFormat = VIDEO_WVGA_INDEX;
			} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
				supportedFormat = VIDEO_VGA_INDEX;
			} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
				supportedFormat = VIDEO_QVGA_INDEX;
			} else {
				supportedFormat = VIDEO_QQVGA_INDEX;
			}
		}
		return supportedFormat;
	}
	
	public static void setLastFormat(Context context,int index){
		String format = getFormatName(index);
		Preference.setPreferenceInfo("setting", context, "last_video_format", format);
	}
	
	public static int getLastFormat(Context context,boolean isMIUI){
		String format = Preference.getPreferenceInfo("setting", context, "last_video_format");
		return getFormatIndex(format);
	}
	
	/**
	 * Matches case-insensitively, so "QVGA" gives 2; null, empty or unknown names give -1.
	 */
	public static int getFormatIndex(String format){
		int index = -1;
		if(format != null && !("").equals(format)){
			format = format.toLowerCase(Locale.getDefault());
			if(VIDEO_PATH_VGA.equals(format)){
				index = VIDEO_VGA_INDEX;
			}else if(VIDEO_PATH_QVGA.equals(format)){
				index = VIDEO_QVGA_INDEX;
			}else if(VIDEO_PATH_QQVGA.equals(format)){
				index = VIDEO_QQVGA_INDEX;
			}else if(VIDEO_PATH_WVGA.equals(format)){
				index = VIDEO_WVGA_INDEX;
			}
		}
		return index;
	}
	
	/**
	 * Every index outside 0 to 2, including -1, maps to "qqvga", so setLastFormat always stores a
	 * name that getFormatIndex can read back.
	 */
	public static String getFormatName(int index){
		String format;
		if(index == VIDEO_VGA_INDEX){
			format = VIDEO_PATH_VGA;
		}else if(index == VIDEO_QVGA_INDEX){
			format = VIDEO_PATH_QVGA;
		}else if(index == VIDEO_WVGA_INDEX){
			format = VIDEO_PATH_WVGA;
		}else{
			format = VIDEO_PATH_QQVGA;
		}
		return format;
	}
}
