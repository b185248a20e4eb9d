/*
 * Implements the IAuthHelper calls by checking arguments, packing them into a Bundle and handing
 * them through a shared 10-thread executor to RequestTask, which adds them to a static request
 * queue that is drained one request at a time. Input that fails a method's checks is reported at
 * once to the caller's listener, if one was given, and is never queued. processNextRequest takes
 * the head of the queue, keeps its listener and sends its bundle, tagged with requestNumber, to a
 * newly started BusinessThread together with ResultCallback. The matching result comes back
 * through handleIpcResult, or a timeout through OverdueTask; both end in finishCurrentRequest,
 * which calls the listener once and starts the next request. init must be called before any
 * request that reads the context.
 */
package com.cmcc.sso.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.request.TokenRequest;
import com.cmcc.sso.config.SsoEnvironment;
import com.cmcc.sso.util.SsoLogger;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.SsoServiceDao;
import com.cmcc.sso.service.core.BusinessThread;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 免密登录core实现类
 */
public class AuthnHelperCore implements IAuthHelper
{
    /**上下文*/
    private Context context;
    /**续存的回调*/
    private  TokenListener tokenListener;
    /**业务接口*/
    private SsoServiceDao serviceDao = null;
    /**appId*/
    private String appId;
    /**回调*/
    private IPCCallback ipcCallback = new ResultCallback(this);
    /**是否使用默认界面*/
    private boolean defaultUi = true;
    /**reserved*/
    private boolean reserved = false;
    /**是否在后台正在处理消息队列内容*/
    private boolean processing = false;
    /**将每次请求用UTC时间+随机数来构造一个唯一ID, 防止多次回调的时候后一条数据覆盖前一条数据*/
    long requestNumber = 0;
    /**taimer task 对象*/
    private Timer overdueTimer = null;
    /**本次请求是否执行过appCheck */
    private boolean appChecked = false;
    /**passId 本地保存*/
    private String passId;
    /**execute 线程池*/
    private static final ExecutorService executor = Executors.newFixedThreadPool(10);
    /**request queue*/
    static final List<TokenRequest> requestQueue = new LinkedList<>();
    /**Object lock, 用于线程同步*/
    private final Object stateLock = new Object();
    
    /**
     * 返回错误码
     * @param errorCode 错误码
     */
    void notifyErrorCode(int errorCode)
    {
        // Builds the error JSON for the code and completes the request in progress with it, so the
        // current listener gets the error and the queue moves on; OverdueTask calls this with
        // 102302 and sendToService with 102204.
        finishCurrentRequest(ResultJsonFactory.buildErrorResult(errorCode));
    }
    
