/*
 * Holds app-wide settings. These are fixed numbers, server endpoint URLs built from one base
 * address, and folder paths on external storage that are created on first use. Small groups of
 * user settings (first-run flag, notification settings, nickname, shake/full-screen flags) are
 * each stored as a Properties file in the app's private storage. Every group goes through readFile
 * and writeFile. A read of a missing file yields defaults, and a write replaces the whole file for
 * that group. Most I/O errors are swallowed, so callers get null paths, empty settings or an
 * unsaved write instead of an exception.
 */
package org.norvalio.pushbox.config;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.norvalio.pushbox.model.NotifyConfigBean;
import org.norvalio.pushbox.model.SelfMessage;

public class Config {
	
	public static final int httpSoTimeOut = 10000;
	public static final int httpTimeOut = 10000;
	public static final int httpBufferSize = 8192;
	public static final int WATCH_ALARM_TIME_OUT = 10000;
	/**
	 * SiteMessageBoxActivity grows its request by this many items each time. For example, 10 rows
	 * shown leads to a request for 20.
	 */
	public static final int PAGESIZE = 10;
	
	/**
	 * Every endpoint below is this base plus an action name, joined with no separator. The base
	 * must end with "/", and changing it moves every URL.
	 */
	public static final String website = "http://www.app-server.example/pushbox/";
	
	public static final String checkNickUrl = website + "queryNickName.action";
    public static final String listAnswerUrl = website + "listAnswer.action";
    
    public static final String uploadAnswerUrl = website + "uploadAnswer.action";
    
    public static final String listMapFileUrl = website + "listMapFile.action";
    
    public static final String uploadFileUrl = website + "uploadMapFile.action";
    
    public static final String uploadNickUrl  = website + "registerNickName.action";
    
    public static final String loginNickUrl = website + "loginNickName.action";
    
    public static final String downloadAnswer = website + "downloadAnswer.action";
    
    public static final String listNotifyUrl = website + "listNotice.action"; 
	
    public static final String listNewMessageUrl   = website + "listNewMsg.action"; 
	public static final String listEarlyMessageUrl = website + "listEarlyMsg.action";
	public static final String addMsgUrl           = website + "addMsg.action";
	public static final String reply               = website + "reply.action";
	
	public static final String listMessageBoxUrl   = website + "listMsgBox.action";
	
	public static final String listCommentNewestUrl = website + "commentsNewest.action";
	public static final String listCommentEarlyUrl = website + "commentsEarly.action";
	public static final String addCommentUrl       = website + "addComment.action";
	
	public static final String downloadMapFileUrl = website + "downloadMapFile.action";
	public static final String downloadAnswerUrl  = website + "downloadAnswer.action";
	
	public static final String listResolvedUserUrl = website + "listResolvedUser.action";
	public static final String queryUserInfo = website + "queryUserInfo.action";
	
	public static final String myNeedAnswerMapUrl = website + "myNeedAnswerMap.action";
	public static final String getNetMapDetail = website + "getNetMapDetail.action";
	public static final String myResolvedMapUrl = website + "myResolvedMap.action";
	public static final String uploadAnswer = website + "uploadAnswer.action";
	public static final String markFlower = website + "markFlower.action";
	public static final String markEgg = website + "markEgg.action";
	public static final String markIResolved = website + "markIResolved.action";
	public static final String needAnswerMap = website + "needAnswerMap.action";
	public static final String modifyPassword = website + "modifyPassword.action";
	
	
	/**
	 * Created directly under the external storage root.
	 */
	public static final String folder = ".ilovepushbox";
	public static final String netmapfolder = "net";
	public static final String classicfolder = "classic";
	public static final String selffolder = "self";
	
	/**
	 * The names below are files in the app's private storage, one per settings group. Each is
	 * fully rewritten on save.
	 */
	private static final String NOTIFY_CONFIG = "notify_config";
	
	private static final String HAS_INIT_FILE_NAME = "has_inited_file";
	
