package org.strongswan.android.security;

import java.security.Provider;

/**
 * Replacement for strongSwan's provider (not served): offers the KeyStore type
 * "LocalCertificateStore", whose certificates persist in the app's files.
 */
public class LocalCertificateKeyStoreProvider extends Provider {

    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "Local certificate key store");
        put("KeyStore.LocalCertificateStore", LocalCertificateKeyStoreSpi.class.getName());
    }
}
