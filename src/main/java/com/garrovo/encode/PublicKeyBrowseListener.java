/*
 * Opens a file sheet with no type filter for choosing the certificate file used in PEM mode; if
 * the user confirms exactly one file, it is stored in the owner's publicKeyFile and its path is
 * shown in the owner's label.
 */
package com.garrovo.encode;

import java.io.File;

import org.apache.pivot.collections.Sequence;
import org.apache.pivot.wtk.Button;
import org.apache.pivot.wtk.ButtonPressListener;
import org.apache.pivot.wtk.FileBrowserSheet;
import org.apache.pivot.wtk.Sheet;
import org.apache.pivot.wtk.SheetCloseListener;

final class PublicKeyBrowseListener implements ButtonPressListener {

    private My2c2pKeyEngine owner;

    PublicKeyBrowseListener(final My2c2pKeyEngine owner) {
        this.owner = owner;
    }

    @Override
    public final void buttonPressed(Button button) {
        final FileBrowserSheet fileBrowserSheet = new FileBrowserSheet();
        fileBrowserSheet.setMode(FileBrowserSheet.Mode.OPEN);
        fileBrowserSheet.open(owner, new SheetCloseListener() {
            @Override
            public final void sheetClosed(Sheet sheet) {
                if (sheet.getResult()) {
                    Sequence<File> files = fileBrowserSheet.getSelectedFiles();

                    // Cancelling, or selecting any number of files but one, leaves the earlier
                    // file and label as they were.
                    if (files.getLength() == 1) {
                        PublicKeyBrowseListener.this.owner.publicKeyFile = files.get(0);
                        PublicKeyBrowseListener.this.owner.publicKeyLabel.setText(owner.publicKeyFile.toString());
                    }
                }
            }
        });
    }
}
