/*
 * Builds Base64 text of a CMS enveloped-data message addressed to one certificate's holder, and
 * zlib-compresses strings. encryptEnvelope parses the certificate text and stores it in a fresh
 * in-memory BKS key store. It then reads the certificate back as the recipient, encrypts with
 * AES-128-CBC and Base64-encodes the DER bytes. compress shares no state with it, and sneakyThrow
 * rethrows encryptEnvelope's failures.
 */
package com.garrovo.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.Deflater;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;

public class CryptoUtils {
    
    // Envelope encryption
    /** Encrypt data into a CMS envelope (AES-128-CBC) for the given certificate, return Base64 encoded string */
    public static String encryptEnvelope(String certificate, String keyStorePassword, byte[] data) throws EncryptionException {
        // Every failure, including a null argument, leaves as an EncryptionException.
        try {
            String envelope;
            try {
                // Registers Bouncy Castle globally; on later calls addProvider returns -1 and adds
                // nothing because the provider is already present.
                Security.addProvider(new BouncyCastleProvider());
                // Uses the platform default charset, which is enough for PEM text; a malformed
                // certificate fails in generateCertificate.
                InputStream is = new ByteArrayInputStream(certificate.getBytes());
                KeyStore ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
                CertificateFactory cf = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
                Certificate cert = cf.generateCertificate(is);
                // A null stream creates an empty in-memory store.
                ks.load(null, keyStorePassword.toCharArray());
                // The certificate goes in under the empty alias and is read back under that same
                // alias, so the two must match.
                ks.setCertificateEntry("", cert);
                is.close();

                X509Certificate recipient = (X509Certificate) ks.getCertificate("");
                // Create the generator for creating an enveloped message
                CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
                // The random AES content key is encrypted with this certificate's public key.
                gen.addKeyTransRecipient(recipient);
                CMSEnvelopedData ed = gen.generate(new CMSProcessableByteArray(data), CMSEnvelopedDataGenerator.AES128_CBC, new BouncyCastleProvider());
                byte[] envelop = ed.getEncoded();
                // Base64 output is ASCII, so reading it as UTF-8 keeps the same characters.
                envelope = new String(Base64.encode(envelop), "UTF-8");
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
                throw new EncryptionException(ex.getMessage());
            } catch (CMSException ex) {
                ex.printStackTrace();
                throw new EncryptionException(ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                throw new EncryptionException(ex.getMessage());
            } catch (KeyStoreException ex) {
                ex.printStackTrace();
                throw new EncryptionException(ex.getMessage());
            } catch (CertificateException ex) {
                ex.printStackTrace();
                throw new EncryptionException(ex.getMessage());
            } catch (Exception ex){
                ex.printStackTrace();
                throw new EncryptionException(ex.getMessage());
            }
            return envelope;
        } catch (Throwable thrown) {
            // Rethrows the EncryptionException raised above unchanged
            throw sneakyThrow(thrown);
        }
    }

    // Encoding Data Utility
    /** Encoding data with UTF-8 and ZLIB compression, return raw data, or null on failure */
    public static byte[] compress(String data) {
        // Stays null when the input is null or any step below throws.
        byte[] output = null;
        if (data == null) {
            return output;
        }
        try {
            byte[] bytesInput = data.getBytes("UTF-8");
            //Create the compressor with the default compression level
            Deflater compresser = new Deflater();
            compresser.setInput(bytesInput);
            // Marks the input complete so deflate writes the zlib trailer and finished() turns
            // true; without it the loop never ends.
            compresser.finish();
            //Collect the compressed output
            ByteArrayOutputStream bos = new ByteArrayOutputStream(bytesInput.length);
            // Create arbitrary-size buffer for output
            byte[] buf = new byte[2048];
            // Compress the data
            while (!compresser.finished()) {
                int byteCount = compresser.deflate(buf);
                bos.write(buf, 0, byteCount);
            }
            // Frees the deflater's native memory, after which the deflater can't be used.
            compresser.end();
            bos.close();
            output = bos.toByteArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return output;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so thrown leaves as the same object with its own type, even
        // when that type is a checked exception.
        throw (T) thrown;
    }
}
