package org.strongswan.android.security;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * Replacement for strongSwan's certificate import (not served): stores the bundled VPN CA
 * certificate asset in the local certificate KeyStore.
 */
public class CertificateUtils {

    public static final String CA_ASSET = "vpn_ca.crt";
    public static final String CA_ALIAS = "local:vpn_ca";

    public static void importMyCertificate(Context context) {
        try (InputStream in = context.getAssets().open(CA_ASSET)) {
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
            KeyStore store = KeyStore.getInstance("LocalCertificateStore");
            store.load(null, null);
            store.setCertificateEntry(CA_ALIAS, cert);
        } catch (Exception e) {
            throw new IllegalStateException("CA certificate import failed", e);
        }
    }
}
