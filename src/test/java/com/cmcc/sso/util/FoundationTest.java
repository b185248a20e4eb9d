/*
 * Robolectric tests for the SDK's file, path and device helpers, run against the sandbox
 * application's files directory. One test records a file's content hash, checks it, then copies,
 * renames, rewrites and deletes the file. Another checks that the environment path getters return
 * a fixed folder layout under the root and create those folders. The last checks that the IMSI
 * lookup joins the IMSIs of all SIMs and fails without the phone-state permission.
 */
package com.cmcc.sso.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.cmcc.sso.TestSupport;
import com.cmcc.sso.config.SsoEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void fileHelperRecordsVerifiesCopiesRenamesAndDeletes() throws Exception {
        File dir = ctx.getFilesDir();
        File file = new File(dir, "a.bin");
        Files.write(file.toPath(), "one".getBytes());
        SsoFileHelper.updateFileHash(ctx, file);
        assertTrue(SsoFileHelper.isFileRecorded(ctx, file));
        // The expected hash is upper-cased here, so verifyFileHash must compare hashes without
        // regard to case, while the hash of other content must fail.
        assertTrue(SsoFileHelper.verifyFileHash(file, Digest.hash("one").toUpperCase()));
        assertFalse(SsoFileHelper.verifyFileHash(file, Digest.hash("two")));

        SsoFileHelper.copyFile(file.getPath(), dir + "/b.bin");
        SsoFileHelper.renameFile(dir.getPath(), "b.bin", "c.bin");
        assertFalse(new File(dir, "b.bin").exists());
        assertArrayEquals("one".getBytes(), Files.readAllBytes(new File(dir, "c.bin").toPath()));

        // Rewriting the same path with new content must make isFileRecorded false, so the record
        // depends on the content and not only on the path.
        Files.write(file.toPath(), "two".getBytes());
        assertFalse(SsoFileHelper.isFileRecorded(ctx, file));
        SsoFileHelper.deleteFile(file.getPath());
        assertFalse(file.exists());
    }

    @Test
    public void environmentPathsCreateTheirFoldersUnderTheRoot() {
        String root = ctx.getFilesDir().getPath();
        String ksRoot = SsoEnvironment.getKsRootPath(root);
        // The getter returns the path and also creates the folder, as the next line checks.
        assertEquals(root + "/cmcc_sso_ks/" + Digest.hash("RELEASE"), ksRoot);
        assertTrue(new File(ksRoot).isDirectory());
        // The argument ends in a slash, yet the expected result has only one, so a trailing
        // separator must not be doubled.
        assertEquals(ksRoot + "/ks", SsoEnvironment.getKsPath(ksRoot + "/"));
        assertTrue(new File(ksRoot, "ks").isDirectory());
        // This getter takes the plain files root, not ksRoot, but must still return a file inside
        // the KS folder.
        assertEquals(ksRoot + "/cmcc_sso_sp.xml", SsoEnvironment.getSpFilePath(root));
        assertEquals(root + "/cmcc_sso_download", SsoEnvironment.getDownloadPath(root));
        assertTrue(new File(root, "cmcc_sso_download").isDirectory());
    }

    @Test
    public void imsiListsBothSimsAndNeedsThePhoneStatePermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TestSupport.sims("460001111111111", "460002222222222");
        // Two SIMs give their IMSIs joined by a comma, in the order given; one SIM gives no comma.
        assertEquals("460001111111111,460002222222222", DeviceInfo.getImsi(ctx));
        TestSupport.sims("460001111111111");
        assertEquals("460001111111111", DeviceInfo.getImsi(ctx));
        TestSupport.denyPhoneState();
        // Without the permission the lookup must throw SecurityException rather than return an
        // empty value.
        assertThrows(SecurityException.class, () -> DeviceInfo.getImsi(ctx));
    }
}
