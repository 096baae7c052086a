/*
 * Drives the My2c2pKeyEngine window through its controls, as a user would. It checks the file
 * choices, generated text, status label, alerts and system clipboard. The window is started once
 * for the class and shared by every test, so reset clears alerts, file choices and password and
 * returns to PFX mode before each test. All widget access goes through Ui.onEdt. The open, pick
 * and close helpers wait with bounded polling loops, because Pivot slides sheets in and out and
 * loads folder listings in the background.
 */
package com.garrovo.encode;

import static com.garrovo.encode.Ui.control;
import static com.garrovo.encode.Ui.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrovo.TestKeys;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import org.apache.pivot.collections.ArrayList;
import org.apache.pivot.wtk.Alert;
import org.apache.pivot.wtk.BoxPane;
import org.apache.pivot.wtk.Button;
import org.apache.pivot.wtk.DesktopApplicationContext;
import org.apache.pivot.wtk.FileBrowserSheet;
import org.apache.pivot.wtk.Label;
import org.apache.pivot.wtk.TextArea;
import org.apache.pivot.wtk.Window;
import org.apache.pivot.wtk.effects.Decorator;
import org.apache.pivot.wtk.effects.TranslationDecorator;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;

public class My2c2pKeyEngineTest {

    private static My2c2pKeyEngine window;

    @BeforeClass
    public static void start() throws Exception {
        // Starts Pivot's desktop context with the window class directly rather than through Main,
        // then polls until the window appears.
        DesktopApplicationContext.main(My2c2pKeyEngine.class, new String[0]);
        window = Ui.window();
    }

    @Before
    public void reset() throws Exception {
        // Alerts are closed first so that one left by the previous test cannot be read as this
        // test's message. File choices are cleared on the fields directly rather than through the
        // sheets.
        onEdt(() -> {
            closeAlerts();
            window.privateKeyFile = null;
            window.publicKeyFile = null;
            return null;
        });
        type("");
        // Pressing pfxRadio last puts every test in PFX mode, with the public-key row hidden.
        press("pfxRadio");
    }

    @Test
    public void pemShowsThePublicKeyRowAndPfxHidesIt() throws Exception {
        BoxPane row = control(window, "publicKeyPane");
        press("pemRadio");
        assertTrue(onEdt(() -> row.isVisible()));
        press("pfxRadio");
        assertFalse(onEdt(() -> row.isVisible()));
    }

    @Test
    public void privateKeySheetHidesFilesByModeAndStoresOnePick() throws Exception {
        File pfx = TestKeys.file("merchant.pfx");
        File pem = TestKeys.file("key.pem");
        FileBrowserSheet sheet = open("openPrivateKeyButton");
        // The sheet hides disabled files, and its filter depends on the mode. In PFX mode key.pem
        // is disabled, while merchant.pfx and the key folder itself stay enabled.
        assertEquals(Boolean.TRUE, onEdt(() -> sheet.getStyles().get("hideDisabledFiles")));
        assertTrue(sheet.getDisabledFileFilter().include(pem));
        assertFalse(sheet.getDisabledFileFilter().include(pfx));
        assertFalse(sheet.getDisabledFileFilter().include(TestKeys.dir()));
        pick(sheet, pfx);
        assertEquals(pfx, window.privateKeyFile);
        assertEquals(pfx.toString(), onEdt(() -> window.privateKeyLabel.getText()));

        // In PEM mode the same two files swap, so the filter follows the mode that is current when
        // the sheet opens.
        press("pemRadio");
        FileBrowserSheet pemSheet = open("openPrivateKeyButton");
        assertTrue(pemSheet.getDisabledFileFilter().include(pfx));
        assertFalse(pemSheet.getDisabledFileFilter().include(pem));
        // Closing with false is a cancel, and the empty action makes no selection beforehand.
        close(pemSheet, () -> { }, false);
        assertEquals("cancelling keeps the old choice", pfx, window.privateKeyFile);
        assertEquals(pfx.toString(), onEdt(() -> window.privateKeyLabel.getText()));
    }

