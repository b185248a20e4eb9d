/*
 * Holds the fixed build type, the user agent derived from it, and helpers that turn a base storage
 * path into SDK directories, creating missing ones along the way. Each path helper returns null
 * for a null or empty base and adds a trailing slash when it is absent. The ks root and the
 * preferences file live under a subfolder named by the Digest hash of the build type.
 */
package com.cmcc.sso.config;

import android.text.TextUtils;

import com.cmcc.sso.util.Digest;

import java.io.File;

/**
 * sdk config information
 */
public final class SsoEnvironment {
	/**
	 * 当前编译环境
	 */
	public final static BuildType buildType = BuildType.RELEASE;
	
	/**
	 * UA标识
	 */
	public final static String userAgent = "ANDIDMP-ANDROIDV" + getVersion() + "_" + buildType;
	
	public static String getVersion() {
		return "2.6.2.1";
	}

	/**
	 * 获取证书存放基础路径
	 * @param path
	 */
	public static String getKsRootPath(final String path) {
		String result = null;
		
		if (!TextUtils.isEmpty(path)) {
			
			String storagePath = path;
			if (!storagePath.endsWith("/")) {
				storagePath = storagePath + "/";
			}
			
			File file = new File(storagePath + "cmcc_sso_ks");
			
			if (!file.exists()) {
				// mkdir creates a single level, which is why the parent cmcc_sso_ks folder is made
				// before the hashed subfolder.
				file.mkdir();
			}
			
			file = new File(storagePath + "cmcc_sso_ks/" + Digest.hash(buildType.toString()));
			
			if (!file.exists()) {
				file.mkdir();
			}
			
			result = file.getPath();
		}
		
		return result;
	}
	
	/**
	 * get ks.bin local storage path
	 * @param path
	 */
	public static String getKsPath(final String path) {
		String result = null;
		
		if (!TextUtils.isEmpty(path)) {
			
			String storagePath = path;
			if (!storagePath.endsWith("/")) {
				storagePath = storagePath + "/";
			}
			
			File file = new File(storagePath + "ks");
			
			if (!file.exists()) {
				file.mkdir();
			}
			// Unlike getKsRootPath, this puts the ks folder directly under the base path, with no
			// build-type subfolder.
			result = file.getPath();
		}
		
		return result;
	}
	
	/**
	 * 获取SharedPreference存储文件路径
	 * @param path
	 */
	public static String getSpFilePath(final String path) {
		String result = null;
		
		if (!TextUtils.isEmpty(path)) {
			
			String storagePath = path;
			if (!storagePath.endsWith("/")) {
				storagePath = storagePath + "/";
			}
			
			File file = new File(storagePath + "cmcc_sso_ks");
			
			if (!file.exists()) {
				file.mkdir();
			}
			
			file = new File(storagePath + "cmcc_sso_ks/" + Digest.hash(buildType.toString()));
			
			if (!file.exists()) {
				file.mkdir();
			}
			
			// Both folders are made, but only the file path is built; the XML file itself is not
			// created here.
			result = storagePath + "cmcc_sso_ks/" + Digest.hash(buildType.toString()) + "/" + "cmcc_sso_sp.xml";
		}
		
		return result;
	}
	
	/**
	 * 获取下载文件路径
	 * @param path
	 */
	public static String getDownloadPath(final String path) {
		String result = null;
		
		if (!TextUtils.isEmpty(path)) {
			
			String storagePath = path;
			if (!storagePath.endsWith("/")) {
				storagePath = storagePath + "/";
			}
			
			String buildStr = buildType.toString();
			
			File file = new File(storagePath + "cmcc_sso_download");
			
			if (!file.exists()) {
				file.mkdir();
			}
			
			// Release builds use the download folder directly. Any other build type gets a hashed
			// subfolder, e.g. a debug build writes into cmcc_sso_download/<hash of its name
			// string>.
			if (BuildType.RELEASE.toString().equalsIgnoreCase(buildStr)) {
				result = storagePath + "cmcc_sso_download";
			}
			else {
				file = new File(storagePath + "cmcc_sso_download/" + Digest.hash(buildStr));
				
				if (!file.exists()) {
					file.mkdir();
				}
				
				result = file.getPath();
			}
		}
		
		return result;
	}
}
