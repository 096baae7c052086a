package com.garrovo;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

/**
 * Makes the tests' own merchant keys once per run, in a temporary folder: a PFX with keytool, and a
 * PEM private key with its certificate with openssl. All of them use PASSWORD.
 */
public final class TestKeys {

    public static final String PASSWORD = "secret12";
    private static File dir;

    public static synchronized File dir() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("keys").toFile();
            run("keytool", "-genkeypair", "-alias", "merchant", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=merchant", "-validity", "30", "-storetype", "PKCS12",
                    "-keystore", file("merchant.pfx").getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-subj", "/CN=merchant", "-days", "30",
                    "-keyout", file("key.pem").getPath(), "-out", file("cert.crt").getPath(),
                    "-passout", "pass:" + PASSWORD);
        }
        return dir;
    }

    public static File file(String name) throws Exception {
        return new File(dir(), name);
    }

    /** The merchant PFX, opened with PASSWORD. Its entry is "merchant". */
    public static KeyStore pfx() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file("merchant.pfx"))) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed");
        }
    }
}
