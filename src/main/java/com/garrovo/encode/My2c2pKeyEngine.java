/*
 * Provides the window where a user picks a private key file, in PEM mode also a certificate file,
 * and a password, then builds one encrypted text key that is shown and put on the clipboard.
 * initialize fetches the controls by id and wires the radio buttons, the two browse listeners and
 * the generate listener; the browse listeners write the chosen files back into this object's file
 * fields. Pressing generate validates those fields and calls createKey, which in PEM mode first
 * makes a PFX with openssl and then passes it to buildKey. buildKey chains keystore conversion,
 * JSON, compression, Base64 and envelope encryption, updating the status label at each step.
 */
package com.garrovo.encode;

import com.garrovo.utils.Base64Utils;
import com.garrovo.utils.CryptoUtils;
import com.garrovo.utils.EncryptionException;
import com.garrovo.utils.My2c2pConfig;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import org.apache.pivot.beans.BXML;
import org.apache.pivot.beans.BXMLSerializer;
import org.apache.pivot.beans.Bindable;
import org.apache.pivot.collections.Map;
import org.apache.pivot.util.Resources;
import org.apache.pivot.wtk.Alert;
import org.apache.pivot.wtk.Application;
import org.apache.pivot.wtk.BoxPane;
import org.apache.pivot.wtk.Button;
import org.apache.pivot.wtk.ButtonPressListener;
import org.apache.pivot.wtk.Clipboard;
import org.apache.pivot.wtk.Display;
import org.apache.pivot.wtk.Label;
import org.apache.pivot.wtk.LocalManifest;
import org.apache.pivot.wtk.MessageType;
import org.apache.pivot.wtk.PushButton;
import org.apache.pivot.wtk.RadioButton;
import org.apache.pivot.wtk.TextArea;
import org.apache.pivot.wtk.TextInput;
import org.apache.pivot.wtk.Window;

public class My2c2pKeyEngine extends KeyEngineBase implements Bindable, Application {

    @BXML
    private PushButton openPrivateKeyButton = null;
    @BXML
    private PushButton generateButton;
    @BXML
    protected TextInput passwordInput;
    @BXML
    private TextArea resultArea;
    @BXML
    Label privateKeyLabel;
    @BXML
    private BoxPane resultPane;
    @BXML
    private Label statusLabel;
    @BXML
    Label publicKeyLabel;
    @BXML
    private RadioButton pfxRadio;
    @BXML
    RadioButton pemRadio;
    @BXML
    private PushButton openPublicKeyButton = null;
    @BXML
    private BoxPane publicKeyPane;
    /**
     * Set by the browse listeners; stays null until the user picks a file, which the generate
     * listener treats as missing input.
     */
    File publicKeyFile = null;
    protected File privateKeyFile = null;

