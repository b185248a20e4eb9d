/*
 * Declares the SDK's public calls, all returning void. Twenty-one of the twenty-five methods take
 * a TokenListener last, and their results arrive as a JSONObject through onGetTokenComplete.
 * Seventeen of those also take appId and appKey first. init, disableLog, setConnectUrl and
 * setDefaultUI take no listener.
 */
package com.cmcc.sso.sdk.auth;

import android.content.Context;

/**
 * 免密登录对外接口
 */
public interface IAuthHelper
{
    void changeAccount(String selectedAcct, TokenListener tokenListener);

    /**
     * Takes both the current credential and newCredential for the same loginAcct.
     */
    void changePassword(String appId, String appKey, String loginAcct, String credential, String newCredential, TokenListener tokenListener);

    void checkNewVersion(TokenListener tokenListener);

    void checkSmsCode(String appId, String appKey, String loginAcct, String smscode, String busiType, TokenListener tokenListener);

    void cleanSSO(TokenListener tokenListener);

    void dial(String appId, String appKey, String phoneNum, int simId, TokenListener tokenListener);

    void disableLog();

    /**
     * Three ways to name the account: loginAcct with loginType, an int authnType with a
     * credential, or a SIM number.
     */
    void getAccessToken(String appId, String appKey, String loginAcct, String loginType, TokenListener tokenListener);

    void getAccessTokenByCondition(String appId, String appKey, int authnType, String loginAcct, String credential, TokenListener tokenListener);

    void getAccessTokenBySimId(String appId, String appKey, int simNo, TokenListener tokenListener);

    void getAccountList(String appId, String appKey, TokenListener tokenListener);

    /**
     * Follows the same three account forms as the getAccessToken methods.
     */
    void getAppPassword(String appId, String appKey, String loginAcct, String loginType, TokenListener tokenListener);

    void getAppPasswordByCondition(String appId, String appKey, int authnType, String loginAcct, String credential, TokenListener tokenlistener);

    void getAppPasswordBySimId(String appId, String appKey, int simId, TokenListener tokenListener);

    void getSimInfo(String appId, String appKey, TokenListener tokenListener);

    void getSmsCode(String appId, String appKey, String loginAcct, String busiType, TokenListener tokenListener);

    void init(Context context);

    /**
     * These four methods share one parameter list: appId, appKey, loginAcct, newCredential,
     * smsCode and a listener.
     */
    void registerForRandom(String appId, String appKey, String loginAcct, String newCredential, String smsCode, TokenListener tokenListener);

    void registerUser(String appId, String appKey, String loginAcct, String newCredential, String smsCode, TokenListener tokenListener);

    void resetPassword(String appId, String appKey, String loginAcct, String newCredential, String smsCode, TokenListener tokenListener);

    void resetPwdForRandom(String appId, String appKey, String loginAcct, String newCredential, String smsCode, TokenListener tokenListener);

    /**
     * Takes no appId or appKey, only a SIM number and a long randomSso.
     */
    void selectSimLogin(int simno, long randomSso, TokenListener tokenListener);

    void sendMessage(String appId, String appKey, String phoneNum, String content, int simId, TokenListener tokenListener);

    /**
     * The port is passed as a String, not an int.
     */
    void setConnectUrl(String url, String port);

    void setDefaultUI(boolean isDefault);
}
