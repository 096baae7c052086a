/*
 * Opens a file sheet for choosing the private key file and, when the user confirms exactly one
 * file, stores it in the owner's privateKeyFile and shows its path in the owner's label. The radio
 * state is read each time a file is filtered.
 */
package com.garrovo.encode;

import java.io.File;

import org.apache.pivot.collections.Sequence;
import org.apache.pivot.util.Filter;
import org.apache.pivot.wtk.Button;
import org.apache.pivot.wtk.ButtonPressListener;
import org.apache.pivot.wtk.FileBrowserSheet;
import org.apache.pivot.wtk.Sheet;
import org.apache.pivot.wtk.SheetCloseListener;

final class PrivateKeyBrowseListener implements ButtonPressListener {

    private My2c2pKeyEngine owner;

    PrivateKeyBrowseListener(final My2c2pKeyEngine owner) {
        this.owner = owner;
    }

    @Override
    public final void buttonPressed(Button button) {
        final FileBrowserSheet fileBrowserSheet = new FileBrowserSheet();
        fileBrowserSheet.setMode(FileBrowserSheet.Mode.OPEN);
        // Returning true disables a file, and hideDisabledFiles below hides it; directories always
        // return false and stay visible for navigation. Matching is case-sensitive, so key.PEM is
        // hidden in PEM mode.
        fileBrowserSheet.setDisabledFileFilter(new Filter<File>() {
            @Override
            public final boolean include(File file) {
                if (PrivateKeyBrowseListener.this.owner.pemRadio.isSelected()) {
                    if (file.isFile() && !file.getName().endsWith(".pem")) {
                        return true;
                    }

                } else if (file.isFile() && !file.getName().endsWith(".pfx")) {
                    return true;
                }
                return false;
            }

        });
        fileBrowserSheet.getStyles().put("hideDisabledFiles", true);
        fileBrowserSheet.open(owner, new SheetCloseListener() {
            @Override
            public final void sheetClosed(Sheet sheet) {
                if (sheet.getResult()) {
                    Sequence<File> files = fileBrowserSheet.getSelectedFiles();

                    // Cancelling, or selecting any number of files but one, keeps the earlier
                    // choice.
                    if (files.getLength() == 1) {
                        PrivateKeyBrowseListener.this.owner.privateKeyFile = files.get(0);
                        PrivateKeyBrowseListener.this.owner.privateKeyLabel.setText(files.get(0).toString());
                    }
                }
            }
        });
    }
}