    /**
     * Checks inputs in a fixed order and shows only the first problem: no private key file, then,
     * only in PEM mode, no certificate file, then a password that is null or only spaces.
     */
    private ButtonPressListener generateListener = new ButtonPressListener() {
        @Override
        public final void buttonPressed(Button button) {

            String error = null;
            if (My2c2pKeyEngine.this.privateKeyFile == null) {
                error = "Private Key File is not found";
            } else if (My2c2pKeyEngine.this.pemRadio.isSelected() && My2c2pKeyEngine.this.publicKeyFile == null) {
                error = "Public Key File is not found";
            } else if (isBlank(My2c2pKeyEngine.this.passwordInput.getText())) {
                error = "Password is empty";
            }

            if (error != null) {
                Alert.alert(MessageType.INFO, error, My2c2pKeyEngine.this);
                return;//Key generation process cancelled
            }
            // PEM certificate text passed unchanged through createKey to
            // CryptoUtils.encryptEnvelope, together with the literal password on the call below.
            String my2c2pPublicKey = "-----BEGIN CERTIFICATE-----\n"
                    + "MIIEZTCCA02gAwIBAgIJAOmtHv5UBXufMA0GCSqGSIb3DQEBBQUAMH4xCzAJBgNV\n"
                    + "BAYTAlNHMQswCQYDVQQIEwJTRzESMBAGA1UEBxMJU2luZ2Fwb3JlMQ0wCwYDVQQK\n"
                    + "EwQyYzJwMQ0wCwYDVQQLEwQyYzJwMQ8wDQYDVQQDEwZteTJjMnAxHzAdBgkqhkiG\n"
                    + "9w0BCQEWEGx1c2lhbmFAMmMycC5jb20wHhcNMTQwNDAzMDY1MjMyWhcNMTcwNDAy\n"
                    + "MDY1MjMyWjB+MQswCQYDVQQGEwJTRzELMAkGA1UECBMCU0cxEjAQBgNVBAcTCVNp\n"
                    + "bmdhcG9yZTENMAsGA1UEChMEMmMycDENMAsGA1UECxMEMmMycDEPMA0GA1UEAxMG\n"
                    + "bXkyYzJwMR8wHQYJKoZIhvcNAQkBFhBsdXNpYW5hQDJjMnAuY29tMIIBIjANBgkq\n"
                    + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtz+e0rMFL66wn6M9vVT+n+3W8PFlPYrJ\n"
                    + "shtBg47v+DhgV02D2C7ZFUGwYwcrraCt02A8EhKmi11/IoWY/ieLpY0oAKyu5TBO\n"
                    + "v+O+vXJkZBPl2+7bKK7U7jm4MZFsA+wCgOU+rS00fYlEdG7I8r/XzYI+3RfslDX+\n"
                    + "9vyreNTYHbpvtoo61qFdUwdISQBVVXyp8ZtY0t8LgExKedZd+yQ3tRiJcbYNPiQJ\n"
                    + "2GCzaxpVB3UptzvVVxJBUqi0q5lKKY0qS9zKvkRj1r8SL5VpGfd2cpXBH5cJVnMc\n"
                    + "LCQHvYWJiflUts+B8SFv9AF8g3Y5/AhLF0t+YRNj+hjEpTA8prRLOQIDAQABo4Hl\n"
                    + "MIHiMB0GA1UdDgQWBBQV67UvKFw1o9pS0us1/upuTMBIWzCBsgYDVR0jBIGqMIGn\n"
                    + "gBQV67UvKFw1o9pS0us1/upuTMBIW6GBg6SBgDB+MQswCQYDVQQGEwJTRzELMAkG\n"
                    + "A1UECBMCU0cxEjAQBgNVBAcTCVNpbmdhcG9yZTENMAsGA1UEChMEMmMycDENMAsG\n"
                    + "A1UECxMEMmMycDEPMA0GA1UEAxMGbXkyYzJwMR8wHQYJKoZIhvcNAQkBFhBsdXNp\n"
                    + "YW5hQDJjMnAuY29tggkA6a0e/lQFe58wDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0B\n"
                    + "AQUFAAOCAQEASnuFuQqP4clWXY4UM/4x2UnBXb05u2OI6bwW7NIUk67ruVAuH0/a\n"
                    + "q5pImmmYI8pETzSBckSWKPUPqZI67EXznZn9QuqO+DGTbPiqyDWHHfjjynHVPH4l\n"
                    + "PO7xo1VdcLgjSEs94I1Lop8ycKqnHY8bWCpg9RcFjr4a1cXdMLwxg4U+GCiAraBE\n"
                    + "sbR5RcdSW0b0J5kRHMK0+ECyJI67LsTVNaXXojp09tE1Q0NoriZCDZEm836vDQ1c\n"
                    + "BcXHLOPF5GV5FomBuqcvati5V5ti6rQorvlJSHL9jGw8Yi22R/6Kr2BOXnBUCKCY\n"
                    + "7EFPZWT7jbCSJiCktgJzbgegefW0AHBy8Q==\n"
                    + "-----END CERTIFICATE-----\n";

            String my2c2p = createKey(my2c2pPublicKey, "my2c2p123");

            // An empty result means createKey or buildKey already reported the failure in the
            // status label or an alert, so no success message is shown.
            if (!my2c2p.equals("")) {
                Alert.alert(MessageType.INFO, "My2c2pKey is copied. Please paste the text into your code", My2c2pKeyEngine.this);
            }

        }

    };

    @Override
    public void startup(final Display display, Map<String, String> properties) throws Exception {
        // The loaded window is kept in the inherited window field so that shutdown can close it.
        window = (Window) new BXMLSerializer().readObject(My2c2pKeyEngine.class, "ui/my2c2pKeyEngine.bxml");
        window.open(display);
    }

    @Override
    public void initialize(Map<String, Object> namespace, URL location, Resources resources) {
        // Controls are fetched from the BXML namespace by id, so these ids must match those in the
        // BXML file.
        generateButton = (PushButton) namespace.get("pushButton");
        openPrivateKeyButton = (PushButton) namespace.get("openPrivateKey");
        passwordInput = (TextInput) namespace.get("txtPassword");
        resultArea = (TextArea) namespace.get("txaResult");
        privateKeyLabel = (Label) namespace.get("lblPrivateKey");
        resultPane = (BoxPane) namespace.get("boxResult");
        statusLabel = (Label) namespace.get("lblStatus");
        resultPane.setVisible(true);
        resultArea.setEditable(false);
        passwordInput.setPassword(true);

        publicKeyPane = (BoxPane) namespace.get("bp_publicKey");
        openPublicKeyButton = (PushButton) namespace.get("openCrtPublicKey");
        publicKeyLabel = (Label) namespace.get("lblCrtPublicKey");
        pfxRadio = (RadioButton) namespace.get("btn_pfx");
        pemRadio = (RadioButton) namespace.get("btn_pem");
        // The certificate pane starts hidden, matching PFX mode, where no separate certificate
        // file is needed; the radio listeners below show it only for PEM.
        publicKeyPane.setVisible(false);

        pfxRadio.getButtonPressListeners().add(new ButtonPressListener() {
            @Override
            public final void buttonPressed(Button button) {
                My2c2pKeyEngine.this.publicKeyPane.setVisible(false);
            }
        });
        pemRadio.getButtonPressListeners().add(new ButtonPressListener() {
            @Override
            public final void buttonPressed(Button button) {
                My2c2pKeyEngine.this.publicKeyPane.setVisible(true);
            }
        });

        // The browse listeners hold this object and write the chosen files into privateKeyFile and
        // publicKeyFile, which the generate listener then reads.
        openPublicKeyButton.getButtonPressListeners().add(new PublicKeyBrowseListener(this));
        openPrivateKeyButton.getButtonPressListeners().add(new PrivateKeyBrowseListener(this));
        generateButton.getButtonPressListeners().add(generateListener);
    }

