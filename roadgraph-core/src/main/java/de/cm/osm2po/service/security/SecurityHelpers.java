/*
 * Static cryptography helpers over the standard JCA and JSSE providers: MD5 digests, MD5withRSA
 * signatures, RSA key pairs and raw RSA exponentiation, DESede encryption with key-to-bytes
 * conversion, X.509 certificate loading, and PKCS12 or JKS key store access. Loading the class
 * first installs a JVM-wide default SSL socket factory and turns on redirect following for
 * HttpURLConnection. The key store loaders feed createSSLContextTLS, and getKeystoreCert feeds
 * extractKeystoreCert. The remaining methods keep no state between calls.
 */
package de.cm.osm2po.service.security;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Helpers for Cryptography. 
 *
 */
public class SecurityHelpers {

	static {
 
		// Runs once when the class is loaded; any failure is rethrown unchecked, so class
		// initialisation fails and none of the helpers becomes usable.
		try {
			// Default trust managers validate server certificates against the platform trust store
			SSLContext sc = SSLContext.getInstance("SSL"); 
			// Null key managers mean this context offers no client certificate.
			sc.init(null, null, new java.security.SecureRandom()); 
			// Applies to every HttpsURLConnection created later in the JVM that does not set its
			// own factory, not only to callers of this class.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			// This is also a static, JVM-wide setting for all connections created afterwards.
			HttpURLConnection.setFollowRedirects(true);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}
	
	private SecurityHelpers() {}
	
	/**
	 * Creates a TLS context whose key managers use the keys found in the given key store.
	 * 	
	 * @param p12KsUrl KeyStore in PKCS12 Format (*.p12) 
	 * @param ksPass KeyStore Password
	 */
	public static SSLContext createSSLContextTLS(URL p12KsUrl, String ksPass) throws Exception {
			
		// The store password is reused below as the password of every private key entry, so keys
		// protected by a different password cannot be unlocked here.
		final KeyStore keystore = loadKeyStorePKCS12(p12KsUrl, ksPass);
		
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keystore, ksPass.toCharArray());
		
		final SSLContext sslContext = SSLContext.getInstance("TLS");
	    // Null trust managers and random source make the context use the platform defaults; only
	    // the key side comes from the store.
	    sslContext.init(kmf.getKeyManagers(), null, null);
		
		return sslContext;
	}
		
	public static byte[] createDigestMD5(byte[] bytes) throws Exception {
		final MessageDigest md = MessageDigest.getInstance("MD5");
		return md.digest(bytes);
	}
	
	public static KeyPair createKeyPairRSA() throws Exception {
		final SecureRandom ran = new SecureRandom(); 
		final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit modulus, so signatures from these keys are 128 bytes long.
		keyGen.initialize(1024, ran);
		return keyGen.generateKeyPair();
	}

	public static byte[] createSignatureMD5RSA(byte[] bytes, PrivateKey privateKey) throws Exception {
		final Signature sig = Signature.getInstance("MD5withRSA");
		sig.initSign(privateKey);
		sig.update(bytes);
		return sig.sign();
	}
	
	/**
	 * Returns false for a signature that does not match; a malformed signature may raise
	 * SignatureException instead, which propagates to the caller.
	 */
	public static boolean verifySignatureMD5RSA(byte[] bytes, byte[] signature, PublicKey publicKey) throws Exception {
		final Signature sig = Signature.getInstance("MD5withRSA");
		sig.initVerify(publicKey);
		sig.update(bytes);
		return sig.verify(signature);
	} 
	
	public static byte[] encryptDESede(SecretKey key, byte[] bytes) throws Exception {
		// The transformation names only the algorithm, so mode and padding are the provider
		// defaults; decryptDESede uses the same string, and with the same key it reverses this.
		final Cipher cipher = Cipher.getInstance("DESede");  
		cipher.init(Cipher.ENCRYPT_MODE, key);
	    return cipher.doFinal(bytes);
	}
	
	public static byte[] decryptDESede(SecretKey key, byte[] bytes) throws Exception {
		final Cipher cipher = Cipher.getInstance("DESede");  
		cipher.init(Cipher.DECRYPT_MODE, key);
	    return cipher.doFinal(bytes);
	}
	
