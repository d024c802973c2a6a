/*
 * Checks SecurityHelpers against JDK crypto: a known MD5 digest, RSA signing and raw encryption
 * round trips, and a DESede key that is turned into bytes and back. A PKCS12 keystore made on the
 * fly with the running JDK's keytool is used to load a certificate, a private key and a TLS
 * SSLContext, and a wrong password must fail.
 */
package de.cm.osm2po.service.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.HexFormat;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityHelpersTest {

    @Test
    void md5() throws Exception {
        // This is the well-known MD5 digest of the ASCII string "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
                HexFormat.of().formatHex(SecurityHelpers.createDigestMD5("abc".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    void rsaSignVerifyAndRawCrypt() throws Exception {
        KeyPair kp = SecurityHelpers.createKeyPairRSA();
        byte[] data = "route 66".getBytes(StandardCharsets.UTF_8);
        byte[] sig = SecurityHelpers.createSignatureMD5RSA(data, kp.getPrivate());
        assertTrue(SecurityHelpers.verifySignatureMD5RSA(data, sig, kp.getPublic()));
        // Flipping a single bit of the signed data must make verification fail.
        data[0] ^= 1;
        assertFalse(SecurityHelpers.verifySignatureMD5RSA(data, sig, kp.getPublic()));

        // Raw RSA must change the value, and decrypting with the private key must give back the
        // same bytes.
        byte[] plain = BigInteger.valueOf(123456789L).toByteArray();
        byte[] crypted = SecurityHelpers.cryptRSA(plain, kp.getPublic());
        assertNotEquals(new BigInteger(plain), new BigInteger(crypted));
        assertArrayEquals(plain, SecurityHelpers.cryptRSA(crypted, kp.getPrivate()));
        byte[] highBit = {(byte) 0x80, 1, 2};
        crypted = SecurityHelpers.cryptRSA(highBit, kp.getPublic());
        // A leading 0x80 would make a signed BigInteger negative. Reading both sides with signum 1
        // compares unsigned magnitudes, so a sign byte added or dropped in the round trip does not
        // affect the check.
        assertEquals(new BigInteger(1, highBit), new BigInteger(1, SecurityHelpers.cryptRSA(crypted, kp.getPrivate())));
    }

    @Test
    void desedeRoundTrip() throws Exception {
        SecretKey key = SecurityHelpers.createSecretKeyDESede();
        byte[] data = "Grüße aus der Tiefe des Graphen".getBytes(StandardCharsets.UTF_8);
        byte[] enc = SecurityHelpers.encryptDESede(key, data);
        // ISO_8859_1 maps every byte to one char, so the cipher text can be searched for the plain
        // word.
        assertFalse(new String(enc, StandardCharsets.ISO_8859_1).contains("Tiefe"));
        byte[] raw = SecurityHelpers.secretKey2BytesDESede(key);
        // A DESede key is 24 bytes, three 8-byte DES keys.
        assertEquals(24, raw.length);
        SecretKey back = SecurityHelpers.bytes2SecretKeyDESede(raw);
        assertArrayEquals(data, SecurityHelpers.decryptDESede(back, enc));
    }

    @Test
    void pkcs12KeyStore(@TempDir File dir) throws Exception {
        File ks = new File(dir, "ks.p12");
        // This makes a 2048-bit RSA key with a self-signed certificate, valid for 2 days, under
        // alias "test". The store and the key share the password "secret".
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret",
                "-dname", "CN=test", "-validity", "2").redirectErrorStream(true).start();
        // Output is read before waitFor so the process cannot stall on a full pipe. If keytool
        // fails, the output becomes the assert message.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);

        KeyStore store = SecurityHelpers.loadKeyStorePKCS12(ks.toURI().toURL(), "secret");
        Certificate cert = SecurityHelpers.getKeystoreCert(store, "test");
        assertEquals("X.509", cert.getType());
        PrivateKey key = SecurityHelpers.getKeystoreKey(store, "test", "secret");
        byte[] data = {1, 2, 3};
        assertTrue(SecurityHelpers.verifySignatureMD5RSA(data,
                SecurityHelpers.createSignatureMD5RSA(data, key), cert.getPublicKey()));

        File cer = new File(dir, "test.cer");
        SecurityHelpers.extractKeystoreCert(store, "test", cer);
        // The certificate written to the .cer file must load back equal to the one in the store.
        assertEquals(cert, SecurityHelpers.loadCertX509(cer.toURI().toURL()));

        SSLContext ctx = SecurityHelpers.createSSLContextTLS(ks.toURI().toURL(), "secret");
        assertEquals("TLS", ctx.getProtocol());

        assertThrows(Exception.class, () -> SecurityHelpers.loadKeyStorePKCS12(ks.toURI().toURL(), "wrong"));
        assertThrows(Exception.class, () -> SecurityHelpers.createSSLContextTLS(ks.toURI().toURL(), "wrong"));
    }
}
