/*
 * Static helpers for the gba exchange: building the Base64 NAF key sent with requestKs_NAF, and
 * turning command and error codes into log text.
 */
package com.cmcc.proxy;

import com.cmcc.sso.util.Base64Util;

/**
 * utils of gba
 */
public final class GbaUtils {
	/**
	 * 每次请求固定数据包
	 */
	private final static byte[] header = new byte[5];
	static {
		// These five header bytes are appended to every NAF key that getNafKey builds.
		header[0]=1;
		header[4]=2;
	}
	
	/**
	 * get ks_naf key
	 */
	public static String getNafKey() {
		String naf = "naf.auth-gateway.example";
		
		byte[] nafBytes = naf.getBytes();

		// The key is the NAF name's bytes followed by the five header bytes, so before Base64
		// encoding its length is the name's length plus 5.
		byte[] nafKey = new byte[nafBytes.length + header.length];
		for (int i = 0; i < nafBytes.length; ++i)
			nafKey[i] = nafBytes[i];
		for (int i = 0; i < header.length; ++i) {
			nafKey[nafBytes.length + i] = header[i];
		}
		return Base64Util.encode(nafKey);
	}
	
	/**
	 * 生成GBA请求步骤以及结果描述信息
	 */
	public static String describeStatus(int command, int errorCode) {
		// The text has the form "CMD: <step>, ERRORCODE: <meaning>"; command 2 with code 31 gives
		// "CMD: requestKs_NAF, ERRORCODE: success", and unmatched values fall to the default
		// labels.
		StringBuilder buffer = new StringBuilder();
		buffer.append("CMD: ");
		switch (command) {
		case 1:
			buffer.append("GBAInitialize");
			break;
		case 2:
			buffer.append("requestKs_NAF");
			break;
		case 3:
			buffer.append("respondChall");
			break;
		default:
			buffer.append("unknownCMD");
			break;
		}

		buffer.append(", ERRORCODE: ");
		switch (errorCode) {
		case 63:
			buffer.append("network not avaliable");
			break;
		case 95:
			buffer.append("init error");
			break;
		case 79:
			buffer.append("network interrupt");
			break;
		case 31:
			buffer.append("success");
			break;
		case 47:
			buffer.append("parameters error");
			break;
		case 143:
			buffer.append("environment not match");
			break;
		case 127:
			buffer.append("gba proxy not initialized");
			break;
		case 159:
			buffer.append("gba proxy is processing other request");
			break;
		case 175:
			buffer.append("generate ks_naf error");
			break;
		case 207:
			buffer.append("certificate is not valid");
			break;
		case 191:
			buffer.append("proxy generate root certificate error");
			break;
		case 111:
			buffer.append("challenge response not correct");
			break;
		default:
			buffer.append("nuknown error");
			break;
		}

		return buffer.toString();
	}
}