    @Test
    public void publicKeySheetStoresThePickedCertificate() throws Exception {
        File cert = TestKeys.file("cert.crt");
        press("pemRadio");
        pick(open("openPublicKeyButton"), cert);
        assertEquals(cert, window.publicKeyFile);
        assertEquals(cert.toString(), onEdt(() -> window.publicKeyLabel.getText()));
    }

    @Test
    public void generateInPfxModeFillsResultAndClipboard() throws Exception {
        pick(open("openPrivateKeyButton"), TestKeys.file("merchant.pfx"));
        assertGenerates();
    }

    @Test
    public void generateInPemModeExportsAPfxWithOpenssl() throws Exception {
        press("pemRadio");
        pick(open("openPrivateKeyButton"), TestKeys.file("key.pem"));
        pick(open("openPublicKeyButton"), TestKeys.file("cert.crt"));
        assertGenerates();
        // After a successful PEM run, the working directory must hold private.pfx.
        assertTrue(new File("private.pfx").isFile());
    }

    @Test
    public void generateChecksKeyFilesThenPassword() throws Exception {
        // The status is saved before any press, so the end can show that none of the three refused
        // presses changed it.
        String status = status();
        press("generateButton");
        // Checks come in this order. First, no private key file raises an alert. Then, in PEM mode
        // with only a private key, the missing public key raises one. Finally, with both files, a
        // password of only spaces counts as empty.
        assertEquals("Private Key File is not found", onEdt(My2c2pKeyEngineTest::closeAlerts));

        press("pemRadio");
        pick(open("openPrivateKeyButton"), TestKeys.file("key.pem"));
        press("generateButton");
        assertEquals("Public Key File is not found", onEdt(My2c2pKeyEngineTest::closeAlerts));

        pick(open("openPublicKeyButton"), TestKeys.file("cert.crt"));
        type("  ");
        press("generateButton");
        assertEquals("Password is empty", onEdt(My2c2pKeyEngineTest::closeAlerts));
        assertEquals("nothing is generated", status, status());
    }

    @Test
    public void wrongPasswordAlertsAndLeavesTheClipboard() throws Exception {
        pick(open("openPrivateKeyButton"), TestKeys.file("merchant.pfx"));
        // The clipboard is seeded with known text so the test can show that a failed generation
        // leaves it unchanged.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("before"), null);
        type("wrong");
        press("generateButton");
        // Exactly one owned window, the alert, must be open after the failed press.
        assertEquals(1, (int) onEdt(() -> window.getOwnedWindowCount()));
        assertTrue(onEdt(My2c2pKeyEngineTest::closeAlerts).contains("password"));
        assertEquals("fail. can't generate bks key", status());
        assertEquals("before", clipboard());
    }

    @Test
    public void pemExportThatNeverAppearsFails() throws Exception {
        File notACertificate = TestKeys.file("bad.crt");
        // A file with text that is not a certificate makes the PEM path fail. That failure shows
        // only in the status label, with no alert open.
        Files.write(notACertificate.toPath(), "no certificate".getBytes());
        press("pemRadio");
        pick(open("openPrivateKeyButton"), TestKeys.file("key.pem"));
        pick(open("openPublicKeyButton"), notACertificate);
        type(TestKeys.PASSWORD);
        press("generateButton");
        assertEquals("fail. couln't generate pfx file", status());
        assertNull(onEdt(My2c2pKeyEngineTest::closeAlerts));
    }

    /** Types the password, presses Generate and checks the enveloped text, status, alert and clipboard. */
    private static void assertGenerates() throws Exception {
        type(TestKeys.PASSWORD);
        press("generateButton");
        String result = onEdt(() -> ((TextArea) control(window, "resultArea")).getText());
        // The result must be Base64 of CMS enveloped data whose content was encrypted with AES-128
        // in CBC mode.
        CMSEnvelopedData enveloped = new CMSEnvelopedData(Base64.getDecoder().decode(result));
        assertEquals(CMSEnvelopedDataGenerator.AES128_CBC, enveloped.getEncryptionAlgOID());
        assertEquals("Done. Ready to paste the key.", status());
        assertEquals("My2c2pKey is copied. Please paste the text into your code", onEdt(My2c2pKeyEngineTest::closeAlerts));
        assertEquals(result, clipboard());
    }

