/*
 * Tests PemKeyStoreParser on keybox XML built in memory. The parser picks the ecdsa Key element,
 * takes its private key from a hex string passed alongside, and returns a PrivateKeyEntry whose
 * chain follows the Certificate elements in document order. Certificate fixtures are read from
 * test resources under /keybox/. A document without an ecdsa key is refused with IOException, and
 * malformed hex with IllegalArgumentException.
 */
package com.netease.htprotect.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.netease.htprotect.poly.PemKeyStoreParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboxTest {

    /** Made with openssl: an EC key, its certificate and the root that signed it. */
    private static String fixture(String name) throws IOException {
        // The text is trimmed so that a trailing newline in a resource file doesn't land inside
        // the certificate text or the hex.
        try (InputStream in = KeyboxTest.class.getResourceAsStream("/keybox/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * An rsa Key comes first, so the parser has to skip it to reach the requested algorithm.
     */
    private static String keybox(String algorithm, String... certificates) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<AndroidAttestation><Keybox DeviceID=\"t1\">\n");
        xml.append("<Key algorithm=\"rsa\"><PrivateKey format=\"pem\">unused</PrivateKey></Key>\n");
        // This PrivateKey text is not a key, so the key bytes can only come from the hex argument.
        xml.append("<Key algorithm=\"").append(algorithm).append("\">\n<PrivateKey format=\"pem\">in hexKey</PrivateKey>\n");
        // The count comes from the varargs length, so it always matches the Certificate elements
        // appended.
        xml.append("<CertificateChain><NumberOfCertificates>").append(certificates.length).append("</NumberOfCertificates>\n");
        for (String certificate : certificates) {
            xml.append("<Certificate format=\"pem\">\n").append(certificate).append("\n</Certificate>\n");
        }
        return xml.append("</CertificateChain></Key></Keybox></AndroidAttestation>\n").toString();
    }

    @Test
    public void theEntryHoldsTheKeyAndTheChainInDocumentOrder() throws Exception {
        String hexKey = fixture("leaf-key.hex");
        KeyStore.PrivateKeyEntry entry = new PemKeyStoreParser()
                .parsePrivateKeyEntry(keybox("ecdsa", fixture("leaf.pem"), fixture("root.pem")), hexKey);

        // The encoded key must equal BigInteger's two's-complement bytes of the hex value, so a
        // value whose top bit is set gains a leading zero byte.
        assertArrayEquals(new BigInteger(hexKey, 16).toByteArray(), entry.getPrivateKey().getEncoded());
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Certificate[] chain = entry.getCertificateChain();
        assertEquals(2, chain.length);
        // Certificates compare by encoded form, so chain[0] must be the leaf and chain[1] the
        // root.
        assertEquals(factory.generateCertificate(new ByteArrayInputStream(fixture("leaf.pem").getBytes())), chain[0]);
        assertEquals(factory.generateCertificate(new ByteArrayInputStream(fixture("root.pem").getBytes())), chain[1]);
    }

    @Test
    public void noEcdsaKeyOrBadHexIsRefused() throws Exception {
        PemKeyStoreParser parser = new PemKeyStoreParser();
        try {
            parser.parsePrivateKeyEntry(keybox("rsa", fixture("leaf.pem")), fixture("leaf-key.hex"));
            fail("a keybox without an ecdsa key was read");
        } catch (IOException expected) {
        }
        try {
            // "g" is not a hex digit, so this hex is rejected.
            parser.parsePrivateKeyEntry(keybox("ecdsa", fixture("leaf.pem")), "0g12");
            fail("bad hex was read");
        } catch (IllegalArgumentException expected) {
        }
    }
}
