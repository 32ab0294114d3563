/*
 * Holds one video's details as public fields that callers fill and read directly; it has no
 * behavior of its own. It is Serializable, so a whole bean can be stored and restored as one
 * object.
 */
package com.android.wolesdk.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * @ClassName: VideoBean Description:用于存放视频的基本信息，
 *             用于缓存上次播放的视频资源信息
 */
public class VideoBean implements Serializable{

	/**
	 * Id used by VideoPathManager.getVideoPath to build the request URL and its signature, and
	 * passed back in onPathSuccess.
	 */
	public String video_flvid;
	
	/** 视频标题 **/
	public String video_title;
	/** 合成pc图片大图 **/
	public String video_bpic;

	/** 视频描述词 **/
	public String video_tags;

	/** 视频类别cid **/
	public int video_cid;
	/** 视频类别ctype */
	public int video_ctype;
	/** 视频类别名 **/
	public String video_cname;
	/** 视频类型 **/
	public int video_vtype;
	/** 视频时长 **/
	public long video_duration;
	/** 视频播放次数 **/
	public long video_times;
	/** 剧集信息 **/
	public String video_update_info;

	/** play_index排序字段 **/
	public String video_index;
	/** play_index排序字段中文意思 **/
	public String video_v_title;
	/** play_index排序字description字段意思 **/
	public String video_opera_title;

	/** 视频上传时间(秒数) **/
	public long video_play_time;
	/** 视频中v0之类的id字段 **/
	public String video_opera_id;
	/** 中图 **/
	public String video_mpic;

	/** 是否来自版权视频分享 **/
	public String video_copyright = "y";
	/** video_url地址 **/
	public String web_url;
	/** 分享人ID **/
	public String video_userid;
	/** 视频来源（广告，分享） **/
	public String video_referer;

	/** 符合条件的子页面数据 **/
	public JSONObject subContent = null;

	/** 符合条件的子页面类型 **/
	public int subType = 0;

	/** 是否压测 **/
	public String video_chk_yn;
	/** pad 小图 **/
	public String video_pic;
	
}
