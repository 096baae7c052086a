/*
 * Checks KeyEngineBase's PFX-to-BKS conversion and its blank-text test, using keys made by
 * TestKeys. Each conversion test goes through convertedStore. It calls convertPfxToBks, decodes
 * the returned text with the MIME Base64 decoder and loads it as a BKS store with the fixed
 * password "my2c2p123". The tests therefore compare what reopens from the text, not the text
 * itself.
 */
package com.garrovo.encode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrovo.TestKeys;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class KeyEngineBaseTest {

    @Test
    public void pfxKeyEntryMovesIntoABksStoreSavedWithTheFixedPassword() throws Exception {
        char[] password = TestKeys.PASSWORD.toCharArray();
        // The converted store and a freshly loaded PFX are compared by the encoded bytes of the
        // key and of the first certificate, which must match byte for byte.
        KeyStore store = convertedStore(TestKeys.file("merchant.pfx"));
        KeyStore pfx = TestKeys.pfx();
        assertArrayEquals(pfx.getKey("merchant", password).getEncoded(),
                store.getKey("merchant", password).getEncoded());
        assertArrayEquals(pfx.getCertificate("merchant").getEncoded(),
                store.getCertificateChain("merchant")[0].getEncoded());
    }

    @Test
    public void keyEntryIsKeptWhenACertificateEntryFollowsIt() throws Exception {
        KeyStore pfx = TestKeys.pfx();
        // Adds a certificate-only entry whose alias comes after "merchant". The key entry must
        // survive conversion even when a later alias holds no key.
        pfx.setCertificateEntry("zz-ca", pfx.getCertificate("merchant"));
        File file = TestKeys.file("two-aliases.pfx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            pfx.store(out, TestKeys.PASSWORD.toCharArray());
        }
        assertTrue(convertedStore(file).isKeyEntry("merchant"));
    }

    @Test
    public void blankIsNullEmptyOrWhitespace() {
        assertTrue(KeyEngineBase.isBlank(null));
        assertTrue(KeyEngineBase.isBlank(""));
        assertTrue(KeyEngineBase.isBlank(" \t\n"));
        assertFalse(KeyEngineBase.isBlank(" x "));
    }

    /** Converts the PFX and opens the returned BKS text with the fixed store password. */
    private static KeyStore convertedStore(File pfx) throws Exception {
        String bks = new KeyEngineBase().convertPfxToBks(pfx, TestKeys.PASSWORD);
        KeyStore store = KeyStore.getInstance("BKS", new BouncyCastleProvider());
        // MIME decoding accepts line breaks in the Base64 text, so a result split into lines still
        // loads.
        store.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(bks)), "my2c2p123".toCharArray());
        return store;
    }
}
