package com.lanvaro.vpn.host;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's credential storage (KeyChain): it holds the one PKCS12 file that the
 * system property vpn.client.p12 names (password vpn.client.p12.password), and the picker answers
 * with that file's alias, as a user picking that one certificate would.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {

    private static KeyStore store() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("vpn.client.p12"))) {
            ks.load(in, password());
        }
        return ks;
    }

    private static char[] password() {
        return System.getProperty("vpn.client.p12.password", "changeit").toCharArray();
    }

    /**
     * Android's KeyChain shows a picker and answers the callback later on another thread; this
     * stub answers at once on the caller's thread with the first alias, ignoring key types,
     * issuers, host, port and suggested alias.
     */
    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response,
            String[] keyTypes, Principal[] issuers, String host, int port, String alias) {
        String chosen = null;
        try {
            chosen = store().aliases().nextElement();
        } catch (Exception e) {
            e.printStackTrace();
        }
        response.alias(chosen);
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) throws Exception {
        Certificate[] chain = store().getCertificateChain(alias);
        return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) throws Exception {
        return (PrivateKey) store().getKey(alias, password());
    }

    @Implementation
    protected static boolean isBoundKeyAlgorithm(String algorithm) {
        return false;
    }
}
