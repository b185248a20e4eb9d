/*
 * Runs one worker thread that takes login and account requests from a bounded queue and serves
 * them one at a time. The commandid in each request Bundle picks a handler in dispatchCommand. A
 * handler reads its inputs from the shared requestBundle and either answers at once or starts an
 * asynchronous request, passing this thread to a listener. Replies go back through notifyCallback,
 * which hands the bundle to the IPC or simple callback and clears busy so the loop can take the
 * next packet. Some steps chain by putting the request back on the queue with a new commandid, as
 * after the app signature check or when a SIM is picked for data-SMS login. Token logins first try
 * a cached key and then fall back to WAP, data SMS, GBA or manual login, depending on the channels
 * the app allows.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.GbaConnector;
import com.cmcc.sso.auth.AccountPasswordRequest;
import com.cmcc.sso.auth.AccountStore;
import com.cmcc.sso.auth.AppInfoStore;
import com.cmcc.sso.auth.AppSignCheckRequest;
import com.cmcc.sso.auth.CheckSmsRequest;
import com.cmcc.sso.auth.SmsKeyRequest;
import com.cmcc.sso.auth.SubscriptionSmsKeyRequest;
import com.cmcc.sso.auth.GetValidCodeRequest;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.auth.ChangePasswordRequest;
import com.cmcc.sso.auth.MultiLoginExt;
import com.cmcc.sso.auth.Packet;
import com.cmcc.sso.auth.PasswordLoginRequest;
import com.cmcc.sso.auth.SelfTerminalLoginReq;
import com.cmcc.sso.auth.SmsCodeLoginRequest;
import com.cmcc.sso.auth.UpdateKsRequest;
import com.cmcc.sso.auth.ValidCodeLoginRequest;
import com.cmcc.sso.auth.VersionCheckRequest;
import com.cmcc.sso.auth.WapLoginRequest;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.SimpleQuickHttpRequest;
import com.cmcc.sso.service.SsoServiceDao;
import com.cmcc.sso.sim.DualSimFactory;
import com.cmcc.sso.sim.DualSimManager;
import com.cmcc.sso.sim.SimCardChecker;
import com.cmcc.sso.sim.SingleSimFactory;
import com.cmcc.sso.sim.SingleSimManager;
import com.cmcc.sso.util.CipherUtil;
import com.cmcc.sso.util.DateUtils;
import com.cmcc.sso.util.DeviceInfo;
import com.cmcc.sso.util.FormatUtil;
import com.cmcc.sso.util.SsoLogger;
import com.cmcc.sso.util.PackageSignature;
import com.cmcc.sso.util.PrefsStore;
import com.cmcc.sso.util.SignDigest;
import com.cmcc.sso.values.ResString;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both producers (addPacket, addSimplePacket) and the consumer loop live here. The thread must be
 * launched through start(Context), so that context is set and the native key handler is
 * initialised before requests are handled.
 */
public class BusinessThread extends Thread implements SsoServiceDao{

	/**
	 * Holds at most 30 packets; put in enqueue blocks the caller while 30 are already waiting.
	 */
	private BlockingQueue<Packet> packetQueue = new LinkedBlockingQueue<>(30);

	Context context;

	/**
	 * Checked only between loop iterations, so clearing it lets the current request finish and
	 * ends the loop before the next take. A thread already blocked in take handles one more packet
	 * before it stops.
	 */
	private boolean running = true;

	boolean enabled = true;

	/**
	 * True while a request is in progress. run sets it before dispatch, and notifyCallback or a
	 * handler that re-queues the request clears it. This makes the loop poll every 100 ms instead
	 * of taking the next packet while an asynchronous reply is still pending.
	 */
	volatile boolean busy = false;

	/**
	 * Bundle of the request in progress. Handlers read their inputs from it, and the reply methods
	 * write results into this same object before handing it back. Command 16 replaces it with a
	 * stored bundle.
	 */
	Bundle requestBundle;

	/**
	 * Reply channel of the current packet; notifyCallback uses it when it is not null and
	 * otherwise falls back to simpleCallback.
	 */
	IPCCallback callback;

	SimpleQuickHttpRequest.Callback simpleCallback;

	/**
	 * Request bundles waiting for a SIM choice, keyed by the System.currentTimeMillis value sent
	 * back as randomsso. Command 16 removes the entry, so each key serves one continuation. The
	 * map is static, so every instance of the class shares it.
	 */
	private static HashMap<Long, Bundle> bundleMap = new HashMap<>();

