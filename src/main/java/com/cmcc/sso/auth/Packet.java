/*
 * Pairs a request Bundle with the one callback its caller supplied; the constructor used decides
 * which getter answers, and the other stays null.
 */
package com.cmcc.sso.auth;

import android.os.Bundle;

import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.SimpleQuickHttpRequest;

/**
 * one request of the business thread's queue
 */
public final class Packet {
    /**
     * The bundle is kept by reference, so later changes by the caller show through getBundle.
     */
    private final Bundle bundle;
    private IPCCallback callback = null;
    private SimpleQuickHttpRequest.Callback simpleCallback = null;

    public Packet(Bundle bundle, IPCCallback callback) {
        this.bundle = bundle;
        this.callback = callback;
    }

    public Packet(Bundle bundle, SimpleQuickHttpRequest.Callback callback) {
        this.bundle = bundle;
        this.simpleCallback = callback;
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    public IPCCallback getCallback() {
        return this.callback;
    }

    public SimpleQuickHttpRequest.Callback getSimpleCallback() {
        return this.simpleCallback;
    }
}
