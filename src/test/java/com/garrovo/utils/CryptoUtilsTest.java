/*
 * Checks CryptoUtils' envelope encryption and compression by undoing each with standard tools. The
 * envelope test wraps the merchant certificate from TestKeys as PEM text, encrypts bytes to it and
 * opens the result with the matching private key. The compression test inflates the output with
 * java.util.zip.
 */
package com.garrovo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garrovo.TestKeys;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.zip.Inflater;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

public class CryptoUtilsTest {

    @Test
    public void envelopeOpensWithTheRecipientsKeyToTheSameBytes() throws Exception {
        KeyStore store = TestKeys.pfx();
        Certificate cert = store.getCertificate("merchant");
        PrivateKey key = (PrivateKey) store.getKey("merchant", TestKeys.PASSWORD.toCharArray());
        // The certificate is passed as PEM text, with 64-character Base64 lines between BEGIN and
        // END markers.
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        byte[] data = "secret key text".getBytes(StandardCharsets.UTF_8);

        String envelope = CryptoUtils.encryptEnvelope(pem, "my2c2p123", data);

        CMSEnvelopedData enveloped = new CMSEnvelopedData(Base64.getDecoder().decode(envelope));
        assertEquals(CMSEnvelopedDataGenerator.AES128_CBC, enveloped.getEncryptionAlgOID());
        // Only the first recipient is read, and decrypting it with the merchant's private key must
        // return the original bytes.
        RecipientInformation recipient =
                (RecipientInformation) enveloped.getRecipientInfos().getRecipients().iterator().next();
        assertArrayEquals(data, recipient.getContent(
                new JceKeyTransEnvelopedRecipient(key).setProvider(new BouncyCastleProvider())));
    }

    @Test(expected = EncryptionException.class)
    public void textThatIsNoCertificateFailsAsEncryptionException() throws Exception {
        // Text that cannot be read as a certificate must come out as EncryptionException.
        CryptoUtils.encryptEnvelope("no certificate", "my2c2p123", new byte[] {1, 2, 3});
    }

    @Test
    public void compressInflatesBackToTheTextAndNullGivesNull() throws Exception {
        // The text holds non-ASCII characters, so decoding the inflated bytes as UTF-8 checks that
        // compress encoded the text as UTF-8.
        String text = "{\"privateKey\":\"\u00e9t\u00e9\",\"privateKeyPwd\":\"p\"}";
        byte[] compressed = CryptoUtils.compress(text);
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        // A 1024-byte buffer is ample for this short text, so one inflate call returns all of it.
        byte[] out = new byte[1024];
        int length = inflater.inflate(out);
        assertEquals(text, new String(out, 0, length, StandardCharsets.UTF_8));

        // Null text gives null rather than an empty array.
        assertNull(CryptoUtils.compress(null));
    }
}