	/**
	 * Textbook RSA: the input is read as an integer m and the result is m^e mod n, with no
	 * padding. Calling it with one key of a pair and then with the other recovers the number,
	 * though not always the same byte array.
	 */
	public static byte[] cryptRSA(byte[] bytes, Key key) throws Exception {
		
		// Signum 1 reads the bytes as unsigned big-endian, so {0x80} is 128, not -128.
		final BigInteger source = new BigInteger(1, bytes);
		
		BigInteger exponent = null;
		BigInteger modulus = null;
		BigInteger crypted = null;
				
		if (key instanceof PublicKey) {
			final RSAPublicKey pubKey = (RSAPublicKey)key;
			exponent = pubKey.getPublicExponent();
			modulus = pubKey.getModulus();
		} else {
			// Any key that is not a PublicKey is cast to RSAPrivateKey, so other key types end in
			// ClassCastException.
			final RSAPrivateKey privKey = (RSAPrivateKey)key;
			exponent = privKey.getPrivateExponent();
			modulus = privKey.getModulus();
		} 

		crypted = source.modPow(exponent, modulus);
		
		// toByteArray gives the minimal two's-complement form: leading zero bytes of an input are
		// lost on a round trip, and a result whose top bit is set gains a 0x00 byte, e.g. 200
		// becomes {0x00, 0xC8}.
		return crypted.toByteArray();
	}
	
	public static SecretKey createSecretKeyDESede() throws Exception {
		final KeyGenerator keyGen = KeyGenerator.getInstance("DESede"); 
		return keyGen.generateKey();
	}
	
	/**
	 * Inverse of bytes2SecretKeyDESede; yields the 24 raw key bytes so a key can be stored and
	 * rebuilt.
	 */
	public static byte[] secretKey2BytesDESede(SecretKey key) throws Exception {
		final SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
		final DESedeKeySpec keyspec = (DESedeKeySpec) keyfactory.getKeySpec(key, DESedeKeySpec.class);  
		return keyspec.getKey();
	}
	
	public static SecretKey bytes2SecretKeyDESede(byte[] bytes) throws Exception {
		// DESedeKeySpec takes the first 24 bytes, ignores any beyond them and throws
		// InvalidKeyException if fewer are given.
		final DESedeKeySpec keyspec = new DESedeKeySpec(bytes);
		final SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
		return keyfactory.generateSecret(keyspec);
	}
	

	public static Certificate loadCertX509(URL url) throws Exception {
		final CertificateFactory cf = CertificateFactory.getInstance("X509");
		final InputStream is = url.openStream();
		final Certificate cert = cf.generateCertificate(is);
		is.close();
		return cert;
	}
	
	
	/**
	 * Creates a file <code>to</code> and fills it with the encoded certificate found in the key store under the
	 * key identified by <code>alias</code>.
	 * 	
	 * @param ks KeyStore
	 * @param alias Key Alias
	 * @param to Target certificate (*.cer, *.crt)
	 */
	public static void extractKeystoreCert(KeyStore ks, String alias, File to) throws Exception {
		
		// The alias must exist; otherwise getCertificate returns null and getEncoded cannot be
		// called.
		final Certificate cert = getKeystoreCert(ks, alias);
		final byte[] certBytes = cert.getEncoded();
		// Creates or truncates the target and writes raw DER bytes, not PEM text.
		final OutputStream os = new FileOutputStream(to); 
		os.write(certBytes);
		os.close();
	}
	
	
	/**
	 * Shared loader for the PKCS12 and JKS variants; ksSpec goes straight to KeyStore.getInstance.
	 */
	private static KeyStore loadKeyStore(String ksSpec, URL url, String ksPass) throws Exception {
		final InputStream is = url.openStream();
		final KeyStore ks = KeyStore.getInstance(ksSpec);
		// The password is used to check the store's integrity, so a wrong one makes load throw.
		ks.load(is, ksPass.toCharArray());
		is.close();
		return ks;
		
	}
	
	public static KeyStore loadKeyStorePKCS12(URL url, String ksPass) throws Exception {
		return loadKeyStore("PKCS12", url, ksPass);
	}
	
	public static KeyStore loadKeyStoreJKS(URL url, String ksPass) throws Exception {
		return loadKeyStore("JKS", url, ksPass);
	}
	
	
	public static Certificate getKeystoreCert(KeyStore ks, String alias) throws Exception {
		return ks.getCertificate(alias);
		
	}

	public static PrivateKey getKeystoreKey(KeyStore ks, String alias, String keyPass) throws Exception {
		// Returns null for an unknown alias; an entry holding a non-private key fails the cast.
		return (PrivateKey)ks.getKey(alias, keyPass.toCharArray());
	}
}
