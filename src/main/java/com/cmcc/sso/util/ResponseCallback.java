/*
 * A callback that receives a response as an untyped Map.
 */
package com.cmcc.sso.util;

import java.util.Map;

public interface ResponseCallback {
    void onResponse(Map map);
}