	private static final String SELF_MESSAGE_CONFIG = "self_message_config";
	
	private static final String PUSH_BOX_CONFIG_FILE_NAME = "push_box_config_file";
	
	/**
	 * Creates the folder with mkdir when it is missing, so parent directories are not created. The
	 * result of mkdir is not checked, so the path is returned even if creation failed. Null comes
	 * back only when an exception is thrown, for example while reading external storage.
	 */
	public static String getFolderBasePath(){
		String ret = null;
		try{
			File f = new File(Environment.getExternalStorageDirectory() + File.separator + Config.folder);
			if(!f.exists()){
				f.mkdir();
			}
			ret = f.getPath();
		}catch(Exception e){
			//ignore
		}
		return ret;
	}
	
	/**
	 * Each call creates the base folder first through getFolderBasePath, then the "net" subfolder
	 * inside it. The classic and self getters below follow the same steps.
	 */
	public static String getNetBasePath(){
		String ret = null;
		try{
			String folder = Config.getFolderBasePath();
			File f = new File(folder + File.separator + Config.netmapfolder);
			if(!f.exists()){
				f.mkdir();
			}
			ret = f.getPath();
		}catch(Exception e){
			//ignore
		}
		return ret;
	}
	
	public static String getClassicBasePath(){
		String ret = null;
		try{
			String folder = Config.getFolderBasePath();
			File f = new File(folder + File.separator + Config.classicfolder);
			if(!f.exists()){
				f.mkdir();
			}
			ret = f.getPath();
		}catch(Exception e){
			//ignore
		}
		return ret;
	}
	
	public static String getSelfBasePath(){
		String ret = null;
		try{
			String folder = Config.getFolderBasePath();
			File f = new File(folder + File.separator + Config.selffolder);
			if(!f.exists()){
				f.mkdir();
			}
			ret = f.getPath();
		}catch(Exception e){
			//ignore
		}
		return ret;
	}
	
    /**
     * Only the presence of the key matters, not its value. A missing file gives empty Properties
     * and so returns false.
     */
    public static boolean isInited(Context context){
    	Properties proper = readFile(context, HAS_INIT_FILE_NAME);
        if(proper.getProperty("hasread") != null){
        	return true;
        }else{
        	return false; 
        }
    }
    
    /**
     * The file ends up holding just this one key.
     */
    public static void saveInited(Context context){
    	Properties proper = new Properties();
    	proper.setProperty("hasread", "1");
    	writeFile(context, HAS_INIT_FILE_NAME, proper);
    }
	
	/**
	 * A missing sleepTime or isOpenNotify leaves the bean's own default. A sleepTime that is not a
	 * valid long throws NumberFormatException from Long.parseLong. When no lastAccessTime is
	 * stored, the current time is used in the same format, but it is not saved here.
	 */
	public static NotifyConfigBean readNotifyConfigBean(Context context){
		NotifyConfigBean bean = new NotifyConfigBean();
		Properties proper = readFile(context, NOTIFY_CONFIG);
		String sleepTimeStr = proper.getProperty("sleepTime");
		if(sleepTimeStr != null){
			bean.setSleepTime(Long.parseLong(sleepTimeStr));
		}
		String isOpenNotify = proper.getProperty("isOpenNotify");
		if(isOpenNotify != null){
			bean.setIsOpenNotify(isOpenNotify);
		}
		String lastAccessTime = proper.getProperty("lastAccessTime");
		if(lastAccessTime != null){
			bean.setLastAccessTime(lastAccessTime);
		}else{
			bean.setLastAccessTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		}
		return bean;
	}
	
	/**
	 * Returns null when no nickname is stored, so callers must check before use.
	 */
	public static SelfMessage readSelfMessage(Context context){
		Properties proper = readFile(context, SELF_MESSAGE_CONFIG);
		String nickName = proper.getProperty("nickName");
		SelfMessage self = null;
		if(nickName == null){
			self = null;
		}else{
			self = new SelfMessage();
			self.setNickName(nickName);
		}
		return self;
	}
	
