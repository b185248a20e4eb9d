/*
 * Receives the proxy service's replies and drives a three-step exchange. After command 1 it sends
 * the asset certificate and NAF key with requestKs_NAF. After command 2 it decodes and hashes the
 * challenge and sends it with respondChall. After command 3 it splits the reply into ksnaf and
 * btid. Each request passes this object as the next callback, and every failure, like the final
 * success, goes to the result callback. Once the accept flag is cleared, later events are ignored.
 */
package com.cmcc.proxy;

import android.content.Context;
import android.os.RemoteException;

import com.cmcc.sso.assets.AssetLoader;
import com.cmcc.sso.util.CryptoHelper;
import com.cmcc.sso.util.Digest;
import com.cmcc.sso.util.SsoLogger;

import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * acts as callback of gba proxy
 */
public final class GbaProxyCallback extends GbaRemoteCallback {
	/**
	 * flag of whether accept proxy callback
	 */
	private boolean acceptCallbacks = true;

	/**
	 * callback when got gba result
	 */
	private GbaResultCallback resultCallback = null;
	
	private Context context = null;

	/**
	 * constructor
	 * @param callback callback receiving the gba result
	 */
	public GbaProxyCallback(Context context, GbaResultCallback callback) {
		this.context = context;
		resultCallback = callback;
	}

	/**
	 * set flag of whether accept proxy callback
	 * @param flag
	 */
	public final void setAcceptCallbacks(boolean flag) {
		acceptCallbacks = flag;
	}
	
	public final boolean getAcceptCallbacks(){
		return acceptCallbacks;
	}

	@Override
	public final void onRemoteEvent(final int cmd, final int errorCode, final byte[] pdata) throws RemoteException {
		SsoLogger.logDebug(GbaUtils.describeStatus(cmd, errorCode));

		if (!acceptCallbacks) {
			SsoLogger.logErrorMessage("accept call back is not set, refuse gba proxy callback...");
			return ;
		}

		switch (cmd) {
		case 1:
			// 31 is the code describeStatus labels success; any other initialization code fails
			// the attempt.
			if (errorCode != 31) {
				SsoLogger.logErrorMessage("gba initialize error, errorCode: " + errorCode);
				resultCallback.onResult(BundleResultCallback.failure());
				return ;
			}

			try {
				// get certificate of Naf Server
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				// The certificate is read from the clientCert.crt asset; a missing asset or a
				// parse error lands in the catch and fails the attempt.
				Certificate cert = cf.generateCertificate(AssetLoader.open("clientCert.crt"));
				
				String nafKey = GbaUtils.getNafKey();
				byte[] certData = cert.getEncoded();

				GbaServiceManager.service.requestKs_NAF(nafKey, certData, this);
			} catch (Exception e) {
				SsoLogger.logErrorMessage("open public-cert failed, callback...!");
				resultCallback.onResult(BundleResultCallback.failure());
			}

			break;

		case 2:
			if (errorCode != 31 || pdata == null) {
				SsoLogger.logErrorMessage("requestKs_Naf error, errorCode: " + errorCode + ", callback...");
				resultCallback.onResult(BundleResultCallback.failure());
				return ;
			} 
			else{
				// The reply bytes become a string in the platform default charset before
				// CryptoHelper decodes them; a null or empty decoded value fails the attempt.
				String challCode = CryptoHelper.getInstance(context).decode(new String(pdata));
				SsoLogger.logDebug("chanllege code from gba proxy is: " + challCode);

				if (challCode == null || challCode.length() == 0) {
					SsoLogger.logErrorMessage("requestKs_NAF() return error: challenge code empty, callback...");
					resultCallback.onResult(BundleResultCallback.failure());
					return ;
				}
				
				challCode = Digest.hash(challCode + "CHALLENGE_SALT_PLACEHOLDER");
				
				GbaServiceManager.service.respondChall(challCode, this);
			}

			break;

		case 3:
			if (errorCode != 31) {
				SsoLogger.logDebug("respondChall error, errorCode: " + errorCode + ", callback...");
				resultCallback.onResult(BundleResultCallback.failure());
				return ;
			}

			if (pdata == null || pdata.length == 0) {
				SsoLogger.logDebug("respondChall NAF_ks is empty, callback...!");
				resultCallback.onResult(BundleResultCallback.failure());
				return ;
			}
			
			SsoLogger.logDebug("respondChall chanllege SUCCEEDED!");
			// The reply is comma-separated text whose first field is ksnaf and second is btid,
			// e.g. "k,b" gives ksnaf k and btid b.
			String[] data = new String(pdata).split(",");
			SsoLogger.logDebug("++++ KS_NAF: ***");
			SsoLogger.logDebug("++++ BTID: " + data[1]);

			SsoLogger.logDebug("get ks_naf and btid succeed");
			resultCallback.onResult(BundleResultCallback.success(data[1], data[0]));
			break;

		default:
			break;
		}
	}
}
