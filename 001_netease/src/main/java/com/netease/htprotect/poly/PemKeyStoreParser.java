package com.netease.htprotect.poly;

import android.util.Base64;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a PrivateKeyEntry from a hex PKCS#8 EC key and PEM certificates found in XML. Parser,
 * certificates and privateKey are per-instance state reset on each call, so one instance must not
 * be shared across threads.
 */
public final class PemKeyStoreParser {
    private final XmlPullParser parser = Xml.newPullParser();
    private final CertificateFactory certificateFactory;
    private final List<Certificate> certificates = new ArrayList<>();
    private PrivateKey privateKey;

    public PemKeyStoreParser() throws CertificateException {
        certificateFactory = CertificateFactory.getInstance("X.509");
    }

    public KeyStore.PrivateKeyEntry parsePrivateKeyEntry(String xmlData, String hexKey) throws IOException {
        try {
            parser.setInput(new StringReader(xmlData));
            // Reset so a key or certificates from an earlier call cannot leak into this result.
            certificates.clear();
            privateKey = null;

            // 直接解析 hex 格式的私钥

            byte[] privateKeyBytes = hexToBytes(hexKey);
            // hexKey must be an even-length hex encoding of a DER PKCS#8 key. Bad hex throws
            // IllegalArgumentException, which is not wrapped in IOException.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            String algorithm = "EC";
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            privateKey = keyFactory.generatePrivate(keySpec);


            // Only the first Key element with algorithm "ecdsa" is read; any later ones are
            // ignored.
            readEcdsaKeyBlock();
        } catch (XmlPullParserException | GeneralSecurityException e) {
            throw new IOException(e);
        }
        // Also reached when there is no ecdsa Key element or no pem Certificate inside it.
        if (privateKey == null || certificates.isEmpty()) {
            throw new IOException("No key or certificate found");
        }

        // The chain order follows the order of Certificate elements in the document.
        Certificate[] certArray = certificates.toArray(new Certificate[0]);
        return new KeyStore.PrivateKeyEntry(privateKey, certArray);
    }

    private void readEcdsaKeyBlock() throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                String algorithm = parser.getAttributeValue(null, "algorithm");
                if ("Key".equals(tagName) && "ecdsa".equals(algorithm)) {
                    // Moves to the first child. nextTag throws if non-whitespace text comes first.
                    parser.nextTag();
                    while (!(parser.getEventType() == XmlPullParser.END_TAG && "Key".equals(parser.getName()))) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            String pemTag = parser.getAttributeValue(null, "format");
                            if ("Certificate".equals(parser.getName()) && "pem".equals(pemTag)) {
                                // The PEM body is expected as the text directly inside the
                                // Certificate element.
                                parser.next();
                                addCertificate(parser.getText());
                                parser.next(); // 移动到下一个标签
                            } else {
                                parser.next();
                            }
                        } else {
                            parser.next();
                        }
                    }
                    return; // 完成解析
                }
            }
        }
    }


    private void readCertificates() throws IOException, XmlPullParserException {
        while (!(parser.getEventType() == XmlPullParser.END_TAG && "Key".equals(parser.getName()))) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String pemTag = parser.getAttributeValue(null, "format");
                if ("Certificate".equals(parser.getName()) && "pem".equals(pemTag)) {
                    parser.next();
                    addCertificate(parser.getText());
                    parser.next(); // 移动到下一个标签
                } else {
                    parser.next();
                }
            } else {
                parser.next();
            }
        }
    }

    private static PrivateKey parsePrivateKey(String hexKey) throws GeneralSecurityException {
        byte[] privateKeyBytes = hexToBytes(hexKey);

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
        String algorithm = "EC";
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * Accepts upper or lower case. For example "0aFf" gives {0x0a, (byte) 0xff}. An odd length or
     * a non-hex character throws IllegalArgumentException.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Hex string length must be even");
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high == -1 || low == -1) {
                throw new IllegalArgumentException("Invalid hex character in string");
            }
            data[i / 2] = (byte) ((high << 4) | low);
        }
        return data;
    }

    /**
     * Drops blank lines and armour lines starting with '-', keeping only the base64 body.
     * Base64.DEFAULT accepts the newlines between lines.
     */
    private static byte[] pemToDer(String pem) {
        StringBuilder sb = new StringBuilder();
        for (String line : pem.split(Pattern.quote("\n"))) {
            line = line.trim();
            if (!line.isEmpty() && line.charAt(0) != '-') {
                sb.append(line).append("\n");
            }
        }
        return Base64.decode(sb.toString(), Base64.DEFAULT);
    }

    /**
     * A CertificateException becomes an IOException, but an IllegalArgumentException from bad
     * base64 propagates unwrapped.
     */
    private void addCertificate(String pemCertificate) throws IOException {
        try {
            byte[] der = pemToDer(pemCertificate);
            ByteArrayInputStream input = new ByteArrayInputStream(der);
            Certificate certificate = certificateFactory.generateCertificate(input);
            certificates.add(certificate);
        } catch (CertificateException e) {
            throw new IOException(e);
        }
    }
}
