/*
 * strongSwan's store ignores the alias given to engineSetCertificateEntry and names each entry
 * after the certificate; this stub files the certificate under the alias it is given.
 */
package org.strongswan.android.security;

import com.blankj.utilcode.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * Replacement for strongSwan's local certificate store (not served): certificate entries only,
 * each kept DER-encoded in a file named after its alias under the app's files.
 */
public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {

    private File dir() {
        File dir = new File(Utils.getApp().getFilesDir(), "certificates");
        dir.mkdirs();
        return dir;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        File file = new File(dir(), alias);
        if (!file.isFile()) {
            return null;
        }
        try {
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        } catch (IOException | CertificateException e) {
            return null;
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        File file = new File(dir(), alias);
        return file.isFile() ? new Date(file.lastModified()) : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("only certificates are stored");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("only certificates are stored");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        try (OutputStream out = new FileOutputStream(new File(dir(), alias))) {
            out.write(cert.getEncoded());
        } catch (Exception e) {
            throw new KeyStoreException(e);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) {
        new File(dir(), alias).delete();
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(Arrays.asList(dir().list()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return new File(dir(), alias).isFile();
    }

    @Override
    public int engineSize() {
        return dir().list().length;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (String alias : dir().list()) {
            if (cert.equals(engineGetCertificate(alias))) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        // every entry is written when it is set
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        // entries are read from their files when asked for
    }
}