    /**
     * 错误回调逻辑
     * @param resultCode
     * @param listener
     */
    private void reportError(int resultCode, TokenListener listener)
    {
        // Used for argument errors found before a request is queued: it calls the given listener
        // straight away and touches neither the queue, the timer nor the processing flag.
        JSONObject jsonObject = ResultJsonFactory.buildErrorResult(resultCode);
        if(null != listener) {
            SsoLogger.logDebug(jsonObject.toString());
            try {
                // A listener that throws is only logged, so the exception does not reach the
                // caller of the public method.
                listener.onGetTokenComplete(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 发送消息给service，并启动 过期任务timer
     * @param newBundle
     */
    private synchronized void sendToService(Bundle newBundle)
    {
        // A new BusinessThread is created and started for every request sent, using the context
        // set by init.
        serviceDao = new BusinessThread();
        serviceDao.start(context);
        
        // startOverdueTimer returns false only while a timer from an earlier request is still set;
        // then the packet is not sent and the request is ended with 102204.
        if (startOverdueTimer(newBundle))
        {
            // The number is the current time in milliseconds plus 0 to 999 from a time-seeded
            // Random, e.g. now = 5000 and num = 421 give 5421; ResultCallback drops any result
            // whose number differs, so only the latest sent request can complete.
            long now = System.currentTimeMillis();
            long num = new Random(now).nextInt(1000);
            requestNumber = now + num;
            // The key is spelled reqestNumber here and in ResultCallback; both must match for
            // results to be accepted.
            newBundle.putLong("reqestNumber", requestNumber);
            serviceDao.addPacket(newBundle, ipcCallback);
        }
        else
        {
            notifyErrorCode(102204);
        }
    }
    /**
     * 外部调用方的请求，放到线程池中等待回调
     * @param bundle
     * @param listener
     */
    private synchronized void submitRequest(Bundle bundle, TokenListener listener) {
        // Only hands the work to the shared pool; RequestTask then queues the request and starts
        // processing if nothing is in progress, so the public methods return before anything is
        // sent.
        executor.execute(new RequestTask(this, bundle, listener));
    }
    /**
     * bundle 公共参数填充
     * @param bundle
     * @param appId
     * @param appkey
     * @param commandid
     */
    private void fillCommonParams(Bundle bundle, String appId, String appkey, int commandid){
        bundle.putInt("commandid", commandid);
        
        // Remembers the appId so that changeAccount and cleanSSO, which do not call this method,
        // send the one from the last request built here.
        this.appId = appId;
        // The caller's command is kept under nextcommandid while commandid is set to 2 for every
        // request built here; startOverdueTimer looks at both keys.
        bundle.putInt("commandid", 2);
        bundle.putInt("nextcommandid", commandid);
        bundle.putString("appkey", appkey);
        
        // Reads the context set by init, so init must come first.
        String pkgName = context.getPackageName();
        bundle.putString("packagename", pkgName);
        bundle.putBoolean("istest", false);
        SsoLogger.logInfo("procCheckApp, the app packagename is " + pkgName);
        bundle.putString("appid", this.appId);
    }
    
    /**
     * 获取 token 领域 内部逻辑
     * @param appId
     * @param appKey
     * @param authnType
     * @param loginAcct
     * @param credential
     * @param format
     * @param listener
     */
    private void doGetTokenByCondition(
            String appId, 
            String appKey, 
            int authnType, 
            String loginAcct, 
            String credential, 
            String format, 
            TokenListener listener) {
        SsoLogger.logInfo("startGetTokenByCondition start.");
        // With no listener there is nowhere to report to, so the call is dropped after logging.
        if(listener == null){
            SsoLogger.logErrorMessage("startGetTokenByCondition, listener is null.");
            return;
        }
        
        // The empty checks come before the trim checks because trim would throw on null;
        // credential and format are not checked.
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(loginAcct)){
            SsoLogger.logErrorMessage("startGetTokenByCondition, input param is null.");
            reportError(102203, listener);
            return;
        }
        
        // An all-whitespace appId, appKey or account, or an account containing a comma, gives
        // 102203; the values are still sent untrimmed.
        if(TextUtils.isEmpty(appId.trim()) || TextUtils.isEmpty(appKey.trim()) || TextUtils.isEmpty(loginAcct.trim()) || loginAcct.contains(",")){
            SsoLogger.logErrorMessage("startGetTokenByCondition, input param contains only white space char.");
            reportError(102203, listener);
            return;
        }

        int commandId = 0;
        // Maps authnType to the command: 1 to 4, 2 to 5, 3 to 6; any other value, including 0,
        // reports 102203 and nothing is queued.
        switch (authnType)
        {
        case 1:
            commandId = 4;
            break;
        case 2:
            commandId = 5;
            break;
        case 3:
            commandId = 6;
            break;
        default:
            SsoLogger.logInfo("startGetTokenByCondition, authnType is [" + authnType +"].");
            reportError(102203, listener);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putString("username", loginAcct);
        bundle.putString("showuname", loginAcct);
        bundle.putString("issipapp", format);
        bundle.putString("password", credential);
        
        // Called after the switch so the mapped command ends up in nextcommandid.
        fillCommonParams(bundle, appId, appKey, commandId);
        submitRequest(bundle, listener);
    }
    /**
     * 获取 token 领域 内部逻辑
     * @param appId app id
     * @param appKey app key
     * @param loginAcct 登录账号
     * @param loginType 登录类型
     * @param format issipapp 参数
     * @param tokenListener 回调listenner
     */
    private void doGetToken(
            String appId, 
            String appKey, 
            String loginAcct, 
            String loginType, 
            String format, 
            TokenListener tokenListener)
    {
        SsoLogger.logInfo("startGetToken start.");
        
        if(tokenListener == null){
            SsoLogger.logErrorMessage("startGetToken, listener is null.");
            return;
        }
        
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            SsoLogger.logErrorMessage("startGetToken, appid or appkey is null.");
            reportError(102203, tokenListener);
            return;
        }
        // Here the trimmed appId and appKey are what is sent, as the fillCommonParams call below
        // shows.
        if(TextUtils.isEmpty(appId.trim()) || TextUtils.isEmpty(appKey.trim())){
            SsoLogger.logErrorMessage("startGetToken, appid or appkey contains only space.");
            reportError(102203, tokenListener);
            return;
        }
        
        // Any loginType containing default, e.g. wap,default, is replaced by the full list; that
        // list contains datasms, which gives the request the 60000 ms timeout when the default UI
        // is off.
        if(TextUtils.isEmpty(loginType) || loginType.indexOf("default") != -1){
            loginType = "gba,wap,datasms,mannal";
        }
        
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putString("logintype", loginType);
        bundle.putBoolean("istest", false);
        bundle.putString("issipapp", format);
        bundle.putString("username", loginAcct);
        bundle.putString("showuname", loginAcct);
        // Command 3 goes to nextcommandid; handleIpcResult builds a token result for it and saves
        // the passid.
        fillCommonParams(bundle, appId.trim(), appKey.trim(), 3);
        submitRequest(bundle, tokenListener);
    }
    
    /**
     * 返回结果给外部调用方
     * @param jsonobj
     */
    private void finishCurrentRequest(JSONObject jsonobj) {

        // Stops the pending timeout of the request being finished; on the timeout path OverdueTask
        // has already cleared it, and clearing again only sets the field to null.
        clearOverdueTimer();
        
        if(tokenListener != null){
            SsoLogger.logDebug(jsonobj.toString());
            try {
                tokenListener.onGetTokenComplete(jsonobj);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the listener means the result reaches it once: a later completion finds
            // null and only moves the queue on.
            tokenListener = null;
        }
        // The flag must be released before processNextRequest, whose tryStartProcessing would
        // otherwise see a request in progress and return.
        setProcessing(false);
        SsoLogger.logDebug("request process finished, starting process next request...");
        processNextRequest();
    }
    /**
     * 并发锁，控制processing的赋值
     * @param flag
     */
    private void setProcessing(boolean flag) {
        synchronized (stateLock) {
            processing = flag;
        }
    }
    /**
     * 线程锁，返回指定的processing值
     * @return
     */
    final boolean isProcessing() {
        synchronized (stateLock) {
            return processing;
        }
    }
    /**
     * 线程锁内修改processing值
     * @return
     */
    private boolean tryStartProcessing() {
        // Test and set happen under stateLock in one step, so of two threads calling this while
        // idle only one gets true and goes on to take a request.
        boolean success = true;
        synchronized (stateLock) {
            if (processing)
                success = false;
            else
                processing = true;
        }
        return success;
    }
    /**
     * 启动过期任务timer
     * @param bundle
     * @return
     */
    private synchronized boolean startOverdueTimer(Bundle bundle)
    {
        // A timer still set means an earlier request is still being timed, so this one is refused
        // and sendToService reports 102204.
        if(overdueTimer != null){
            return false;
        }
            
        long timerVal = 50000L;
        // With the default UI no timer is started and overdueTimer stays null, so such requests
        // have no timeout and never fail the check above.
        if(defaultUi){
            SsoLogger.logDebug("default ui disable overdue timer!");
            return true;
        }
        int commandId = bundle.getInt("commandid");
        int nextCommandId = bundle.getInt("nextcommandid");
        // E.g. commandid 2 with nextcommandid 3 and logintype gba,wap,datasms,mannal gives 60000
        // ms, while nextcommandid 4 keeps 50000 ms; only doGetToken sets 3, and always together
        // with a logintype.
        if ((commandId == 3 || nextCommandId == 3) && bundle.getString("logintype").indexOf("datasms") >= 0)
            timerVal = 60000L;

        overdueTimer = new Timer();
        // OverdueTask runs once, on the Timer's own thread, after the delay.
        overdueTimer.schedule(new OverdueTask(this), timerVal);
        SsoLogger.logDebug("overdue timer prepared: " + timerVal + " ms!");
        return true;
    }
    /**
     * 处理队列中的内容, 队列中只处理一个，队列为空的话处理后台停止
     */
    final synchronized void processNextRequest() {
        // The thread holding the flag takes the next request itself when its current one finishes,
        // through finishCurrentRequest.
        if (!tryStartProcessing()) {
            SsoLogger.logInfo("processing is running, pause to process next request...");
            return;
        }

        // stop processing backend service
        synchronized (requestQueue) {
            if (requestQueue.size() <= 0) {
                // An empty queue releases the flag, so the next RequestTask can start processing
                // again. Both happen under the queue lock, so a request added meanwhile sees the
                // flag released.
                SsoLogger.logInfo("request size is empty, stoping process...");
                setProcessing(false);
                return;
            }
        }

        SsoLogger.logInfo("processing request, current size: " + requestQueue.size());
        TokenRequest request = null;
        synchronized (requestQueue)
        {
            // Removes the oldest entry, so requests are sent in the order RequestTask added them.
            request = requestQueue.remove(0);
        }
        if(request == null){
            SsoLogger.logWarn("request readed from list is null, stoping process...");
            setProcessing(false);
            return;
        }
        
        setProcessing(true);
        // The listener is kept here until finishCurrentRequest uses and clears it, directly or
        // through notifyErrorCode.
        tokenListener = request.getListener();
        SsoLogger.logInfo("processRequestFromList, SSO version[" + SsoEnvironment.userAgent + "].");
        // The request stays in progress until handleIpcResult or OverdueTask finishes it; both
        // paths end in finishCurrentRequest, which starts the next one.
        sendToService(request.getBundle());
    }

    /**
     * 通过接口returnvalue 给外部调用方
     * @param bundle
     */
    final synchronized void handleIpcResult(Bundle bundle) {
        // Only reached for bundles whose reqestNumber matched in ResultCallback.
        int resultCode = bundle.getInt("resultCode");
        int commandId = bundle.getInt("commandid");
        SsoLogger.logInfo("SDK CALLBACK: commandid = " + commandId);
        JSONObject resultJson = null;

        // 102000 is success: the JSON built depends on the command the service reports, and
        // appChecked is set, which changeAccount, cleanSSO and selectSimLogin require.
        if (102000 == resultCode) {
            appChecked = true;
            switch (commandId) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 16:
            case 39:
                resultJson = ResultJsonFactory.buildTokenResult(bundle);
                // Stores the passid from any token result for cleanSSO to send later.
                passId = bundle.getString("passid");
                break;
            // Commands 7 from getAccountList and 8 from changeAccount both return the account
            // list.
            case 8:
            case 7:
                resultJson = ResultJsonFactory.buildAccountListResult(bundle);
                break;
            // 17 comes from checkSmsCode; the validcode the service returns goes into the result.
            case 17:
                String validCode = bundle.getString("validcode");
                resultJson = ResultJsonFactory.buildValidCodeResult(resultCode, validCode);
                break;
            case 9:
                resultJson = ResultJsonFactory.buildResult(resultCode, null, -1L);
                break;
            case 35:
                resultJson = ResultJsonFactory.buildResult(resultCode, null, -1L);
                break;
            case 36:
                resultJson = ResultJsonFactory.buildSimInfoResult(bundle);
                break;
            default:
                resultJson = ResultJsonFactory.buildResult(resultCode, null, -1L);
                break;
            }
        } else {
            // 102300 also sets appChecked; its randomsso goes into the result, and selectSimLogin
            // later needs a nonzero randomsso.
            if (102300 == resultCode) {
                appChecked = true;
                long randomSso = bundle.getLong("randomsso");
                String resultString = bundle.getString("resultString");
                resultJson = ResultJsonFactory.buildResult(resultCode, resultString, randomSso);
            } else if (102201 == resultCode) {
                // A failed auto login hands on the phone's accounts (userlist) to pick from.
                resultJson = ResultJsonFactory.buildAccountListResult(bundle);
            } else {
                String resultString = bundle.getString("resultString");
                resultJson = ResultJsonFactory.buildResult(resultCode, resultString, -1L);
            }
            // A failed command 9 from cleanSSO is answered through notifyErrorCode, so the caller
            // gets the plain error result for the code and the JSON built above is only logged.
            if (commandId == 9) {
                SsoLogger.logInfo(resultJson.toString());
                notifyErrorCode(resultCode);
                return;
            }
        }

        SsoLogger.logInfo(resultJson.toString());
        finishCurrentRequest(resultJson);
    }

    /**
     * 清除过期任务
     */
    final synchronized void clearOverdueTimer() {
        SsoLogger.logDebug("clearOverdueTimer called!");
        // With no timer set, cancel throws on the null field and the empty catch absorbs it, so
        // the method can be called in either state.
        try {
            overdueTimer.cancel();
        } catch (Exception e) {
        }
        // A null field lets startOverdueTimer accept the next request.
        overdueTimer = null;
    }
    /**
     * change account
     * @param selectedAcct 指定的account
     * @param tokenListener 回调 listenner
     */
    @Override
    public void changeAccount(String selectedAcct, TokenListener tokenListener)
    {
        SsoLogger.logInfo("changAccount start.");
        if (null == tokenListener) {
            SsoLogger.logInfo("changAccount, listener is null.");
            return;
        } else if (!appChecked) {
            SsoLogger.logInfo("changAccount, checkappsign failed.");
            reportError(102202, tokenListener);
            return;
        } else if(TextUtils.isEmpty(selectedAcct) || selectedAcct.contains(",")){
            SsoLogger.logInfo("changAccount, appid or username is null.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putString("username", selectedAcct);
        bundle.putInt("commandid", 8);
        // appId comes from the last request built by fillCommonParams; before any such request it
        // is null.
        bundle.putString("appid", appId);
        submitRequest(bundle, tokenListener);
    }
    
    /**
     * Sends command 12 with the old and new credential; all five strings must be non-empty, but
     * whitespace-only values pass.
     */
    @Override
    public void changePassword(
            String appId, 
            String appKey, 
            String loginAcct, 
            String credential, 
            String newCredential, 
            TokenListener tokenListener)
    {
        SsoLogger.logInfo("changePassword start.");
        if(tokenListener == null){
            SsoLogger.logInfo("changePassword, listener is null.");
            return;
        }
        
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(loginAcct) || TextUtils.isEmpty(credential) || TextUtils.isEmpty(newCredential)) {
            SsoLogger.logInfo("changePassword, input param is null.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putString("username", loginAcct);
        bundle.putString("password", credential);
        bundle.putString("newpassword", newCredential);
        fillCommonParams(bundle, appId, appKey, 12);
        submitRequest(bundle, tokenListener);
    }

    /**
     * Queues command 35 with no checks, so a null listener is queued too and the result then
     * reaches no one.
     */
    @Override
    public void checkNewVersion(TokenListener tokenListener)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("commandid", 35);
        submitRequest(bundle, tokenListener);
    }
    
    /**
     * Only appId, appKey and smscode are required; loginAcct and busiType may be empty. Success
     * returns the validcode through command 17.
     */
    @Override
    public void checkSmsCode(
            String appId, 
            String appKey, 
            String loginAcct, 
            String smscode, 
            String busiType, 
            TokenListener tokenListener)
    {
        SsoLogger.logInfo("checkSmsCode start.");
        if(tokenListener == null){
            SsoLogger.logInfo("checkSmsCode, listener is null.");
            return;
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(smscode)) {
            SsoLogger.logInfo("checkSmsCode, input param is null.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putString("username", loginAcct);
        bundle.putString("busitype", busiType);
        bundle.putString("validcode", smscode);
        fillCommonParams(bundle, appId, appKey, 17);
        submitRequest(bundle, tokenListener);
    }

    /**
     * Sends command 9 with the stored appId and passId, and requires appChecked like
     * changeAccount.
     */
    @Override
    public void cleanSSO(TokenListener tokenListener)
    {
        SsoLogger.logInfo("cleanSSO start.");
        
        if(tokenListener == null){
            SsoLogger.logInfo("changAccount, listener is null.");
        }
        if (!appChecked) {
            SsoLogger.logInfo("cleanSSO, check app sign first please.");
            reportError(102202, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putInt("commandid", 9);
        bundle.putString("appid", appId);
        bundle.putString("passid", passId);
        submitRequest(bundle, tokenListener);
    }

    /**
     * simId must be 0, 1 or 2 and phoneNum one or more digits only.
     */
    @Override
    public void dial(String appId, String appKey, String phoneNum,  int simId, TokenListener tokenListener)
    {
        SsoLogger.logInfo("dial start.");
        if(tokenListener == null){
            SsoLogger.logInfo("dial, listener is null.");
            return;
        }
        
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(phoneNum)
                || simId < 0 || simId > 2) {
            SsoLogger.logInfo("dial, input param is null.");
            reportError(102203, tokenListener);
            return;
        }
        // E.g. 10086 passes, while +8610086 or 100 86 gives 102203.
        if(!phoneNum.matches("^\\d{1,}$")){
            SsoLogger.logInfo("sendMessage, input phoneNum is invalid.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putString("phoneNum", phoneNum);
        bundle.putInt("simId", simId);
        fillCommonParams(bundle, appId, appKey, 38);
        submitRequest(bundle, tokenListener);
    }
    
    /**
     * Only the logger is affected; RequestTask copies SsoLogger.isLevelChanged() into each request
     * it queues as logEnabled.
     */
    @Override
    public void disableLog()
    {
        SsoLogger.resetLevel();
        
    }
    
    /**
     * Passes format 1 as issipapp; getAppPassword takes the same path with 2.
     */
    @Override
    public void getAccessToken(
            String appId, 
            String appKey, 
            String loginAcct, 
            String loginType, 
            TokenListener tokenListener)
    {
        SsoLogger.logInfo("getAccessToken start.");
        doGetToken(appId, appKey, loginAcct, loginType, "1", tokenListener);
    }
    
    /**
     * Same checks and command mapping as getAppPasswordByCondition, differing only in format 1.
     */
    @Override
    public void getAccessTokenByCondition(
            String appId, 
            String appKey, 
            int authnType, 
            String loginAcct, 
            String credential, 
            TokenListener tokenListener)
    {
        SsoLogger.logInfo("getAccessTokenByCondition start.");
        doGetTokenByCondition(appId, appKey, authnType, loginAcct, credential, "1", tokenListener);
    }
    
    @Override
    public void getAccessTokenBySimId(String appId, String appKey, int simNo, TokenListener tokenListener)
    {
        // simNo may be 0, 1 or 2; command 39 is handled as a token result, so its passid is saved.
        SsoLogger.logInfo("getAccessTokenBySimId start.");
        if(null == tokenListener){
            SsoLogger.logInfo("getAccessTokenBySimId, listener is null.");
            return;
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || (0 != simNo && 1 != simNo && 2 != simNo)) {
            SsoLogger.logInfo("getAccessTokenBySimId, input param is null.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putInt("simId", simNo);
        bundle.putString("issipapp", "1");
        fillCommonParams(bundle, appId, appKey, 39);
        submitRequest(bundle, tokenListener);
    }
    
    @Override
    public void getAccountList(String appId, String appKey, TokenListener tokenListener)
    {
        // Command 7; success returns the account list from the service's bundle.
        SsoLogger.logInfo("getAccountList start.");
        if(null == tokenListener){
            SsoLogger.logInfo("getAccountList, listener is null.");
            return;
        }
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)){
            SsoLogger.logInfo("getAccountList, appid or appkey is null.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        fillCommonParams(bundle, appId, appKey, 7);
        submitRequest(bundle, tokenListener);
    }
    
    @Override
    public void getAppPassword(
            String appId, 
            String appKey, 
            String loginAcct, 
            String loginType, 
            TokenListener tokenListener)
    {
        SsoLogger.logInfo("getAppPassword start.");
        doGetToken(appId, appKey, loginAcct, loginType, "2", tokenListener);
    }
    
    @Override
    public void getAppPasswordByCondition(
            String appId, 
            String appKey, 
            int authnType, 
            String loginAcct, 
            String credential, 
            TokenListener tokenListener)
    {
        SsoLogger.logInfo("getAppPasswordByCondition start.");
        doGetTokenByCondition(appId, appKey, authnType, loginAcct, credential, "2", tokenListener);
        
    }
    
    /**
     * Same as getAccessTokenBySimId except that issipapp is 2.
     */
    @Override
    public void getAppPasswordBySimId(String appId, String appKey, int simId, TokenListener tokenListener)
    {
        SsoLogger.logInfo("getAppPasswordBySimId start.");
        if(null == tokenListener){
            SsoLogger.logInfo("getAppPasswordBySimId, listener is null.");
            return;
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || (0 != simId && 1 != simId && 2 != simId)) {
            SsoLogger.logInfo("getAppPasswordBySimId, input param is null.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putInt("simId", simId);
        bundle.putString("issipapp", "2");
        fillCommonParams(bundle, appId, appKey, 39);
        submitRequest(bundle, tokenListener);
    }
    
    @Override
    public void getSimInfo(String appId, String appKey, TokenListener tokenListener)
    {
        // Command 36; success is turned into SIM info by buildSimInfoResult.
        SsoLogger.logInfo("getSimInfo start.");
        if(null == tokenListener){
            SsoLogger.logInfo("getSimInfo, listener is null.");
            return;
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            SsoLogger.logInfo("getSimInfo, input param is null.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        fillCommonParams(bundle, appId, appKey, 36);
        submitRequest(bundle, tokenListener);
    }
    
    @Override
    public void getSmsCode(String appId, String appKey, String loginAcct, String busiType, TokenListener tokenListener)
    {
        // Command 13; busiType is passed as given, even when empty.
        SsoLogger.logInfo("getSmsCode start.");
        
        if(null == tokenListener){
            SsoLogger.logInfo("getSmsCode, listener is null.");
        }
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(loginAcct) || loginAcct.contains(",")){
            SsoLogger.logInfo("getSmsCode, input param is null.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putString("username", loginAcct);
        bundle.putString("busitype", busiType);
        fillCommonParams(bundle, appId, appKey, 13);
        submitRequest(bundle, tokenListener);
    }
    
    /**
     * Must run before any request that goes through fillCommonParams or reaches sendToService,
     * since both use the context.
     */
    @Override
    public void init(Context context)
    {
        this.context = context;
    }
    
    @Override
    public void registerForRandom(
            String appId, 
            String appKey, 
            String loginAcct, 
            String newCredential, 
            String smsCode, 
            TokenListener tokenListener)
    {
        // Same fields and checks as registerUser, but command 18.
        SsoLogger.logInfo("registerUser start.");
        
        if(null == tokenListener){
            SsoLogger.logInfo("registerUser, listener is null.");
            return;
        }
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(loginAcct) 
                    || TextUtils.isEmpty(newCredential) || TextUtils.isEmpty(smsCode)){
            SsoLogger.logInfo("registerUser, input param is null.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putString("username", loginAcct);
        bundle.putString("password", newCredential);
        bundle.putString("validcode", smsCode);
        fillCommonParams(bundle, appId, appKey, 18);
        submitRequest(bundle, tokenListener);
    }
    
    @Override
    public void registerUser(
            String appId, 
            String appKey, 
            String loginAcct, 
            String newCredential, 
            String smsCode, 
            TokenListener tokenListener)
    {
        // Command 10 with account, new credential and SMS code; all five strings are required.
        SsoLogger.logInfo("registerUser start.");
        
        if(null == tokenListener){
            SsoLogger.logInfo("registerUser, listener is null.");
            return;
        }
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(loginAcct) 
                || TextUtils.isEmpty(newCredential) || TextUtils.isEmpty(smsCode)){
            SsoLogger.logInfo("registerUser, input param is null.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putString("username", loginAcct);
        bundle.putString("password", newCredential);
        bundle.putString("validcode", smsCode);
        fillCommonParams(bundle, appId, appKey, 10);
        submitRequest(bundle, tokenListener);
    }
    
    @Override
    public void resetPassword(
            String appId, 
            String appKey, 
            String loginAcct, 
            String newCredential, 
            String smsCode, 
            TokenListener tokenListener)
    {
        // Command 11; same inputs and checks as registerUser.
        SsoLogger.logInfo("resetPassword start.");
        
        if(null == tokenListener){
            SsoLogger.logInfo("resetPassword, listener is null.");
            return;
        }
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(loginAcct) 
                    || TextUtils.isEmpty(newCredential) || TextUtils.isEmpty(smsCode)){
            SsoLogger.logInfo("resetPassword, input param is null.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putString("username", loginAcct);
        bundle.putString("password", newCredential);
        bundle.putString("validcode", smsCode);
        fillCommonParams(bundle, appId, appKey, 11);
        submitRequest(bundle, tokenListener);
    }
    
    @Override
    public void resetPwdForRandom(
            String appId, 
            String appKey, 
            String loginAcct, 
            String newCredential, 
            String smsCode, 
            TokenListener tokenListener)
    {
        // Command 19; same inputs and checks as resetPassword.
        SsoLogger.logInfo("resetPwdForRandom start.");
        
        if(null == tokenListener){
            SsoLogger.logInfo("resetPwdForRandom, listener is null.");
            return;
        }
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(loginAcct) 
                || TextUtils.isEmpty(newCredential) || TextUtils.isEmpty(smsCode)){
            SsoLogger.logInfo("resetPwdForRandom, input param is null.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putString("username", loginAcct);
        bundle.putString("password", newCredential);
        bundle.putString("validcode", smsCode);
        fillCommonParams(bundle, appId, appKey, 19);
        submitRequest(bundle, tokenListener);
    }
    
    @Override
    public void selectSimLogin(int simno, long randomSso, TokenListener tokenListener)
    {
        SsoLogger.logInfo("selectSimLogin start.");
        
        if(null == tokenListener){
            SsoLogger.logInfo("selectSimLogin, listener is null.");
            return;
        }
        // Only SIM 1 or 2 is accepted here, unlike the 0 to 2 range of the SimId calls, and
        // randomSso must be nonzero, such as the value returned with a 102300 result; this check
        // runs before the appChecked one, so bad arguments give 102203 first.
        if((simno != 1 && simno != 2) || randomSso == 0){
            SsoLogger.logInfo("selectSimLogin, simno is "+ simno +".");
            reportError(102203, tokenListener);
            return;
        }
        if (!appChecked) {
            SsoLogger.logInfo("selectSimLogin, check app sign first please.");
            reportError(102202, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putInt("commandid", 16);
        bundle.putInt("simno", simno);
        bundle.putLong("randomsso", randomSso);
        submitRequest(bundle, tokenListener);
    }
    
    @Override
    public void sendMessage(
            String appId, 
            String appKey, 
            String phoneNum, 
            String content, 
            int simId, 
            TokenListener tokenListener)
    {
        // Command 37 with the same phoneNum and simId rules as dial; content must also be
        // non-empty.
        SsoLogger.logInfo("sendMessage start.");
        if(tokenListener == null){
            SsoLogger.logInfo("sendMessage, listener is null.");
            return;
        }
        
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)
                || TextUtils.isEmpty(phoneNum)
                || TextUtils.isEmpty(content) || simId < 0 || simId > 2) {
            SsoLogger.logInfo("sendMessage, input param is null.");
            reportError(102203, tokenListener);
            return;
        }
        if(!phoneNum.matches("^\\d{1,}$")){
            SsoLogger.logInfo("sendMessage, input phoneNum is invalid.");
            reportError(102203, tokenListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putString("phoneNum", phoneNum);
        bundle.putString("content", content);
        bundle.putInt("simId", simId);
        fillCommonParams(bundle, appId, appKey, 37);
        submitRequest(bundle, tokenListener);
        
    }
    
    @Override
    public void setConnectUrl(String url, String port)
    {
        // Command 33 is queued with no listener, so its result only moves the queue on.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isdefault", defaultUi);
        bundle.putString("connectUrl", url);
        bundle.putString("connectSmsPort", port);
        bundle.putInt("commandid", 33);
        submitRequest(bundle, null);
        
    }
    
    @Override
    public void setDefaultUI(boolean isDefault)
    {
        // Read when each bundle is built (isdefault) and again when it is sent
        // (startOverdueTimer), so it also decides whether a request can time out.
        SsoLogger.logInfo("isDefaultUI = " + isDefault);
        this.defaultUi = isDefault;
    }
}
