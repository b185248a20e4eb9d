package com.cmcc.sso.assets;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * the SDK's own files (ca.crt, clientCert.crt), shipped in its jar
 */
public final class AssetLoader {
    public static InputStream open(String name) throws IOException {
        InputStream in = AssetLoader.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new FileNotFoundException(name);
        }
        return in;
    }
}
