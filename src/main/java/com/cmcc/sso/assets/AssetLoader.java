package com.cmcc.sso.assets;

import java.io.IOException;
import java.io.InputStream;

public final class AssetLoader {
    public static InputStream open(String name) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
