/*
 * Prints the running Java version, then hands the arguments to Pivot's desktop context, which
 * starts My2c2pKeyEngine.
 */
package com.garrovo.encode;

import org.apache.pivot.wtk.DesktopApplicationContext;

public class Main {

    public static void main(String[] args) {
        try {
            System.out.println("Java Version : " + System.getProperty("java.version"));
        } catch (Exception ex) {
        }
        DesktopApplicationContext.main(My2c2pKeyEngine.class, args);
    }
}
