package com.cmcc.sso.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.service.core.BusinessThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * builds the JSON results handed to TokenListener
 */
final class ResultJsonFactory
{
    /**
     * a bare error code with its message
     */
    static JSONObject buildErrorResult(int resultCode)
    {
        return buildResult(resultCode, BusinessThread.resultStringOf(resultCode), -1L);
    }

    /**
     * resultCode, resultString when there is one, randomsso when it is not -1
     */
    static JSONObject buildResult(int resultCode, String resultString, long randomSso)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", resultCode);
            json.putOpt("resultString", resultString);
            if (randomSso != -1L) {
                json.put("randomsso", randomSso);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * token reply: token, passid, username, password (a SIP app's password) and simId
     */
    static JSONObject buildTokenResult(Bundle bundle)
    {
        JSONObject json = buildResult(bundle.getInt("resultCode"), null, -1L);
        try {
            json.putOpt("token", bundle.getString("token"));
            json.putOpt("passid", bundle.getString("passid"));
            json.putOpt("username", bundle.getString("username"));
            json.putOpt("password", bundle.getString("password"));
            json.put("simId", bundle.getInt("simId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * the account list (userlist)
     */
    static JSONObject buildAccountListResult(Bundle bundle)
    {
        JSONObject json = buildResult(bundle.getInt("resultCode"), bundle.getString("resultString"), -1L);
        try {
            json.put("userlist", toArray(bundle.getString("userlist")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    static JSONObject buildValidCodeResult(int resultCode, String validCode)
    {
        JSONObject json = buildResult(resultCode, null, -1L);
        try {
            json.putOpt("validcode", validCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * dualsim (0, 1 or 2 SIMs) and dualsimData (one entry a SIM)
     */
    static JSONObject buildSimInfoResult(Bundle bundle)
    {
        JSONObject json = buildResult(bundle.getInt("resultCode"), null, -1L);
        try {
            json.put("dualsim", bundle.getInt("dualsim"));
            json.put("dualsimData", toArray(bundle.getString("dualsimData")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * JSON array text as an array, none as an empty one
     */
    private static JSONArray toArray(String text) throws JSONException
    {
        return TextUtils.isEmpty(text) ? new JSONArray() : new JSONArray(text);
    }
}
