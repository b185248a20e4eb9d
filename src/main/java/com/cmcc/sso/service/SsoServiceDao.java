/*
 * start takes a Context, and addPacket pairs each Bundle with its IPCCallback.
 */
package com.cmcc.sso.service;

import android.content.Context;
import android.os.Bundle;

/**
 * 业务接口
 */
public interface SsoServiceDao
{
    void start(Context context);

    void addPacket(Bundle bundle, IPCCallback callback);
}
