/*
 * Encrypts and decrypts KMMs with AES-256 in 128-bit OFB mode under a static TEK. The 16-byte IV
 * is the current MI followed by the MI after one next() call, encrypted once with AES-ECB under
 * the TEK. Encryption takes the MI from the held generator and advances it, and records the MI,
 * algorithm ID and key ID in the preamble. Decryption rebuilds the same IV from the preamble's MI.
 */
package com.dorlatro.protocol.otar;

import com.dorlatro.protocol.otar.kmm.OtarAlgorithmId;
import com.dorlatro.protocol.otar.kmm.OtarKmm;
import com.dorlatro.protocol.otar.kmm.OtarKmmPreamble;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class OtarMessageCipherAesStrategy implements OtarMessageCipherStrategy {
	private int keyId;
	private Key tekKey;
	/**
	 * Advanced once per encrypt call, so consecutive messages get different MIs. Any caller
	 * sharing this generator sees it change.
	 */
	private OtarMessageIndicatorGenerator encMiGenerator;
	
	public OtarMessageCipherAesStrategy(final int keyId, final byte[] tek) throws OtarException {
		this(keyId, tek, new OtarMessageIndicatorGenerator());
	}	
	
	public OtarMessageCipherAesStrategy(final int keyId, final byte[] tek, final OtarMessageIndicatorGenerator encMiGenerator) throws OtarException {
		if (tek == null || tek.length == 0) {
			throw new IllegalArgumentException("TEK not specified");
		}
		if (tek.length * 8 != OtarAesParameters.k) {
			throw new IllegalArgumentException("TEK is not an acceptable AES key"+
					", accepting 256bit AES keys only");
		}
		if (encMiGenerator == null) {
			throw new IllegalArgumentException("MI generator not specified");
		}
		
		this.keyId = keyId;		
		tekKey = new SecretKeySpec(tek, "AES");
		this.encMiGenerator = encMiGenerator; 
	}

	public OtarKmmPreamble encrypt(final OtarKmm kmm) throws OtarException {
		if (kmm == null) {
			throw new IllegalArgumentException("KMM not specified");
		}

		OtarKmmPreamble kmmPreamble = new OtarKmmPreamble();
		kmmPreamble.getMiBlock().setAlgId(OtarAlgorithmId.AES);
		kmmPreamble.getMiBlock().setKeyId(keyId);
		// The MI payload is read before next() so the preamble carries the MI the IV starts from.
		kmmPreamble.getMiBlock().setMi(encMiGenerator.getMiPayload());

		byte[] mi = encMiGenerator.getMi();
		// next() clocks the LFSR 64 times. That gives the second half of the IV and leaves the
		// generator at the MI for the next message.
		encMiGenerator.next();
		byte[] miNext = encMiGenerator.getMi(); 
		
		byte[] iv = new byte[OtarAesParameters.M];
		// Two 8-byte MIs fill the 16-byte AES block.
		System.arraycopy(mi, 0, iv, 0, mi.length);
		System.arraycopy(miNext, 0, iv, mi.length, miNext.length);			

		try {
			Cipher ivCipher = Cipher.getInstance("AES/ECB/NoPadding");
			ivCipher.init(Cipher.ENCRYPT_MODE, tekKey);
			// The receiver recomputes this encrypted IV from the MI and the TEK, so the IV itself
			// is never placed in the preamble.
			byte[] ivCrypt = ivCipher.doFinal(iv);

			Cipher aesCipher = Cipher.getInstance("AES/OFB128/NoPadding");
			aesCipher.init(Cipher.ENCRYPT_MODE, tekKey, new IvParameterSpec(ivCrypt));
			// OFB with NoPadding gives ciphertext the same length as the serialized KMM.
			byte[] kmmCrypt = aesCipher.doFinal(kmm.asBytes());
			
			kmmPreamble.setBody(kmmCrypt);
			
			return kmmPreamble;
		}
		catch (GeneralSecurityException e) {
			throw new OtarException("Cannot encrypt KMM", e);
		}
	}
	
	public OtarKmm decrypt(final OtarKmmPreamble kmmPreamble) throws OtarException {
		if (kmmPreamble == null) {
			throw new IllegalArgumentException("KMM not specified");
		}		
		if (kmmPreamble.getMiBlock().getAlgId() != OtarAlgorithmId.AES) {
			throw new OtarException("KMM Preamble is not AES encrypted"+
					", algorithm ID: "+kmmPreamble.getMiBlock().getAlgId());
		}
		// The key ID must equal the alias given at construction, or this TEK would produce the
		// wrong keystream.
		if (kmmPreamble.getMiBlock().getKeyId() != keyId) {
			throw new OtarException("KMM Preamble using different AES TEK");
		}
		if (kmmPreamble.getBody() == null || kmmPreamble.getBody().length <= 0) {
			throw new OtarException("KMM Preamble does not carry encrypted data block");
		}
		
		byte[] body = kmmPreamble.getBody();
		// A new generator is seeded from the first 8 bytes of the preamble MI, so decryption never
		// changes the generator used for encryption.
		OtarMessageIndicatorGenerator miGenerator =
				new OtarMessageIndicatorGenerator(kmmPreamble.getMiBlock().getMi()); 
		byte[] mi = miGenerator.getMi();
		miGenerator.next();
		byte[] miNext = miGenerator.getMi(); 
		
		byte[] iv = new byte[OtarAesParameters.M];
		System.arraycopy(mi, 0, iv, 0, mi.length);
		System.arraycopy(miNext, 0, iv, mi.length, miNext.length);			

		try {
			Cipher ivCipher = Cipher.getInstance("AES/ECB/NoPadding");
			ivCipher.init(Cipher.ENCRYPT_MODE, tekKey);
			byte[] ivCrypt = ivCipher.doFinal(iv);

			Cipher aesCipher = Cipher.getInstance("AES/OFB128/NoPadding");
			// OFB decryption applies the same keystream as encryption, so this IV derivation must
			// match encrypt step for step.
			aesCipher.init(Cipher.DECRYPT_MODE, tekKey, new IvParameterSpec(ivCrypt));
			byte[] kmmBody = aesCipher.doFinal(body);
			
			return new OtarKmm(kmmBody);
		}
		catch (GeneralSecurityException e) {
			throw new OtarException("Cannot encrypt KMM", e);
		}
	}
	
}