    private static void type(String password) throws Exception {
        onEdt(() -> {
            window.passwordInput.setText(password);
            return null;
        });
    }

    private static void press(String button) throws Exception {
        onEdt(() -> {
            ((Button) control(window, button)).press();
            return null;
        });
    }

    /** Presses a browse button and returns the sheet that it opened, once it has slid in. */
    private static FileBrowserSheet open(String button) throws Exception {
        press(button);
        FileBrowserSheet sheet = onEdt(() -> {
            // Searches from the last owned window backward, and fails the test if no sheet is
            // owned.
            for (int i = window.getOwnedWindowCount() - 1; i >= 0; i--) {
                if (window.getOwnedWindow(i) instanceof FileBrowserSheet) {
                    return (FileBrowserSheet) window.getOwnedWindow(i);
                }
            }
            throw new AssertionError("no file browser sheet");
        });
        // Waits while the sheet is sliding, for at most 100 checks 50 ms apart, about 5 seconds.
        // After that the sheet is returned even if it is still moving.
        for (int i = 0; i < 100 && onEdt(() -> sliding(sheet)); i++) {
            Thread.sleep(50);
        }
        return sheet;
    }

    /**
     * A TranslationDecorator on the sheet is taken as the sign that it is sliding, and none means
     * it is at rest.
     */
    private static boolean sliding(FileBrowserSheet sheet) {
        for (Decorator decorator : sheet.getDecorators()) {
            if (decorator instanceof TranslationDecorator) {
                return true;
            }
        }
        return false;
    }

    /** Selects the file on the sheet and closes it with OK. */
    private static void pick(FileBrowserSheet sheet, File file) throws Exception {
        onEdt(() -> {
            // Pointing the sheet at the file's folder is what makes the file listed and
            // selectable.
            sheet.setRootDirectory(file.getParentFile());
            return null;
        });
        // The folder's listing loads in the background and clears a selection made before it
        // ends, which disables OK, so the pick is made again until the sheet closes.
        close(sheet, () -> sheet.setSelectedFiles(new ArrayList<File>(file)), true);
    }

    /** Closes the sheet and waits for its closing slide to end. */
    private static void close(FileBrowserSheet sheet, Runnable before, boolean result) throws Exception {
        // Polls up to 100 times, 100 ms apart (about 10 seconds), while the sheet is open. The
        // isClosing check keeps close from being called again during the closing slide. before
        // runs just ahead of each close, so a selection cleared by the listing is redone on every
        // try.
        for (int i = 0; i < 100 && onEdt(sheet::isOpen); i++) {
            onEdt(() -> {
                if (!sheet.isClosing()) {
                    before.run();
                    sheet.close(result);
                }
                return null;
            });
            Thread.sleep(100);
        }
    }

    /** Closes every alert and returns the message of the newest, or null when none is open. */
    private static String closeAlerts() {
        String message = null;
        for (int i = window.getOwnedWindowCount() - 1; i >= 0; i--) {
            Window owned = window.getOwnedWindow(i);
            if (owned instanceof Alert) {
                // Only the first alert met, which is the last in the owned list, supplies the
                // message, but every alert is closed.
                message = message == null ? ((Alert) owned).getMessage() : message;
                owned.close();
            }
        }
        return message;
    }

    private static String status() throws Exception {
        return onEdt(() -> ((Label) control(window, "statusLabel")).getText());
    }

    /**
     * Reads the system clipboard as text, and throws if the clipboard holds no string.
     */
    private static String clipboard() throws Exception {
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }
}
