/*
 * Converts a PKCS12 key file into a BKS keystore and returns that keystore as Base64 text, for a
 * subclass that drives it from a Pivot window. Conversion errors are printed, shown in an alert on
 * this window, and reported to the caller as an empty string. The lifecycle hooks do nothing
 * except shutdown, which closes whatever window a subclass stored in the shared window field.
 */
package com.garrovo.encode;

import com.garrovo.utils.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import org.apache.pivot.beans.Bindable;
import org.apache.pivot.collections.Map;
import org.apache.pivot.util.Resources;
import org.apache.pivot.wtk.Alert;
import org.apache.pivot.wtk.Application;
import org.apache.pivot.wtk.Display;
import org.apache.pivot.wtk.MessageType;
import org.apache.pivot.wtk.Window;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeyEngineBase extends Window implements Bindable, Application {

    protected Window window = null;

    /**
     * Uses filePwd both to open the PKCS12 file and to protect each copied key entry, and returns
     * the Base64 text of the serialized BKS store.
     */
    public final String convertPfxToBks(File input, String filePwd) {
        FileInputStream fis = null;
        byte[] storeToByte = null;

        try {
            try {
                // A failure here is only reported and the conversion goes on, because the BKS
                // store below is created with its own provider instance.
                Security.setProperty("crypto.policy", "unlimited");
                Security.addProvider(new BouncyCastleProvider());
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert.alert(MessageType.INFO, ex.getMessage(), this);
            }

            final KeyStore pfxKS = KeyStore.getInstance("PKCS12");
            fis = new FileInputStream(input);
            pfxKS.load(fis, filePwd.toCharArray());
            final KeyStore bksKS = KeyStore.getInstance("BKS", new BouncyCastleProvider());
            Enumeration<String> es = pfxKS.aliases();
            String alias = null;
            // Loaded once with null to start empty, so every key entry stays in the store and
            // the bytes stored on the last pass hold them all.
            bksKS.load(null, filePwd.toCharArray());

            while (es.hasMoreElements()) {
                alias = es.nextElement();

                // Only entries holding a private key are copied, with their certificate chain;
                // certificate-only entries are skipped, but the store is still serialized on that
                // pass.
                if (pfxKS.isKeyEntry(alias)) {
                    final Key key = pfxKS.getKey(alias, filePwd.toCharArray());
                    final Certificate[] chain = pfxKS.getCertificateChain(alias);
                    bksKS.setKeyEntry(alias, key, filePwd.toCharArray(), chain);
                }

                final ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // The serialized store is protected by the literal password given here, not by
                // filePwd, so whatever loads these bytes must supply that literal.
                bksKS.store(baos, "my2c2p123".toCharArray());
                baos.flush();
                storeToByte = baos.toByteArray();
                baos.close();
            }
            //encode the stored keystore bytes as text
            return Base64Utils.encodeLines(storeToByte);
        } catch (KeyStoreException se) {
            se.printStackTrace();
            Alert.alert(MessageType.INFO, se.getMessage(), this);
        } catch (NoSuchAlgorithmException ne) {
            ne.printStackTrace();
            Alert.alert(MessageType.INFO, ne.getMessage(), this);
        } catch (CertificateException ce) {
            ce.printStackTrace();
            Alert.alert(MessageType.INFO, ce.getMessage(), this);
        } catch (IOException ie) {
            ie.printStackTrace();
            Alert.alert(MessageType.INFO, ie.getMessage(), this);
        } catch (UnrecoverableKeyException ue) {
            ue.printStackTrace();
            Alert.alert(MessageType.INFO, ue.getMessage(), this);
        } finally {
            // Closes the input file on success and failure alike; an error while closing is only
            // reported.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
                Alert.alert(MessageType.INFO, ex.getMessage(), this);
            }
        }

        return "";
    }

    @Override
    public void initialize(Map<String, Object> namespace, URL location, Resources resources) {
    }

    @Override
    public void resume() {

    }

    @Override
    public boolean shutdown(boolean optional) {
        // Returning false lets Pivot go on with the shutdown instead of cancelling it.
        if (window != null) {
            window.close();
        }

        return false;
    }

    @Override
    public void startup(final Display display, Map<String, String> properties) throws Exception {
    }

    @Override
    public void suspend() {
    }

    /**
     * True for null or for any object whose toString is empty after trimming, e.g. "  " gives true
     * and " a " gives false.
     */
    public static boolean isBlank(Object o) {
        if (o == null) {
            return true;
        }
        String str = o.toString().trim();
        return str.length() == 0;
    }

}