	@Override
	public void run() {
		SsoLogger.logInfo("BusinessThread start.");
		// Each pass serves one packet: wait for the previous request to finish, take the next one,
		// then dispatch it.
		while (running) {

			try {
				// An asynchronous handler leaves busy true after dispatchCommand returns, so the
				// loop waits here until the reply arrives through notifyCallback.
				while (busy) {
					Thread.sleep(100);
					SsoLogger.logInfo("processing other request, waiting...");
				}
				Packet packet = packetQueue
						.take();
				// The packet's bundle and callbacks become the shared request state that every
				// handler and reply method reads.
				this.requestBundle = packet.getBundle();
				this.callback = packet.getCallback();
				this.simpleCallback = packet.getSimpleCallback();

				int commandid = this.requestBundle.getInt("commandid");
				// A missing commandid reads as 0, which has no case and is answered 102299. A
				// negative one is taken and dropped, with no reply and busy left unset.
				if(commandid >= 0){
					busy = true;
					SsoLogger.logInfo("commandid = " + commandid);
					// If the caller does not set logEnabled, the logger's current changed state is
					// the default; a false value resets the logger level.
					boolean logEnabled = this.requestBundle.getBoolean(
							"logEnabled", SsoLogger.isLevelChanged());
					if (!logEnabled) {
						SsoLogger.resetLevel();
					}
					String ver = this.requestBundle.getString("sdkVersion");
					// 新协议调用老版本
					SsoLogger.logInfo("excuteVersionCheck() sdkVersion: " + ver);
					// An empty or absent sdkVersion marks an old-protocol caller. Its bundle gets
					// isdefault false, plus a showuname copied from username, before dispatch.
					if (ver == null || ver.length() <= 0) {
						SsoLogger.logInfo("++++++++++OLD VERSION : starting process... ");
						this.requestBundle.putBoolean("isdefault", false);
						String username = this.requestBundle
								.getString("username");
						if (!TextUtils.isEmpty(username)) {
							this.requestBundle.putString(
									"showuname", username);
						}
						commandid = this.requestBundle.getInt("commandid");
						SsoLogger.logInfo("excuteVersionCheck(), commandid = " + commandid);
						switch (commandid) {
						// For an old caller, command 8 runs with an empty username, so
						// deleteUserCache removes no account and replies with the full stored user
						// list.
						case 8:
							this.requestBundle
									.putString("username", "");
							break;
						}
					}

					dispatchCommand(commandid);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				callbackResult(102299, null, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps a commandid to its handler. Handlers that finish locally reply through callbackResult
	 * or notifyCallback. The others start a request whose listener receives this thread, leaving
	 * busy set until that listener's reply arrives. Any id without a case gets 102299.
	 */
	void dispatchCommand(int commandid) {
		switch (commandid) {
		case 2:
			procAppSignCheck();
			break;
		case 3:
			getTokenAfterSimCheck();
			break;
		case 4:
			procGetTokenBySelected();
			break;
		case 5:
			procGetTokenByPassword();
			break;
		case 6:
			procGetTokenBySmsCode();
			break;
		case 7:
			// Command 7 replies with the stored user list; callbackResult attaches it only when it
			// is not empty.
			callbackResult(102000,
					AccountStore.getUserList(this.context), 0);
			break;
		case 8:
			deleteUserCache();
			break;
		case 9: {
			String appId = this.requestBundle.getString("appid");
			String passid = this.requestBundle.getString("passid");
			// An empty passid needs no server call and is answered 102000 at once.
			if (TextUtils.isEmpty(passid)) {
				callbackResult(102000, null, 0);
			} else {
				SsoLogger.logInfo("startCleanSSO, passid = " + passid);
				// A passid known locally is sent to MultiLoginExt as null, while CleanSsoListener
				// still receives the original passid.
				String requestPassid = AccountStore.isLocalPassid(this.context, passid) ? null : passid;
				MultiLoginExt multiLogin = new MultiLoginExt(this.context, requestPassid, appId);
				multiLogin.execute(new CleanSsoListener(this, passid));
			}
			break;
		}
		case 10: {
			String phone = this.requestBundle.getString("username");
			String password = this.requestBundle.getString("password");
			String authcode = this.requestBundle.getString("validcode");
			// A username that is not a mobile number is answered 103106 without a network call.
			// The same check guards commands 11, 12, 13, 18 and 19, but not command 17.
			if (FormatUtil.isMobileNumber(phone)) {
				// Register here and reset (command 18) use the same request class. Register passes
				// the code as the fourth argument with a null fifth; reset swaps the two.
				AccountPasswordRequest registerReq = new AccountPasswordRequest(this.context, phone, password, authcode, null, this.requestBundle.getString("appid"));
				registerReq.execute(new RegisterListener(this));
			} else {
				callbackResult(103106, null, 0);
			}
			break;
		}
		case 11: {
			String loginName = this.requestBundle.getString("username");
			String loginPassword = this.requestBundle.getString("password");
			String validCode = this.requestBundle.getString("validcode");
			if (FormatUtil.isMobileNumber(loginName)) {
				// Commands 11 and 19 share ValidCodeLoginRequest in the same way: 11 passes
				// validcode fourth with a null fifth, and 19 passes null fourth with validcode
				// fifth.
				ValidCodeLoginRequest loginReq = new ValidCodeLoginRequest(this.context,
						loginName, loginPassword, validCode, null, this.requestBundle.getString("appid"));
				loginReq.execute(new ValidCodeLoginListener(this));
			} else {
				callbackResult(103106, null, 0);
			}
			break;
		}
		case 12: {
			String username = this.requestBundle.getString("username");
			String password = this.requestBundle.getString("password");
			String newpassword = this.requestBundle.getString("newpassword");
			if (FormatUtil.isMobileNumber(username)) {
				ChangePasswordRequest modifyReq = new ChangePasswordRequest(this.context,
						username, password, newpassword, this.requestBundle.getString("appid"));
				modifyReq.execute(new ModifyPasswordListener(this));
			} else {
				callbackResult(103106, null, 0);
			}
			break;
		}
		case 13: {
			String username = this.requestBundle.getString("username");
			String regcodebusitype = this.requestBundle.getString("busitype");
			if (FormatUtil.isMobileNumber(username)) {
				GetValidCodeRequest codeReq = new GetValidCodeRequest(this.context, username,
						regcodebusitype, this.requestBundle.getString("appid"));
				codeReq.execute(new GetValidCodeListener(this));
			} else {
				callbackResult(103106, null, 0);
			}
			break;
		}
		case 14:
			// Command 14 is answered 102301 with no other action.
			callbackResult(102301, null, 0);
			break;
		case 16: {
			// Command 16 continues a data-SMS login after the SIM choice: randomsso is the key
			// stored by handleLoginChannel and simno is the chosen SIM.
			long randomSSO = this.requestBundle.getLong("randomsso");
			int simno = this.requestBundle.getInt("simno");
			long reqNumber = this.requestBundle.getLong("reqestNumber");
			// remove makes the key single-use, so an unknown or already used key is answered
			// 102299.
			Bundle bundle = bundleMap.remove(randomSSO);
			if (bundle == null) {
				SsoLogger.logInfo("procDataSmsForSelect, mBundleMap is null for key = "
						+ randomSSO);
				callbackResult(102299, null, 0);
			} else {
				bundle.putLong("reqestNumber", reqNumber);
				// The stored bundle replaces the current one, so the reply carries the original
				// request's fields plus reqestNumber and simno. The callbacks still come from the
				// current packet.
				this.requestBundle = bundle;
				this.requestBundle.putInt("simno", simno);
				String issipapp = this.requestBundle
						.getString("issipapp");
				String sourceId = this.requestBundle
						.getString("sourceid");
				String strUsername = this.requestBundle
						.getString("username");
				SmsKeyRequest smsKeyRequest = new SmsKeyRequest(this.context,
						issipapp, this.requestBundle.getString("appid"));
				smsKeyRequest.startWithSim(new LoginListener(
						this, sourceId, issipapp, strUsername, "datasms"), simno);
			}
			break;
		}
		case 17: {
			String registername = this.requestBundle.getString("username");
			String registerCode = this.requestBundle
					.getString("validcode");
			String busitype = this.requestBundle.getString("busitype");
			CheckSmsRequest validRcReq = new CheckSmsRequest(this.context, registername, registerCode, busitype, this.requestBundle.getString("appid"));
			validRcReq.execute(new CheckValidCodeListener(this));
			break;
		}
		case 18: {
			String name = this.requestBundle.getString("username");
			String password = this.requestBundle
					.getString("password");
			String validCode = this.requestBundle
					.getString("validcode");
			if (FormatUtil.isMobileNumber(name)) {
				AccountPasswordRequest resetReq = new AccountPasswordRequest(this.context, name, password, null,
						validCode, this.requestBundle.getString("appid"));
				resetReq.execute(new ResetPasswordListener(this));
			} else {
				callbackResult(103106, null, 0);
			}
			break;
		}
		case 19: {
			String randomName = this.requestBundle.getString("username");
			String randompassword = this.requestBundle.getString("password");
			String validCode = this.requestBundle.getString("validcode");
			if (FormatUtil.isMobileNumber(randomName)) {
				ValidCodeLoginRequest randomReq = new ValidCodeLoginRequest(this.context,
						randomName, randompassword, null, validCode, this.requestBundle.getString("appid"));
				randomReq.execute(new RandomLoginListener(this));
			} else {
				callbackResult(103106, null, 0);
			}
			break;
		}
		case 36:
			getSimInfo();
			break;
			//发送短信指令
		case 37:{
			// Sends a text through the chosen SIM and replies through notifyCallback directly. As
			// a result no resultString is added and AccountStore.finishRequest is not called.
			Bundle bundle2 = this.requestBundle;
			String imsi;
			try {
				imsi = DeviceInfo.getImsi(this.context);
			} catch (Exception e) {
				SsoLogger.logInfo("WARN: read phone state privilidge not granted...");
				bundle2.putInt("dualsim", 0);
				bundle2.putInt("resultCode", 102299);
				notifyCallback(bundle2);
				break;
			}
			SsoLogger.logInfo("imsi: " + imsi);
			// With no IMSI at all, the reply is 102299 with dualsim 0.
			if(TextUtils.isEmpty(imsi)){
				bundle2.putInt("dualsim", 0);
				bundle2.putInt("resultCode", 102299);
				notifyCallback(bundle2);
				break;
			}
			String phoneNum = this.requestBundle.getString("phoneNum");
			String content = this.requestBundle.getString("content");
			int simId = this.requestBundle.getInt("simId");
			DualSimManager mSimCardMgr = null;
			boolean flag = false;
			// A comma in the IMSI string is taken as two cards, and simId 1 or 2 selects dual-SIM
			// slot simId minus 1; for example, simId 2 sends on slot 1. simId 0 uses the
			// single-SIM manager whatever the IMSI holds. Any other combination, such as simId 1
			// with a single IMSI, leaves flag false.
			if(imsi.contains(",") && (simId != 0)){
				SsoLogger.logDebug("dual sim, use sim " + simId + " sending text message");
				bundle2.putInt("dualsim", 2);
				mSimCardMgr = DualSimFactory.getInstance(this.context);
				try {
					flag = mSimCardMgr.sendTextMessage(phoneNum, null, content, null, null, simId-1);
				} catch (Exception e) {
					SsoLogger.logDebug("send text message failed, privilidge not granted...");
				}
			}else if(simId == 0){
				SsoLogger.logDebug("single sim, use sim 0 sending text message");
				SingleSimManager simCardMgr = SingleSimFactory.getInstance(this.context);
				try {
					flag = simCardMgr.sendTextMessage(phoneNum, null, content, null, null);
				} catch (Exception e) {
					SsoLogger.logDebug("send text message failed, privilidge not granted...");
				}
				bundle2.putInt("dualsim", 1);
			}else{
				SsoLogger.logDebug("ERROR simId: " + simId);
			}
			// dualsim is 2 or 1 depending on the branch taken; the simId error branch leaves it
			// unset.
			if(flag){
				bundle2.putInt("resultCode", 102000);
			}else{
				bundle2.putInt("resultCode", 102299);
			}
			notifyCallback(bundle2);
		}
			break;
			//发起呼叫指令
		case 38:{
			// Places a call under the same SIM selection and reply rules as command 37, using call
			// instead of sendTextMessage.
			Bundle bundle2 = this.requestBundle;
			String imsi;
			try {
				imsi = DeviceInfo.getImsi(this.context);
			} catch (Exception e) {
				SsoLogger.logInfo("WARN: read phone state privilidge not granted...");
				bundle2.putInt("dualsim", 0);
				bundle2.putInt("resultCode", 102299);
				notifyCallback(bundle2);
				break;
			}
			SsoLogger.logInfo("imsi: " + imsi);
			if(TextUtils.isEmpty(imsi)){
				bundle2.putInt("dualsim", 0);
				bundle2.putInt("resultCode", 102299);
				notifyCallback(bundle2);
				break;
			}
			String phoneNum = this.requestBundle.getString("phoneNum");
			int simId = this.requestBundle.getInt("simId");
			DualSimManager mSimCardMgr = null;
			boolean flag = false;
			if(imsi.contains(",") && (simId != 0)){
				SsoLogger.logDebug("dual sim, use sim " + simId + " dialing");
				mSimCardMgr = DualSimFactory.getInstance(this.context);
				try {
					flag = mSimCardMgr.call(this.context, simId-1, phoneNum);
				} catch (Exception e) {
					SsoLogger.logDebug("call failed, privilidge not granted...");
				}
				bundle2.putInt("dualsim", 2);
			}else if(simId == 0){
				SsoLogger.logDebug("single sim, use sim 0 dialing");
				SingleSimManager simCardMgr = SingleSimFactory.getInstance(this.context);
				try {
					flag = simCardMgr.call(this.context, phoneNum);
				} catch (Exception e) {
					SsoLogger.logDebug("call failed, privilidge not granted...");
				}
				bundle2.putInt("dualsim", 1);
			}else{
				SsoLogger.logDebug("ERROR simId: " + simId);
			}
			if(flag){
				bundle2.putInt("resultCode", 102000);
			}else{
				bundle2.putInt("resultCode", 102299);
			}
			notifyCallback(bundle2);
		}
			break;
		case 39:
			loginWithDefaultSim();
			break;
		case 33:
			// Stores the connection URL and SMS port from the request in preferences and
			// acknowledges with 102000.
			PrefsStore.putString(this.context, "connectUrl", this.requestBundle.getString("connectUrl"));
			PrefsStore.putString(this.context, "connectSmsPort", this.requestBundle.getString("connectSmsPort"));
			callbackResult(102000, null, 0);
			break;
		case 35:
			// Runs the version check immediately, without the once-a-day guard in checkNewVersion;
			// VersionCheckListener handles the answer.
			new VersionCheckRequest(this.context, this.requestBundle.getString("appid")).execute(new VersionCheckListener(this));
			break;
		default:
			callbackResult(102299, null, 0);
		}
	}

	/**
	 * Command 39 logs in by WAP when that is allowed for the chosen SIM. Otherwise it uses data
	 * SMS on a SIM derived from the default data subscription. appInfo[0] serves as the source id
	 * and appInfo[1] as the login channel argument.
	 */
	private void loginWithDefaultSim() {
		String appid = this.requestBundle.getString("appid");
		String[] appInfo = AppInfoStore.getAppInfo(this.context, appid);
		if (appInfo == null) {
			SsoLogger.logInfo("appinfo is null.");
			callbackResult(102299, null, 0);
			return;
		}
		final String loginChannel = appInfo[1];
		int simId = this.requestBundle.getInt("simId");
		String sourceId = appInfo[0];
		int defaultDataSimSlotIndex = 0;
		Object subscriptionManager;
		try {
			// SubscriptionManager is reached by reflection. A missing method, a failing call or a
			// null list lands in the catch and is answered 102299.
			Class<?> clazz = Class.forName("android.telephony.SubscriptionManager");
			Method methodFrom = clazz.getMethod("from", Context.class);
			subscriptionManager = methodFrom.invoke(null, context);
			Method methodGetDefaultDataSubId =  subscriptionManager.getClass().getMethod("getDefaultDataSubscriptionId");
			int defaultDataSubId = (Integer) methodGetDefaultDataSubId.invoke(subscriptionManager);
			Method methodGetActiveSubscriptionInfoList = subscriptionManager.getClass().getMethod("getActiveSubscriptionInfoList");
			List defaultActiveSubscriptionInfo = (List)methodGetActiveSubscriptionInfoList.invoke(subscriptionManager);

			// simId counts from 1, so asking for SIM 2 with one active subscription is answered
			// 102203; simId 0 passes this test whatever the list size.
			if(defaultActiveSubscriptionInfo.size()<simId){
				callbackResult(102203, null, 0);
				return;
			}
			// Finds the slot of the default data subscription; if no entry matches, the slot stays
			// 0.
			for (Object item : defaultActiveSubscriptionInfo) {
				Method methodGetSubscriptionId = item.getClass().getMethod("getSubscriptionId");
				if ((Integer) methodGetSubscriptionId.invoke(item) == defaultDataSubId) {
					Method methodGetSimSlotIndex = item.getClass().getMethod("getSimSlotIndex");
					defaultDataSimSlotIndex = (Integer)methodGetSimSlotIndex.invoke(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			callbackResult(102299, null, 0);
			return;
		}
		// WAP is used only when DeviceInfo.getNetworkType returns 3 and the request names either
		// no SIM or the SIM that holds default data (slot plus one). Example: with data on slot 1
		// and type 3, simId 2 goes to WAP, while simId 1 goes to data SMS on SIM 1.
		if((3 == DeviceInfo.getNetworkType(this.context)) && ( (0 == simId) || (simId == defaultDataSimSlotIndex+1))){
			WapLoginRequest wapReq = new WapLoginRequest(
					this.context,
					loginChannel, this.requestBundle.getString("appid"));
			wapReq.execute(new LoginListener(this, sourceId, loginChannel, null, "wap"));
		}else{
			// When no SIM is named, data SMS goes to the default data SIM (slot 0 becomes simId
			// 1), and that choice is written back into the request.
			if(simId == 0 ){
				simId = defaultDataSimSlotIndex + 1;
				this.requestBundle.putInt("simId", simId);
			}
			SubscriptionSmsKeyRequest smsKeyRequest = new SubscriptionSmsKeyRequest(this.context,
					loginChannel, this.requestBundle.getString("appid"));
			smsKeyRequest.startWithSim(new LoginListener(this, sourceId, loginChannel, null, "datasms"),simId);
		}
	}

	@SuppressWarnings("unchecked")
	private void getSimInfo() {
		Bundle bundle2 = this.requestBundle;
		String imsi;
		try {
			imsi = DeviceInfo.getImsi(this.context);
		} catch (Exception e) {
			SsoLogger.logInfo("WARN: read phone state privilidge not granted...");
			bundle2.putInt("dualsim", 0);
			bundle2.putInt("resultCode", 102299);
			notifyCallback(bundle2);
			return;
		}
		SsoLogger.logInfo("imsi: " + imsi);
		// A device with no IMSI is still answered 102000, with dualsim 0 and no dualsimData.
		if(TextUtils.isEmpty(imsi)){
			bundle2.putInt("dualsim", 0);
			bundle2.putInt("resultCode", 102000);
			notifyCallback(bundle2);
			return;
		}
		JSONObject dualObj = null;
		JSONArray dualArray = new JSONArray();
		boolean isDoubleSim = false;
		// Both slots are read only when the IMSI string has a comma and the dual-SIM manager
		// confirms two cards; otherwise the single-SIM path below runs.
		if (imsi.contains(",")) { // 双卡
			DualSimManager simCardMgr = DualSimFactory
					.getInstance(this.context);
			isDoubleSim = simCardMgr.isDualSim();
			if (isDoubleSim) {
				// Entries carry simId 1 and 2 for slots 0 and 1. An exception stops the loop, so
				// the array may hold one entry or none while dualsim is still reported as 2.
				for (int i = 0; i < 2; i++) {
					try {
						dualObj = new JSONObject();
						dualObj.put("simId", i + 1);
						if (i == 0) {
							dualObj.put("imsi", simCardMgr.getImsi1());
							dualObj.put("imei", simCardMgr.getImei1());
						} else {
							dualObj.put("imsi", simCardMgr.getImsi2());
							dualObj.put("imei", simCardMgr.getImei2());
						}
						dualObj.put("simState", simCardMgr.getSimState(i));
						dualObj.put("phoneType", simCardMgr.getPhoneType(i));
						dualObj.put("networkType",
								simCardMgr.getNetworkType(i));
						dualObj.put("callState", simCardMgr.getCallState(i));
						dualArray.put(dualObj);
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}

		if (isDoubleSim) {
			bundle2.putInt("dualsim", 2);
			bundle2.putInt("resultCode", 102000);
			bundle2.putString("dualsimData", dualArray.toString());
		} else {
			// The single-card entry uses simId 0; a JSON failure keeps whatever fields were
			// written before it.
			dualObj = new JSONObject();
			try {
				dualObj.put("simId", 0);
				SingleSimManager simCardMgr = SingleSimFactory
						.getInstance(this.context);
				dualObj.put("imsi", simCardMgr.getImsi());
				dualObj.put("imei", simCardMgr.getImei());
				dualObj.put("simState", simCardMgr.getSimState());
				dualObj.put("phoneType", simCardMgr.getPhoneType());
				dualObj.put("networkType", simCardMgr.getNetworkType());
				dualObj.put("callState", simCardMgr.getCallState());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dualArray.put(dualObj);
			SsoLogger.logDebug(dualObj.toString());
			bundle2.putInt("dualsim", 1);
			bundle2.putInt("resultCode", 102000);
			bundle2.putString("dualsimData", dualArray.toString());
		}
		notifyCallback(bundle2);
	}

	/**
	 * Common reply path. It marks the request finished in AccountStore and writes resultCode. It
	 * adds resultString for any code except 102000, userlist only if non-empty and randomsso only
	 * if positive, then passes the bundle to notifyCallback. Example: callbackResult(102300, null,
	 * t) carries t back so the app can answer with command 16.
	 */
	final void callbackResult(int code, final String userList,
			long randomSSO) {
		AccountStore.finishRequest(this.context);

		this.requestBundle.putInt("resultCode", code);
		if (102000 != code) {
			this.requestBundle.putString("resultString", resultStringOf(code));
		}
		if (!TextUtils.isEmpty(userList)) {
			this.requestBundle.putString("userlist", userList);
		}
		if (randomSSO > 0) {
			this.requestBundle.putLong("randomsso", randomSSO);
		}
		
		notifyCallback(this.requestBundle);
	}

	// The message of a result code, as the app receives it beside the code.
	public static String resultStringOf(int code) {
		String resultString;
			// Several codes share one message, and every unlisted code, including the generic
			// 102299, gets the unknown-error string.
			switch (code) {
			case 102101:
				resultString = ResString.str_network_disable;
				break;
			case 102102:
				resultString = ResString.str_network_error;
				break;
			case 102201:
				resultString = ResString.str_autologin_failed;
				break;
			case 102202:
				resultString = ResString.str_check_appsign_failed;
				break;
			case 102203:
				resultString = ResString.str_input_param_error;
				break;
			case 102204:
				resultString = ResString.str_gettoken_running;
				break;
			case 102205:
				resultString = ResString.str_network_no_support;
				break;
			case 102206:
				resultString = ResString.str_selected_user_no_exist;
				break;
			case 102207:
				resultString = ResString.str_sipapp_no_support;
				break;
			case 102208:
				resultString = ResString.str_data_sms_failed;
				break;
			case 102209:
				resultString = ResString.str_app_password_isnull;
				break;
			case 102210:
				resultString = ResString.str_not_master_phone;
				break;
			// These four codes share the network error message with 102102.
			case 102220:
			case 102221:
			case 102222:
			case 102223:
				resultString = ResString.str_network_error;
				break;
			case 102224:
				resultString = ResString.str_response_not_compat;
				break;
			case 102300:
				resultString = ResString.str_result_double_sim;
				break;
			case 102301:
				resultString = ResString.str_user_cancellogin;
				break;
			case 103101:
				resultString = ResString.str_result_string_sign_validate_fail;
				break;
			case 103102:
				resultString = ResString.str_result_string_sign_auth_fail;
				break;
			case 103103:
				resultString = ResString.str_result_string_user_no_exist;
				break;
			case 103104:
				resultString = ResString.str_result_string_no_support_auth;
				break;
			case 103105:
				resultString = ResString.str_result_string_error_password;
				break;
			case 103106:
				resultString = ResString.str_result_string_error_username;
				break;
			case 103107:
				resultString = ResString.str_result_string_random_exist;
				break;
			case 103108:
				resultString = ResString.str_result_string_sms_password_error;
				break;
			case 103109:
				resultString = ResString.str_result_string_sms_password_expire_error;
				break;
			case 103110:
				resultString = ResString.str_result_string_rand_error;
				break;
			case 103111:
				resultString = ResString.str_result_string_wapip_error;
				break;
			case 103112:
				resultString = ResString.str_result_string_req_error;
				break;
			case 103113:
				resultString = ResString.str_result_string_token_validate_error;
				break;
			case 103114:
				resultString = ResString.str_result_string_ks_expire_error;
				break;
			case 103115:
				resultString = ResString.str_result_string_ks_no_exist;
				break;
			case 103116:
				resultString = ResString.str_result_string_tv_sqn_error;
				break;
			case 103117:
				resultString = ResString.str_result_string_mac_error;
				break;
			// 103118 repeats the message of 103103.
			case 103118:
				resultString = ResString.str_result_string_user_no_exist;
				break;
			case 103119:
				resultString = ResString.str_result_string_appid_no_exist;
				break;
			case 103120:
				resultString = ResString.str_result_string_clientauth_not_exist;
				break;
			case 103121:
				resultString = ResString.str_result_string_passid_not_exist;
				break;
			case 103122:
				resultString = ResString.str_result_string_btid_not_exist;
				break;
			case 103123:
				resultString = ResString.str_result_string_redisinfo_noexist_code;
				break;
			case 103124:
				resultString = ResString.str_result_string_ksnaf_calidate_fail;
				break;
			case 103125:
				resultString = ResString.str_result_string_msisdn_format;
				break;
			case 103126:
				resultString = ResString.str_result_string_mobilenumber_noexist_code;
				break;
			case 103127:
				resultString = ResString.str_result_string_crt_check_timeout;
				break;
			case 103128:
				resultString = ResString.str_result_string_btid_no_exist;
				break;
			case 103129:
				resultString = ResString.str_result_string_msgtype;
				break;
			case 103130:
				resultString = ResString.str_result_string_oldpwd_cannotbe_newpwd;
				break;
			case 103131:
				resultString = ResString.str_result_string_password_too_simple;
				break;
			case 103132:
				resultString = ResString.str_result_string_register_user;
				break;
			case 103133:
				resultString = ResString.str_result_string_sourceid_ilegal_code;
				break;
			case 103135:
				resultString = ResString.str_result_string_nickname_ilegal;
				break;
			case 103136:
				resultString = ResString.str_result_string_email_ilegal;
				break;
			case 103201:
				resultString = ResString.str_result_string_dm_error;
				break;
			case 103202:
				resultString = ResString.str_result_string_sbdec_error;
				break;
			case 103203:
				resultString = ResString.str_result_string_cache_userno_exist;
				break;
			case 103204:
				resultString = ResString.str_result_string_cache_rand_no_exist;
				break;
			case 103205:
				resultString = ResString.str_result_string_service_error;
				break;
			case 103206:
				resultString = ResString.str_result_string_sec_error;
				break;
			case 103207:
				resultString = ResString.str_result_string_sendmsg_error;
				break;
			case 103208:
				resultString = ResString.str_result_string_interface_error;
				break;
			case 103209:
				resultString = ResString.str_result_string_synpasswd_error;
				break;
			case 103210:
				resultString = ResString.str_result_string_changepwd_error;
				break;
			case 103211:
				resultString = ResString.str_result_string_other_error;
				break;
			case 103212:
				resultString = ResString.str_result_string_validatauser_error;
				break;
			case 103213:
				resultString = ResString.str_result_string_old_password;
				break;
			case 103265:
				resultString = ResString.str_result_string_user_exist_error;
				break;
			case 103266:
				resultString = ResString.str_result_string_userpwd_error;
				break;
			case 103270:
	    		resultString =ResString.str_result_check_random_timeout;
				break;
			case 103271:
				resultString =ResString.str_result_check_random_error;
				break;
			case 103272:
				resultString =ResString.str_result_check_random_noexist;
				break;
			// sip http协议附加错误码
			case 103300:
				resultString = ResString.str_result_string_sip_success_code;
				break;
			case 103301:
				resultString = ResString.str_result_string_sip_token_check_failed;
				break;
			case 103302:
				resultString = ResString.str_result_string_sip_user_exist;
				break;
			case 103303:
				resultString = ResString.str_result_string_sip_getpass_user_not_exist;
				break;
			case 103304:
				resultString = ResString.str_result_string_sip_off_user_not_exist;
				break;
			case 103305:
				resultString = ResString.str_result_string_sip_openaccount_username;
				break;
			case 103306:
				resultString = ResString.str_result_string_sip_getpass_username_notnull;
				break;
			case 103307:
				resultString = ResString.str_result_string_sip_off_username_notnull;
				break;
			case 103308:
				resultString = ResString.str_result_string_sip_username;
				break;
			case 103309:
				resultString = ResString.str_result_string_sip_opertype_null;
				break;
			case 103310:
				resultString = ResString.str_result_string_sip_sourceid_not_exist;
				break;
			case 103311:
				// 103311 uses the same message as 103133.
				resultString = ResString.str_result_string_sourceid_ilegal_code;
				break;
			case 103312:
				resultString = ResString.str_result_string_sip_btid_not_exist;
				break;
			case 103313:
				resultString = ResString.str_result_string_sip_ks_not_exist;
				break;
			case 103399:
				resultString = ResString.str_result_string_sip_sys_error;
				break;
			case 103400:
				resultString = ResString.str_result_string_authorization_null;
				break;
			case 103401:
				resultString = ResString.str_result_string_signature_null;
				break;
			case 103402:
				resultString = ResString.str_result_string_authway_invalid;
				break;
			case 103403:
				resultString = ResString.str_result_string_default_register_user;
				break;
			case 103404:
				resultString = ResString.str_result_string_encryption;
				break;
			case 103405:
				resultString = ResString.str_result_string_msisdn_isnull;
				break;
			case 103406:
				resultString = ResString.str_result_string_datamsg_isnull;
				break;
			case 103407:
				resultString = ResString.str_result_string_exist;
				break;
			case 103408:
				resultString = ResString.str_result_string_sourceid_upper_limit;
				break;
			case 103409:
				resultString = ResString.str_result_string_query_null;
				break;
			case 103410:
				resultString = ResString.str_result_string_mac_invalid;
				break;
			case 103411:
				resultString = ResString.str_result_string_qurey_invalid;
				break;
			case 103412:
				resultString = ResString.str_result_string_sys_reqest_null;
				break;
			case 103413:
				resultString = ResString.str_result_string_sys_runtime_exception;
				break;
			case 103414:
				resultString = ResString.str_result_string_sys_parameter_validate_failed;
				break;
			case 103500:
				resultString = ResString.str_result_string_sec_register_user_in_blacklist_code;
				break;
			case 103501:
				resultString = ResString.str_result_string_sec_changepass_user_in_blacklist_code;
				break;
			case 103502:
				resultString = ResString.str_result_string_sec_resetpass_user_in_blacklist_code;
				break;
			case 103503:
				resultString = ResString.str_result_string_sec_login_user_in_blacklist_code;
				break;
			case 103801:
				resultString = ResString.str_result_string_at_mobile_number_error;
				break;
			case 103802:
				resultString = ResString.str_result_string_at_mobile_number_not_register;
				break;
			case 103803:
				resultString = ResString.str_result_string_at_request_timeout;
				break;
			case 103804:
				resultString = ResString.str_result_string_at_user_affirm;
				break;
			case 103805:
				resultString = ResString.str_result_string_at_user_cancel;
				break;
			case 103806:
				resultString = ResString.str_result_string_at_sourceid_error;
				break;
			case 103807:
				resultString = ResString.str_result_string_at_user_no_online;
				break;
			case 103808:
				resultString = ResString.str_result_string_at_user_no_affirm;
				break;
			case 103809:
				resultString = ResString.str_result_string_at_msg_send_fail;
				break;
			case 103899:
				resultString = ResString.str_result_string_at_other_error;
				break;
			case 103901:
				resultString = ResString.str_result_sms_extend_limit_error;
				break;
			case 104101:
				resultString = ResString.str_result_passid_error;
				break;
			case 104102:
				resultString = ResString.str_result_msisdn_error;
				break;
			case 104103:
				resultString = ResString.str_result_email_error;
				break;
			case 104104:
				resultString = ResString.str_result_nicname_error;
				break;
			case 104105:
				resultString = ResString.str_result_authtype_error;
				break;
			case 104106:
				resultString = ResString.str_result_enc_algorithm_idendtify_error;
				break;
			case 104107:
				resultString = ResString.str_result_sim_authtype_error;
				break;
			case 104108:
				resultString = ResString.str_result_code_format_error;
				break;
			case 104109:
				resultString = ResString.str_result_operattion_error;
				break;
			case 104110:
				resultString = ResString.str_result_transaction_id_error;
				break;
			case 104111:
				resultString = ResString.str_result_quick_auth_result_error;
				break;
			case 104112:
				resultString = ResString.str_result_url_error;
				break;
			case 104113:
				resultString = ResString.str_result_verification_type_error;
				break;
			case 104114:
				resultString = ResString.str_result_reset_type_error;
				break;
			case 104115:
				resultString = ResString.str_result_token_format_error;
				break;
			case 104120:
				resultString = ResString.str_result_header_msg_error;
				break;
			case 104121:
				resultString = ResString.str_result_sim_sms_length_error;
				break;
			case 104122:
				resultString = ResString.str_result_sim_auth_unnormal_phonestatus;
				break;
			case 104199:
				resultString = ResString.str_result_other_format_error;
				break;
			case 104201:
				resultString = ResString.str_result_token_invalidate_no_exist;
				break;
			case 104202:
				resultString = ResString.str_result_online_userinfo_no_exist;
				break;
			case 104203:
				resultString = ResString.str_result_sim_no_ability;
				break;
			case 104204:
				resultString = ResString.str_result_user_already_exist;
				break;
			case 104205:
				resultString = ResString.str_result_no_setting_security_question;
				break;
			case 104206:
				resultString = ResString.str_result_security_question_validate_fail;
				break;
			case 104207:
				resultString = ResString.str_result_over_three_security_question;
				break;
			case 104208:
				resultString = ResString.str_result_security_question_no_exist;
				break;
			case 104209:
				resultString = ResString.str_result_passowrd_validate_fail;
				break;
			case 104210:
				resultString = ResString.str_result_send_sms_fail;
				break;
			case 104211:
				resultString = ResString.str_result_send_email_fail;
				break;
			case 104212:
				resultString = ResString.str_result_auth_code_verification_fail;
				break;
			case 104213:
				resultString = ResString.str_result_password_illegal;
				break;
			case 104214:
				resultString = ResString.str_result_customer_password_validate_fail;
				break;
			case 104215:
				resultString = ResString.str_result_is_implicit_ua;
				break;
			case 104216:
				resultString = ResString.str_result_not_is_ua;
				break;
			default:
				resultString = ResString.str_unknow_error;
				break;
			}
		return resultString;
	}

	/**
	 * Command 8 removes each stored entry whose username equals the requested one and replies with
	 * the remaining list.
	 */
	private void deleteUserCache() {
		String userListStr = AccountStore.getUserList(this.context);
		String username = this.requestBundle
				.getString("username");
		// The indexOf test is only a substring prefilter, and the exact match is made per entry
		// below. If the prefilter fails, the unchanged list is returned.
		if (!TextUtils.isEmpty(userListStr)
				&& !TextUtils.isEmpty(username)
				&& userListStr.indexOf(username) != -1) {

			JSONArray userList;
			try {
				JSONArray userArray = new JSONArray();
				userList = new JSONArray(userListStr);
				for (int i = 0; i < userList.length(); i++) {
					JSONObject object = userList.getJSONObject(i);
					// Entries with another username are kept. Each match has its passid handed to
					// AccountStore.removeUser, or null when the entry has none.
					if (!object.optString("username", "").equals(username)) {
						userArray.put(object);
					} else {
						AccountStore.removeUser(this.context, object.optString("passid", null));
					}
				}
				// An empty remainder becomes an empty string, so callbackResult sends no userlist
				// key.
				userListStr = "";
				if (userArray.length() > 0) {
					userListStr = userArray.toString();
				}
			} catch (JSONException e) {
				// If parsing fails, the string still holds the original list and that is what the
				// reply carries.
				e.printStackTrace();
			}

		}
		callbackResult(102000, userListStr, 0);
	}

	/**
	 * Answers 102201, with the given list, if non-empty, as userlist.
	 */
	final void autoLoginFailed(final String userList) {
		callbackResult(102201,
				userList, 0);
	}

	/**
	 * Success reply for token logins. It writes the fields straight into the request and calls
	 * notifyCallback, so unlike callbackResult it adds no resultString and does not call
	 * AccountStore.finishRequest. showName is stored under the password key.
	 */
	final void sendSuccessResult(String username, String showName, String passid,
			String token, int simId) {
		this.requestBundle.putInt("resultCode", 102000);
		this.requestBundle.putString("username", username);
		this.requestBundle.putString("passid", passid);
		this.requestBundle.putString("token", token);
		this.requestBundle.putString("password", showName);
		this.requestBundle.putInt("simId", simId);
		notifyCallback(this.requestBundle);
	}

	@Override
	public void addPacket(Bundle bundle, IPCCallback callback) {
		// Called by the service for IPC clients and by this thread itself to chain a step; it
		// blocks while the queue is full.
		enqueue(new Packet(bundle, callback));
	}

	public void addSimplePacket(Bundle bundle, SimpleQuickHttpRequest.Callback callback) {
		// Packets added here reply through SimpleQuickHttpRequest.Callback, and notifyCallback
		// stops the thread after such a reply is delivered.
		enqueue(new Packet(bundle, callback));
	}

	public void cancelThread() {
		this.running = false;
	}

	private void enqueue(Packet packet) {
		// If interrupted while waiting for space, the packet is dropped, and 102299 goes out on
		// the request bundle that is current, not on the dropped packet.
		try {
			this.packetQueue.put(packet);
		} catch (InterruptedException e) {
			e.printStackTrace();
			callbackResult(102299, null, 0);
		}
	}

	private void saveImsi(String imsi) {
		// Used when the SIM changes or cannot be read: cached account data is cleared first, then
		// the new IMSI value is stored.
		AccountStore.clearCache(this.context);
		PrefsStore.putString(this.context, "IMSI", imsi);
	}

	/**
	 * Picks the channel for an automatic login from the stored preference and the app's allowed
	 * types. Every path that returns disabled has already replied: 102101 when the stored channel
	 * is disabled, 102205 when no allowed channel remains. A gba preference that the app does not
	 * allow is reset, read again and resolved once more.
	 */
	String selectLoginChannel() {
		String loginChannel = AccountStore.getLoginChannel(this.context);
		String channel;
		if ("disabled".equals(loginChannel)) {
			callbackResult(102101, null, 0);
			channel = "disabled";
		} else {
			channel = resolveChannel(loginChannel);
			if ("disabled".equals(channel)) {
				if ("gba".equals(loginChannel)) {
					AccountStore.resetLoginChannel();
					String retryChannel = AccountStore.getLoginChannel(this.context);
					if ("disabled".equals(retryChannel)) {
						callbackResult(102101, null, 0);
						channel = "disabled";
					} else {
						channel = resolveChannel(retryChannel);
						if ("disabled".equals(channel)) {
							callbackResult(
									102205,
									null, 0);
							channel = "disabled";
						}
					}
				} else {
					callbackResult(
							102205,
							null, 0);
					channel = "disabled";
				}
			}
		}
		return channel;
	}

	/**
	 * Keeps loginChannel when the app's logintype string contains it as a substring; otherwise it
	 * takes the next allowed fallback. wap falls to datasms, then mannal; datasms falls to mannal;
	 * gba and any other value fall to disabled. Example: wap with logintype "datasms,mannal" gives
	 * datasms. logintype must be present, since a null string throws here.
	 */
	final String resolveChannel(String loginChannel) {
		String apploginChannels = this.requestBundle.getString("logintype");
		SsoLogger.logInfo("loginChannel is " + apploginChannels);
		if (apploginChannels.indexOf(loginChannel) == -1) {
			if ("gba".equals(loginChannel)) {
				if (apploginChannels.indexOf("gba") != -1) {
					loginChannel = "gba";
				} else {
					loginChannel = "disabled";
				}
			} else if ("wap".equals(loginChannel)) {
				if (apploginChannels.indexOf("datasms") != -1) {
					loginChannel = "datasms";
				} else if (apploginChannels.indexOf("mannal") != -1) {
					loginChannel = "mannal";
				} else {
					loginChannel = "disabled";
				}
			} else if ("datasms".equals(loginChannel)) {
				if (apploginChannels.indexOf("mannal") != -1) {
					loginChannel = "mannal";
				} else {
					loginChannel = "disabled";
				}
			} else {
				loginChannel = "disabled";
			}

		}
		return loginChannel;
	}

	/**
	 * Starts the login for the chosen channel, either handing this thread to a listener or
	 * replying. A disabled channel matches no branch, because selectLoginChannel has already
	 * replied in that case.
	 */
	final void handleLoginChannel(String sourceId, String isSipApp,
			String username, String loginChannel) {
		SsoLogger.logInfo("key handleShake start, loginChannel is [" + loginChannel + "].");
		if ("gba".equals(loginChannel)) {
			// GBA receives its login arguments in a separate bundle for GbaListener rather than
			// through the shared request fields.
			Bundle args = new Bundle();
			args.putString("sourceId", sourceId);
			args.putString("isSipApp", isSipApp);
			args.putString("username", username);
			args.putString("loginChannel", loginChannel);

			GbaConnector gbaConnector = new GbaConnector();
			gbaConnector.openGba(this.context, new GbaListener(this, args), false);
		} else if ("wap".equals(loginChannel)) {
			WapLoginRequest wapReq = new WapLoginRequest(
					this.context,
					isSipApp, this.requestBundle.getString("appid"));
			wapReq.execute(new LoginListener(this, sourceId, isSipApp, username, loginChannel));
		} else if ("datasms".equals(loginChannel)) {
			// With dualSimDefault set, the SIM in simId is used directly through the
			// subscription-based request.
			boolean defaultDialog = this.requestBundle.getBoolean("dualSimDefault");
			if(defaultDialog){
				int msgSimno = this.requestBundle.getInt("simId");
				SubscriptionSmsKeyRequest smsKeyRequest = new SubscriptionSmsKeyRequest(
						this.context,
						isSipApp, this.requestBundle.getString("appid"));
				smsKeyRequest.startWithSim(new LoginListener(
						this, sourceId, isSipApp, null, "datasms"),msgSimno);
			}else{
				boolean isDoubleSim = this.requestBundle
						.getBoolean("isDoubleSim");
				// isDoubleSim is set by getTokenAfterSimCheck when the IMSI string holds a comma.
				if (isDoubleSim) {

					this.requestBundle.putString("issipapp", isSipApp);
					this.requestBundle.putString("sourceid", sourceId);
					this.requestBundle.putString("username", username);
					long currentTimeMillis = System.currentTimeMillis();
					
					// The request is parked under the current time so that command 16 can find it
					// later under that key.
					bundleMap.put(currentTimeMillis, this.requestBundle);
					
					SimCardChecker simCardChecker = new SimCardChecker(this.context);
					int simCardNo = simCardChecker.getCmccSimNo();
					// When getCmccSimNo returns 1 or 2, the request is re-queued as command 16
					// with that card and key. busy is cleared because no reply has been sent,
					// which lets the loop take the packet. Otherwise 102300 returns the key as
					// randomsso, for the app to answer with command 16.
					if((simCardNo == 1) || (simCardNo == 2)){
						SsoLogger.logDebug("simple cmcc card, use this card [" + simCardNo + "] for sms login directly...");
						this.requestBundle.putInt("commandid", 16);
						this.requestBundle.putInt("simno", simCardNo);
						this.requestBundle.putLong("randomsso", currentTimeMillis);
						addPacket(this.requestBundle, this.callback);
						busy = false;
					}else{
						callbackResult(102300, null, currentTimeMillis);
					}
				} else {

					// A single-card device uses SIM 1.
					SmsKeyRequest dsReq = new SmsKeyRequest(
							this.context,
							isSipApp, this.requestBundle.getString("appid"));
					dsReq.startWithSim(new LoginListener(
							this, sourceId, isSipApp, username, loginChannel), 1);
				}
			}
		} else if ("mannal".equals(loginChannel)) {
			// isSipApp 2 fails with no user list; otherwise the stored list goes out with 102201.
			// Callers here pass appInfo[1] as isSipApp.
			if ("2".equals(isSipApp)) {
				autoLoginFailed(null);
			} else {
				final String userList = AccountStore.getUserList(this.context);
				autoLoginFailed(userList);
			}
		}
	}

	/**
	 * Command 2 checks the calling app locally against cached app info and, if that fails or no
	 * info is cached, over the network. The local check uses appInfo[2] as the encrypted package
	 * name and appInfo[3] as the expected signature.
	 */
	void procAppSignCheck() {
		SsoLogger.logInfo("procAppSignCheck start");
		final String appId = this.requestBundle.getString("appid");
		String[] appInfo = AppInfoStore.getAppInfo(this.context, appId);
		if (appInfo != null) {// 不是首次登录，验证app签名
			SsoLogger.logInfo("procAppSignCheck, not first login.");

			boolean checkResult = checkAppSign(appInfo[2], appInfo[3]);
			if (checkResult) {
				SsoLogger.logInfo("SSO Local sign check success");
				goOnAfterAppSignCheck();
				return;
			} else {
				SsoLogger.logInfo("procAppSignCheck, loacl app check sign failed, go network check.");
			}
		}

		SsoLogger.logInfo("procAppSignCheck, first login.");

		// Without a network the check cannot go on, and 102101 is sent.
		final boolean networkAvailable = DeviceInfo.isNetworkAvailable(this.context);
		if (!networkAvailable) {
			SsoLogger.logInfo("procAppSignCheck, network unavailable.");
			callbackResult(102101, null, 0);
		} else {

			String signatureString = null;
			// Only appIds whose length is not 8 send a signature digest; 8-character appIds send
			// null. A null appid throws here, and run answers 102299.
			if (appId.length() != 8) {
				// The signature read is that of the context's own package; a missing signature is
				// answered 102202.
				byte[] signByte = PackageSignature.getSignature(this.context, this.context.getPackageName());
				if (signByte != null) {
					signatureString = SignDigest.digest(signByte);
				} else {
					SsoLogger.logInfo("checkAppSign, signByte is null.");
					callbackResult(102202, null, 0);
					return;
				}
			}

			AppSignCheckRequest appSignCheckRequest = new AppSignCheckRequest(this.context, appId,
					signatureString);
			appSignCheckRequest.execute(new AppSignCheckListener(this, appId));
		}
	}

	// The app check passed: the command the app asked for goes on (an old version is answered).
	void goOnAfterAppSignCheck() {
		String ver = this.requestBundle.getString("sdkVersion");
		SsoLogger.logInfo("app sign check passed, sdkVersion: " + ver);
		if (ver != null && ver.length() > 0) {
			SsoLogger.logInfo("++++++++App Sign Check NEW VERSION starting next process");
			// The request re-enters the queue with nextcommandid as its command, through whichever
			// callback type it arrived with. busy is cleared because no reply was sent, and
			// without that the loop would keep waiting.
			this.requestBundle.putInt("commandid",
					this.requestBundle.getInt("nextcommandid"));
			if (callback != null) {
				addPacket(this.requestBundle, callback);
			} else {
				addSimplePacket(this.requestBundle, simpleCallback);
			}
			busy = false;
		} else {
			SsoLogger.logInfo("++++++++App Sign Check OLD VERSION starting callback");
			callbackResult(102000, null, 0);
		}
	}

	/**
	 * Recomputes the app signature and compares it with the cached one. appkey is the cipher key,
	 * cut to its first 16 characters for appIds whose length is not 8, where a shorter key throws.
	 * excode must decrypt to the request's packagename. That package's certificate is then
	 * digested (SignDigest for those appIds, MD5 for 8-character ones), encrypted with the same
	 * key and compared ignoring case.
	 */
	boolean checkAppSign(String excode, String signature) {
		boolean success = false;
		String appId = this.requestBundle.getString("appid");
		String pwd = this.requestBundle.getString("appkey");
		String pkName = this.requestBundle.getString("packagename");
		if (appId.length() != 8) {
			pwd = pwd.substring(0, 16);
		}
		String ecPkName = CipherUtil.decrypt(pwd, excode);
		if (pkName.equals(ecPkName)) {
			byte[] certificate = PackageSignature.getSignature(this.context, ecPkName);
			if (certificate != null) {
				String certificateMd5 = FormatUtil.md5(certificate);
				String ecSign = null;
				if (appId.length() != 8) {
					ecSign = SignDigest.digest(certificate);
				} else {
					ecSign = certificateMd5;
				}
				String ecAppSign = CipherUtil.encrypt(pwd, ecSign);
				if (ecAppSign.equalsIgnoreCase(signature)) {
					SsoLogger.logInfo(" app ckeck ok.");
					success = true;
				} else {
					SsoLogger.logInfo("checkAppSign, sign is error.");
				}
			} else {
				SsoLogger.logInfo("checkAppSign, signByte is null.");
			}
		} else {
			SsoLogger.logInfo("checkAppSign, package is error.");
		}
		return success;
	}

	/**
	 * Command 3 detects a SIM change, tries a token from a cached key and, failing that, falls
	 * back to the channel login.
	 */
	final void getTokenAfterSimCheck() {
		SsoLogger.logInfo("startGetToken start");
		SsoLogger.logInfo("checkSimSame start.");
		String imsi = null;
		boolean imsiRead = true;
		try {
			imsi = DeviceInfo.getImsi(this.context);
		} catch (Exception e) {
			// When the IMSI cannot be read, cached account data is cleared, the stored IMSI is set
			// empty, and the login still goes on.
			SsoLogger.logInfo("WARN: read phone state privilidge not granted, clearing cache...");
			saveImsi("");
			imsiRead = false;
		}
		if(imsiRead){
			SsoLogger.logInfo("new imsi: "+imsi);
			if (TextUtils.isEmpty(imsi)) {
				// A device without an IMSI is recorded as nosimcard, so a card that appears later
				// counts as a change.
				imsi = "nosimcard";
			}
			if (imsi.contains(",")) {
				this.requestBundle.putBoolean("isDoubleSim", true);
			}
			String oldImsi = PrefsStore.getString(this.context, "IMSI", null);
			// The first IMSI seen is stored without clearing anything; a different one later
			// clears the cache through saveImsi.
			if (TextUtils.isEmpty(oldImsi)) {
				PrefsStore.putString(this.context, "IMSI", imsi);
			} else {
				if (!imsi.equals(oldImsi)) {
					SsoLogger.logInfo("local simcard is changed, imei [" + oldImsi + "] to [ " + imsi + " ].");
					saveImsi(imsi);
				}
			}
		}
		final String appid = this.requestBundle.getString("appid");
		final String[] appInfo = AppInfoStore.getAppInfo(this.context, appid);
		if (appInfo == null) {
			SsoLogger.logInfo("appinfo is null.");
			callbackResult(102299, null, 0);
		} else {
			String selectUser = this.requestBundle
					.getString("username");
			final String isSipApp = this.requestBundle
					.getString("issipapp");
			// appInfo[1] equal to 2 with issipapp other than 1 takes the SIP path below; every
			// other case goes to loginWithCachedUser.
			if ("2".equals(appInfo[1])) {
				if ("1".equals(isSipApp)) {
					loginWithCachedUser(appInfo, selectUser);
				} else {
					if (TextUtils.isEmpty(isSipApp)) {
						// An empty issipapp defaults to 2 for the later steps.
						this.requestBundle.putString("issipapp", "2");
					}
					long oldSQN = 0;
					JSONObject last = null;
					String token = "";
					String passid = "";
					int simId = 0;
					// Only a user with a stored record and a positive SQN gets a token attempt,
					// using the stored SQN plus one. Example: stored SQN 5 asks for a token with
					// 6. This path does not save the new SQN but passes it to
					// SelfTerminalLoginListener.
					if(!TextUtils.isEmpty(selectUser)){
						last = AccountStore.getUser(this.context, selectUser);
						oldSQN = AccountStore.getSqn(this.context, selectUser);
						if (last != null && oldSQN > 0) {
							oldSQN++;
							String lastLoginType = last.optString("logintype");
							token = updateKsIfNeeded(this.context, selectUser, appInfo[0],
									oldSQN, "2", lastLoginType);
							passid = last.optString("passid");
						} else {
							JSONObject object = AccountStore.getLastUser(this.context);
							if (object != null) {
								String lastUsername = object
										.optString("username");
								// A selected user with no usable key who is not the last user ends
								// the request: 102201 when the app allows manual login, otherwise
								// 102210.
								if (!selectUser.equals(lastUsername)) {
									String appLoginTypes = this.requestBundle
											.getString("logintype");
									if (appLoginTypes.indexOf("mannal") != -1) {
										autoLoginFailed(null);
									} else {
										callbackResult(102210,
												null, 0);
									}
									return;
								}
							}
						}
					}else{
						last = AccountStore.getLastUser(this.context);
						if(null != last){
							selectUser = last.optString("username");
							passid = last.optString("passid");
							oldSQN = AccountStore.getSqn(this.context, selectUser);
							if(oldSQN > 0){
								oldSQN++;
								simId = last.optInt("simId");
								// Any simId other than 1 or 2 becomes 0 here.
								if((simId != 1) && (simId != 2)){
									simId = 0;
								}
								String lastLoginType = last.optString("logintype");
								token = updateKsIfNeeded(this.context, selectUser, appInfo[0],
										oldSQN, "2", lastLoginType);
							}
						}
					}

					// updateKsResult means a key update request is already running and its
					// LoginListener will reply, so nothing else is started. A non-empty token goes
					// to a self-terminal login; an empty or null one falls back to channel
					// selection.
					if (!"updateKsResult".equals(token)) {
						if (!TextUtils.isEmpty(token)) {
							SelfTerminalLoginReq loginReq = new SelfTerminalLoginReq(
									this.context, selectUser, appid);
							loginReq.execute(new SelfTerminalLoginListener(this,
									selectUser, oldSQN, passid, token, simId));
						} else {
							String loginChannel = selectLoginChannel();
							handleLoginChannel(appInfo[0], appInfo[1],
									selectUser, loginChannel);
						}
					}

				}
			} else {
				loginWithCachedUser(appInfo, selectUser);
			}
		}
	}

	/**
	 * Non-SIP token path. It tries a token for the selected user, or else for the last user, then
	 * for the last manual user, and finally falls back to channel login under the last name looked
	 * up. On success the incremented SQN is saved before the success reply is sent.
	 */
	private void loginWithCachedUser(final String[] appInfo,
			final String selectUser) {
		String name = selectUser;
		if (!TextUtils.isEmpty(selectUser)) {
			JSONObject last = AccountStore.getUser(this.context, selectUser);
			long oldSQN = AccountStore.getSqn(this.context, selectUser);
			if (last != null && oldSQN > 0) {
				oldSQN++;
				String lastLoginType = last
						.optString("logintype");
				String token = updateKsIfNeeded(this.context, selectUser,
						appInfo[0], oldSQN, "1", lastLoginType);
				if ("updateKsResult".equals(token)) {
					return;
				}
				if (!TextUtils.isEmpty(token)) {

					AccountStore.saveSqn(this.context, selectUser, oldSQN);
					AccountStore.setLastUser(this.context, selectUser);
					int simId = last.optInt("simId");
					// A stored simId other than 0, 1 or 2 is reported as -1.
					if (simId != 1 && simId != 2
							&& simId != 0) {
						simId = -1;
					}
					sendSuccessResult(selectUser, null,
							last.optString("passid"), token, simId);
					return;
				}
			} else {
				JSONObject object = AccountStore.getLastUser(this.context);
				if (object != null) {
					String lastUsername = object.optString("username");
					// A selected user with no usable key who differs from the last user ends the
					// request, with the same replies as the SIP path.
					if (!selectUser.equals(lastUsername)) {
						String appLoginTypes = this.requestBundle
								.getString("logintype");
						if (appLoginTypes.indexOf("mannal") != -1) {
							autoLoginFailed(null);
						} else {
							callbackResult(102210,
									null, 0);
						}
						return;
					}
				}
			}
		} else {
			JSONObject last = AccountStore.getLastUser(this.context);
			String appLoginTypes = this.requestBundle
					.getString("logintype");
			if (last != null) {
				name = last.optString("username");
				String passid = last.optString("passid");
				String lastLoginType = last
						.optString("logintype");
				long oldSQN = AccountStore.getSqn(this.context, name);
				// The last user is tried unless the app's logintype is exactly gba and that user
				// last logged in by another type. Example: logintype gba with last type wap skips
				// ahead to the manual check.
				if (!"gba".equals(appLoginTypes) || "gba".equals(lastLoginType)) {
					if (oldSQN > 0) {
						oldSQN++;
						String token = updateKsIfNeeded(this.context, name,
								appInfo[0], oldSQN, "1", lastLoginType);
						if ("updateKsResult".equals(token)) {
							return;
						}
						if (!TextUtils.isEmpty(token)) {

							AccountStore.saveSqn(this.context, name, oldSQN);
							AccountStore.setLastUser(this.context, name);
							int simId = last.optInt("simId");
							if (simId != 1
									&& simId != 2) {
								simId = 0;
							}
							sendSuccessResult(name, null, passid, token, simId);
							return;
						}
					}
				}

			}

			// The last manual user is tried only when mannal is among the app's types, and this
			// success path does not set the last user.
			if (appLoginTypes.indexOf("mannal") != -1) {
				last = AccountStore.getLastManualUser(this.context);
				if (last != null) {
					name = last.optString("username");
					String passid = last.optString("passid");
					long oldSQN = AccountStore.getSqn(this.context, name);
					if (oldSQN > 0) {
						oldSQN++;
						String lastLoginType = last
								.optString("logintype");
						String token = updateKsIfNeeded(this.context, name,
								appInfo[0], oldSQN, "1", lastLoginType);
						if ("updateKsResult".equals(token)) {
							return;
						}
						if (!TextUtils.isEmpty(token)) {
							AccountStore.saveSqn(this.context, name, oldSQN);
							int simId = last.optInt("simId");
							if (simId != 1
									&& simId != 2
									&& simId != 0) {
								simId = -1;
							}
							sendSuccessResult(name, null, passid, token, simId);
							return;
						}
					}
				}
			}
		}
		// Reached when no token was found, with name holding the selected user or the last name
		// looked up.
		String loginChannel = selectLoginChannel();
		handleLoginChannel(appInfo[0], appInfo[1], name, loginChannel);
	}

	/**
	 * Command 5 is a password login. appInfo[1] goes to the request, while appInfo[0] and the
	 * request's issipapp go to LoginListener with channel mannal. Missing app info is answered
	 * 102299.
	 */
	private void procGetTokenByPassword() {
		SsoLogger.logInfo("procGetTokenByPassword start");
		String appid = this.requestBundle.getString("appid");
		String username = this.requestBundle.getString("username");
		String password = this.requestBundle.getString("password");
		String issipapp = this.requestBundle.getString("issipapp");
		String[] appInfo = AppInfoStore.getAppInfo(this.context, appid);
		if (appInfo == null) {
			SsoLogger.logInfo("appinfo is null.");
			callbackResult(102299, null, 0);
		} else {
			PasswordLoginRequest loginReq = new PasswordLoginRequest(
					this.context, username, password, appInfo[1], this.requestBundle.getString("appid"));
			loginReq.execute(new LoginListener(this, appInfo[0], issipapp, username,
					"mannal"));
		}
	}

	/**
	 * Command 6 follows the same steps as command 5 but uses SmsCodeLoginRequest.
	 */
	private void procGetTokenBySmsCode() {
		SsoLogger.logInfo("procGetTokenBySmsCode start");
		String appid = this.requestBundle.getString("appid");
		String username = this.requestBundle.getString("username");
		String password = this.requestBundle.getString("password");
		String issipapp = this.requestBundle.getString("issipapp");
		String[] appInfo = AppInfoStore.getAppInfo(this.context, appid);
		if (appInfo == null) {
			SsoLogger.logInfo("appinfo is null.");
			callbackResult(102299, null, 0);
		} else {
			SmsCodeLoginRequest loginReq = new SmsCodeLoginRequest(
					this.context, username, password, appInfo[1], this.requestBundle.getString("appid"));
			loginReq.execute(new LoginListener(this, appInfo[0], issipapp, username,
					"mannal"));
		}
	}

	/**
	 * Command 4 gets a token for a chosen user. It needs cached app info, a stored SQN other than
	 * 0 and a user record, otherwise 102299. Apps whose appInfo[1] is 2 get 102207.
	 */
	private void procGetTokenBySelected() {

		SsoLogger.logInfo("procGetTokenBySelected start");
		String appId = this.requestBundle.getString("appid");
		String username = this.requestBundle
				.getString("username");
		String[] appInfo = AppInfoStore.getAppInfo(this.context, appId);
		JSONObject last = AccountStore.getUser(this.context, username);
		long oldSQN = AccountStore.getSqn(this.context, username);
		if (appInfo == null || oldSQN == 0 || last == null) {
			SsoLogger.logInfo("appinfo is null or sqn is 0 or username is no exist.");
			callbackResult(102299, null, 0);
		} else {
			if ("2".equals(appInfo[1])) {
				SsoLogger.logInfo("sip app not support selected login type.");
				callbackResult(102207, null, 0);
			} else {
				oldSQN++;
				String lastLoginType = last
						.optString("logintype");
				String token = updateKsIfNeeded(this.context, username,
						appInfo[0], oldSQN, "1", lastLoginType);
				if (!"updateKsResult".equals(token)) {
					// Only null counts as no token here and is answered 102206; when an update is
					// in progress, its listener replies instead.
					if (token != null) {
						AccountStore.saveSqn(this.context, username, oldSQN);
						AccountStore.setLastUser(this.context, username);
						int simId = last.optInt("simId");
						if (simId != 1 && simId != 2
								&& simId != 0) {
							simId = -1;
						}
						sendSuccessResult(username, null,
								last.optString("passid"), token, simId);
					} else {
						callbackResult(102206,
								null, 0);
					}
				}

			}
		}
	}

	/**
	 * Returns one of three results. It gives the KeyHandlerNative token when the key was updated
	 * today. It gives the marker updateKsResult when an UpdateKsRequest has been started and its
	 * LoginListener will reply. It gives null when no btid can be found, after removing the key.
	 * Callers must test for the marker before treating the value as a token.
	 */
	private String updateKsIfNeeded(Context context, String username,
			String sourceId, long sqn, String isSipApp, String lastLoginType) {
		String token = null;
		long lastKsUpTime = AccountStore
				.getKsUpdateTime(context, AccountStore.getUserKeyId(context, username));

		SsoLogger.logDebug("last update ks time: " + lastKsUpTime);
		SsoLogger.logDebug("getToken for username: " + username);
		if (DateUtils.isToday("" + lastKsUpTime)) {
			SsoLogger.logDebug("last new version check time is today, skip this...");
			token = KeyHandlerNative.getToken(context, username,
					sourceId, sqn);
		} else {
			String appId = this.requestBundle.getString("appid");
			String keyId = null;
			// Users whose last login type is manual are looked up with a null key id.
			if (!AccountStore.isManualLoginType(lastLoginType)) {
				keyId = AccountStore.getUserKeyId(this.context, username);
			}
			String btid = AccountStore.getBtid(this.context, username, keyId);
			SsoLogger.logDebug("old btid for updating ks: " + btid);
			// A btid missing from the store is read from the native handler before giving up.
			if (TextUtils.isEmpty(btid)) {
				btid = KeyHandlerNative.getBtid(context, username);
				SsoLogger.logDebug("native btid for updating ks: " + btid);
				if(TextUtils.isEmpty(btid)){
					AccountStore.removeKey(context, keyId);
					return null;
				}
			}
			UpdateKsRequest upKsReq = new UpdateKsRequest(
					this.context, isSipApp, appId, btid, username);
			upKsReq.execute(new LoginListener(this, sourceId, isSipApp,
					username, lastLoginType));

			token = "updateKsResult";
		}
		return token;
	}

	/**
	 * Single exit for replies. Each call starts a VersionCheckTask thread, delivers the bundle to
	 * the IPC callback or else the simple callback, and clears busy so the loop moves on. It is
	 * synchronized, so concurrent calls deliver one at a time.
	 */
	private synchronized void notifyCallback(Bundle bundle) {
		SsoLogger.logInfo("starting callback with bundle");
		new Thread(new VersionCheckTask(this)).start();
		if (this.callback != null) {
			SsoLogger.logInfo("callback with normal callback");
			this.callback.callback(bundle);
		} else if (this.simpleCallback != null) {
			SsoLogger.logInfo("callback with simple callback");
			try {
				this.simpleCallback.callback(bundle);
				// A simple-callback client is served once: after a delivered reply, the thread
				// stops.
				cancelThread();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		SsoLogger.logInfo("starting processing next request");
		this.busy = false;
	}

	// Checks for a new version at most once a day.
	void checkNewVersion() {
		String lastCheckTime = PrefsStore.getString(this.context, "lastCheckTime", "");
		SsoLogger.logDebug("last check time: " + lastCheckTime);
		if (DateUtils.isToday(lastCheckTime)) {
			SsoLogger.logDebug("last new version check time is today, skip this...");
		} else {
			String appid = this.requestBundle.getString("appid");
			new VersionCheckRequest(this.context, appid).execute(new VersionCheckListener(this));
		}
	}

	@Override
	public void start(Context context) {
		this.context = context;
		KeyHandlerNative.init(this.context);
		start();
	}

}
