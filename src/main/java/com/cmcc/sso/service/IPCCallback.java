/*
 * Its single method takes the result Bundle.
 */
package com.cmcc.sso.service;

import android.os.Bundle;

/**
 * 业务线程处理结果的回调
 */
public interface IPCCallback
{
    void callback(Bundle bundle);
}