	/**
	 * The nickname must not be null, because Properties.setProperty rejects null values.
	 */
	public static void writeSelfMessage(Context context, SelfMessage msg){
		Properties proper = new Properties();
		proper.setProperty("nickName", msg.getNickName());
		writeFile(context, SELF_MESSAGE_CONFIG, proper);
	}
	
	/**
	 * All three values replace the file together, and getIsOpenNotify and getLastAccessTime must
	 * not be null for the same reason.
	 */
	public static void writeNotifyConfigBean(Context context, NotifyConfigBean bean){
		Properties proper = new Properties();
		proper.setProperty("isOpenNotify", bean.getIsOpenNotify());
		proper.setProperty("sleepTime", String.valueOf(bean.getSleepTime()));
		proper.setProperty("lastAccessTime", bean.getLastAccessTime());
		writeFile(context, NOTIFY_CONFIG, proper);
	}
	
	/**
	 * MODE_PRIVATE truncates any existing file, so the passed Properties becomes the whole
	 * content. Open and write failures are ignored, leaving the old file or a partial one.
	 */
	private static void writeFile(Context context, String name, Properties proper){
        FileOutputStream os = null;
		try {
			os = context.openFileOutput(
					name, Context.MODE_PRIVATE);
			proper.save(os, "");
			os.close();
		} catch (FileNotFoundException e) {
			//ingore
		} catch(IOException e){
			//ingore
		}finally{
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					//ingore
				}
			}
		}
	}
		
	/**
	 * Never returns null. A missing or unreadable file gives empty, or partly loaded, Properties,
	 * and readers treat that as all defaults.
	 */
	private static Properties readFile(Context context, String name){
		Properties proper = new Properties();
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(name);
			proper.load(fis);
		} catch (FileNotFoundException e) {
			//ingore
		} catch (IOException e) {
			//ingore
		}finally{
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					//ingore
				}
			}
		}
		return proper;
	}
	
	/**
	 * The field defaults here are both 0. readPushBoxConfig instead defaults shakeOn to 1 when the
	 * key is absent.
	 */
	public static class PushBoxConfig{
		private int shakeOn = 0;
		private int fullScreenOn = 0;
		public int getShakeOn() {
			return shakeOn;
		}
		public void setShakeOn(int shakeOn) {
			this.shakeOn = shakeOn;
		}
		public int getFullScreenOn() {
			return fullScreenOn;
		}
		public void setFullScreenOn(int fullScreenOn) {
			this.fullScreenOn = fullScreenOn;
		}
	}
	
	/**
	 * Example: with no file, shakeOn is 1 and fullScreenOn is 0. A stored "shakeOn=0" gives 0. A
	 * value that is not an integer throws NumberFormatException.
	 */
	public static PushBoxConfig readPushBoxConfig(Context context){
		Properties proper = Config.readFile(context, Config.PUSH_BOX_CONFIG_FILE_NAME);
		PushBoxConfig config = new PushBoxConfig();
		String shakeOnStr = proper.getProperty("shakeOn");
		String fullScreenOnStr = proper.getProperty("fullScreenOn");
		if(shakeOnStr != null){
			config.setShakeOn(Integer.parseInt(shakeOnStr));
		}else{
			config.setShakeOn(1);
		}
		if(fullScreenOnStr != null){
			config.setFullScreenOn(Integer.parseInt(fullScreenOnStr));
		}else{
			config.setFullScreenOn(0);
		}
		return config;
	}
	
	/**
	 * Both flags are written together and replace the file.
	 */
	public static void savePushBoxConfig(Context context, PushBoxConfig config){
		Properties proper = new Properties();
		proper.setProperty("fullScreenOn", String.valueOf(config.getFullScreenOn()));
		proper.setProperty("shakeOn", String.valueOf(config.getShakeOn()));
		Config.writeFile(context, Config.PUSH_BOX_CONFIG_FILE_NAME, proper);
	}
}
