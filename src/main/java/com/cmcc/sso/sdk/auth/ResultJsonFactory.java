package com.cmcc.sso.sdk.auth;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * builds the JSON results handed to TokenListener
 */
final class ResultJsonFactory
{
    static JSONObject buildErrorResult(int resultCode) { throw new UnsupportedOperationException("TODO"); }

    static JSONObject buildResult(int resultCode, String resultString, long randomSso) { throw new UnsupportedOperationException("TODO"); }

    static JSONObject buildTokenResult(Bundle bundle) { throw new UnsupportedOperationException("TODO"); }

    static JSONObject buildAccountListResult(Bundle bundle) { throw new UnsupportedOperationException("TODO"); }

    static JSONObject buildValidCodeResult(int resultCode, String validCode) { throw new UnsupportedOperationException("TODO"); }

    static JSONObject buildSimInfoResult(Bundle bundle) { throw new UnsupportedOperationException("TODO"); }
}