    // In PEM mode a PFX file is exported first and polled for up to ten seconds.
    protected final String createKey(String publicKey, String keyStorePassword) {
        statusLabel.setText("Start processing...");
        if (pemRadio.isSelected()) {
            exportPfx();
            // A relative path, so the file is looked for in the current working directory, the
            // same place exportPfx writes it.
            File file = new File("private.pfx");
            // Polls once a second for ten attempts, so it gives up after about ten seconds with an
            // empty result. exportPfx has waited for openssl to finish.
            int attemp = 0;
            while (attemp < 10) {
                if (file.exists()) {
                    return buildKey(publicKey, keyStorePassword, file);
                }
                try {
                    // An interrupted sleep is ignored and still counts as one of the ten attempts.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
                attemp++;
            }
            statusLabel.setText("fail. couln't generate pfx file");
            return "";

        } else {
            // In PFX mode the chosen file is converted directly, with no export and no wait.
            return buildKey(publicKey, keyStorePassword, privateKeyFile);
        }
    }

    /**
     * Returns the enveloped key text, or "" if the BKS step fails or an EncryptionException is
     * thrown; other runtime errors from the utilities reach the caller.
     */
    private String buildKey(String publicKey, String keyStorePassword, File file) {
        String my2c2p = "";
        try {
            // 1. Create Keystore
            String convertPfxToBks = convertPfxToBks(file, passwordInput.getText());

            if (convertPfxToBks.equals("")) {
                statusLabel.setText("fail. can't generate bks key");
                return "";
            }
            // 2. Compression
            statusLabel.setText("Create My2c2pKey");
            // The Base64 keystore and the typed password are packed into one object, which Gson
            // turns into the JSON string that is compressed next.
            My2c2pConfig my2c2pConfig = new My2c2pConfig(convertPfxToBks, passwordInput.getText());
            Gson gson = new Gson();
            String my2c2pJson = gson.toJson(my2c2pConfig);
            statusLabel.setText("Compress My2c2pKey");
            byte[] compressedData = CryptoUtils.compress(my2c2pJson);

            // 3. Encode
            statusLabel.setText("Encode My2c2pKey");
            String encodedSecretKey = Base64Utils.encodeLines(compressedData);

            // 4. Envelope the encoded data using the given public key certificate
            statusLabel.setText("Encrypt My2c2pKey");
            // The Base64 text is turned into bytes with the platform default charset before
            // encryption.
            my2c2p = CryptoUtils.encryptEnvelope(publicKey, keyStorePassword, encodedSecretKey.getBytes());

            resultArea.setText(my2c2p);

            // The result goes to the system clipboard as plain text, which is what the success
            // alert in the generate listener tells the user.
            LocalManifest content = new LocalManifest();
            content.putText(my2c2p);
            Clipboard.setContent(content);

            statusLabel.setText("Done. Ready to paste the key.");
            resultPane.setVisible(true);

        } catch (EncryptionException e) {
            statusLabel.setText(e.getMessage());
            Alert.alert(MessageType.INFO, e.getMessage(), this);
            e.printStackTrace();
        }
        return my2c2p;
    }

    /**
     * Runs openssl pkcs12 -export in the working directory to write private.pfx, and waits for it
     * to exit. openssl must be on the PATH. Always returns "", and errors surface only if the
     * process cannot be started or the wait is interrupted.
     */
    private String exportPfx() {
        try {
            // Delete the output pfx file, if exist
            String strOutFilePath = "private.pfx";
            // Deleting an old file first matters because createKey only checks that private.pfx
            // exists; a file left from an earlier run would otherwise be read.
            File filOutput = new File(strOutFilePath);

            if (filOutput.exists()) {
                filOutput.delete();
            }

            // The same typed password opens the private key (-passin) and protects the exported
            // file (-password), so convertPfxToBks can open it later with that password; -in names
            // the chosen certificate file.
            String[] command = new String[]{"openssl", "pkcs12",
                "-inkey", this.privateKeyFile.toString(), "-in", this.publicKeyFile.toString(), "-passin",
                "pass:".concat(this.passwordInput.getText()), "-password",
                "pass:".concat(this.passwordInput.getText()), "-export", "-out", strOutFilePath};

            // Waits for openssl to exit, so createKey never reads a partly written file, then
            // destroy releases the process and closes its streams.
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            process.destroy();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Alert.alert(MessageType.INFO, e.getMessage(), this);
        } catch (IOException e) {
            e.printStackTrace();
            Alert.alert(MessageType.INFO, e.getMessage(), this);
        } catch (Exception e) {
            e.printStackTrace();
            Alert.alert(MessageType.INFO, e.getMessage(), this);
        }
        return "";
    }
}
