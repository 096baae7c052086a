/*
 * Starts the program through Main.main and checks the window's first state: it is open, PFX mode
 * is chosen, the public-key row is hidden, the password is masked and the result area is
 * read-only. It then shuts the application down through Pivot and checks that shutdown returns
 * false and that the window is closed. Started subclasses ApplicationContext only to reach its
 * protected applications list, and the first entry is taken as the application that Main started.
 */
package com.garrovo.encode;

import static com.garrovo.encode.Ui.control;
import static com.garrovo.encode.Ui.onEdt;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.pivot.wtk.Application;
import org.apache.pivot.wtk.ApplicationContext;
import org.apache.pivot.wtk.BoxPane;
import org.apache.pivot.wtk.RadioButton;
import org.apache.pivot.wtk.TextArea;
import org.junit.Test;

public class MainTest {

    /** Gives the test the application object that Pivot started. */
    private abstract static class Started extends ApplicationContext {
        static Application application() {
            return applications.get(0);
        }
    }

    @Test
    public void mainOpensTheWindowAndShutdownClosesIt() throws Exception {
        Main.main(new String[0]);
        My2c2pKeyEngine window = Ui.window();

        assertTrue(onEdt(() -> window.isOpen()));
        assertTrue(onEdt(() -> ((RadioButton) control(window, "pfxRadio")).isSelected()));
        assertFalse(onEdt(() -> window.pemRadio.isSelected()));
        assertFalse(onEdt(() -> ((BoxPane) control(window, "publicKeyPane")).isVisible()));
        assertTrue(onEdt(() -> window.passwordInput.isPassword()));
        assertFalse(onEdt(() -> ((TextArea) control(window, "resultArea")).isEditable()));

        assertFalse("shutdown goes on", onEdt(() -> Started.application().shutdown(false)));
        assertFalse(onEdt(() -> window.isOpen()));
    }
}
