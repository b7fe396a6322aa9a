/*
 * Computes and checks a 13-byte AES MAC frame on KMMs. The MAC is a CBC-MAC-style chain of
 * single-block AES-ECB encryptions over the serialized KMM followed by a five-byte suffix. Its key
 * is derived per payload length by wrapping the TEK under itself. Both generateMac and verifyMac
 * blank the KMM's MAC, serialize the KMM, patch its length bytes to include the MAC frame and call
 * getMac. Both restore the KMM's MAC fields if that fails.
 */
package com.dorlatro.protocol.otar;

import com.dorlatro.protocol.otar.kmm.OtarAlgorithmId;
import com.dorlatro.protocol.otar.kmm.OtarKmm;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES MAC implementation
 * 
 * 
 */
class OtarMessageAutheticatorAesStrategy implements
		OtarMessageAutheticatorStrategy {
	/**
	 * The frame is 8 truncated MAC bytes plus the five-byte suffix.
	 */
	private static final int MAC_FRAME_SIZE = 13;

	private Key tekKey;
	/**
	 * Fixed per instance by keyId. The suffix is appended both to the MAC input and to the MAC
	 * frame.
	 */
	private byte[] macFrameSuffix;
	private byte[] macNull;

	private Key getDerivedMacKey(final int payloadLength) throws OtarException {
		// L / 5 gives 8 bytes, the KW initial value size. Every byte is zero except the last,
		// which holds the low 8 bits of the payload length. So each length gives a different key,
		// and lengths that differ by a multiple of 256 share one.
		byte[] iv = new byte[OtarAesParameters.L / 5];
		byte[] derivedKey = null;
		Arrays.fill(iv, (byte) 0);
		iv[iv.length - 1] = (byte) (payloadLength & 0xFF);

		try {
			Cipher aesCipher = Cipher.getInstance("AES/KW/NoPadding");
			aesCipher.init(Cipher.WRAP_MODE, tekKey, new IvParameterSpec(iv));
			// Wrapping the 32-byte TEK yields 40 bytes. Dropping the first 8 leaves a 32-byte AES
			// key.
			derivedKey = aesCipher.wrap(tekKey);
			derivedKey = Arrays.copyOfRange(derivedKey, iv.length, derivedKey.length);

			return new SecretKeySpec(derivedKey, "AES");
		} catch (GeneralSecurityException e) {
			throw new OtarException("Cannot derive the MAC key", e);
		}
	}

	public byte[] getMac(final byte[] macPayload) throws OtarException {
		try {
			// The count rounds up, so a 37-byte payload gives 3 blocks of 16.
			int blockCount = macPayload.length / OtarAesParameters.M;
			if (macPayload.length % OtarAesParameters.M != 0) {
				++blockCount;
			}

			byte[][] blocks = new byte[blockCount][OtarAesParameters.M];
			for (int i = 0; i < blockCount; ++i) {
				// copyOfRange fills positions past the end of the payload with zeros, so a partial
				// final block is zero-padded.
				blocks[i] = Arrays.copyOfRange(macPayload, i * OtarAesParameters.M, i
						* OtarAesParameters.M
						+ OtarAesParameters.M);
			}

			Key macKey = getDerivedMacKey(macPayload.length);
			byte mac[] = new byte[OtarAesParameters.M];
			Arrays.fill(mac, (byte) 0);

			// Encrypting one block at a time in ECB, with the XOR chaining done by hand, gives a
			// CBC-MAC with a zero IV.
			Cipher aesCipher = Cipher.getInstance("AES/ECB/NoPadding");
			aesCipher.init(Cipher.ENCRYPT_MODE, macKey);

			// XOR into the all-zero array simply copies the first block in as the chain start.
			for (int m = 0; m < mac.length; ++m) {
				mac[m] = (byte) (mac[m] ^ blocks[0][m]);
			}

			for (int i = 0; i < blockCount; ++i) {
				// Each update turns 16 bytes into 16 bytes. The next block is XORed in before the
				// following encryption, but nothing is XORed after the last one.
				mac = aesCipher.update(mac);

				if (i < blockCount - 1) {
					for (int m = 0; m < mac.length; ++m) {
						mac[m] = (byte) (mac[m] ^ blocks[i + 1][m]);
					}
				}
			}
			
			// Keeps the first 13 - 5 = 8 bytes of the final chain value.
			mac = Arrays.copyOfRange(mac, 0, MAC_FRAME_SIZE - macFrameSuffix.length);
			
			return mac;

		} catch (GeneralSecurityException e) {
			throw new OtarException("Cannot generate MAC", e);
		}
	}

	public OtarMessageAutheticatorAesStrategy(int keyId, final byte[] tek)
			throws OtarException {
		if (tek == null || tek.length == 0) {
			throw new IllegalArgumentException("TEK not specified");
		}

		if (tek.length * 8 != OtarAesParameters.k) {
			throw new IllegalArgumentException(
					"TEK is not an acceptable AES key"
							+ ", accepting 256bit AES keys only");
		}

		macFrameSuffix = new byte[5];
		macFrameSuffix[0] = 8;
		macFrameSuffix[1] = (byte) (OtarAlgorithmId.AES.value() & 0xFF); // AES
		macFrameSuffix[2] = (byte) ((keyId >> 8) & 0xFF); // TEK Alias
		macFrameSuffix[3] = (byte) (keyId & 0xFF);
		macFrameSuffix[4] = 64;

		macNull = new byte[0];
		this.tekKey = new SecretKeySpec(tek, "AES");
	}

	public OtarKmm generateMac(final OtarKmm kmm) throws OtarException {
		if (kmm == null) {
			throw new IllegalArgumentException("KMM not specified");
		}
		
		final int kmmMacKind = kmm.getMacKind();
		final byte[] kmmMac = kmm.getMac();
		
		try {
			// The original kind and MAC were saved above so the catch block can put them back.
			kmm.setMacKind(2);
			kmm.setMac(macNull);
			
			byte[] payload = kmm.asBytes();
			byte[] macPayload = new byte[payload.length + macFrameSuffix.length];
			System.arraycopy(payload, 0, macPayload, 0, payload.length);
			System.arraycopy(macFrameSuffix, 0, macPayload, payload.length,
					macFrameSuffix.length);
			
			// Bytes 1 and 2 are overwritten big-endian with the message length plus the 13-byte
			// MAC frame. For example, a message length of 40 writes 0x00 0x35.
			int messageLen = kmm.getMessageLen() + MAC_FRAME_SIZE;			
			macPayload[1] = (byte) ((messageLen >> 8) & 0xFF);
			macPayload[2] = (byte) (messageLen & 0xFF);
			
			byte[] mac = getMac(macPayload);
			byte[] macFrame = new byte[mac.length + macFrameSuffix.length];
			System.arraycopy(mac, 0, macFrame, 0, mac.length);
			System.arraycopy(macFrameSuffix, 0, macFrame, mac.length,
					macFrameSuffix.length);
			
			// The frame is the 8-byte MAC followed by the suffix, 13 bytes in all.
			kmm.setMac(macFrame);
			
			return kmm;
		}
		catch (OtarException e) {
			kmm.setMacKind(kmmMacKind); // Roll back
			kmm.setMac(kmmMac);
			
			throw e;
		}
	}

	public boolean verifyMac(final OtarKmm kmm) throws OtarException {
		if (kmm == null) {
			throw new IllegalArgumentException("KMM not specified");
		}

		// Any MAC kind other than 2 is an error rather than a mismatch.
		if (kmm.getMacKind() != 2) {
			throw new OtarException("KMM not using enhanced MAC");
		}

		byte[] kmmMac = kmm.getMac();
		
		// A frame of the wrong length counts as a mismatch, not an error.
		if (kmmMac.length != MAC_FRAME_SIZE) { // Is OTAR MAC?
			return false;
		}
		// Index 9 is the second suffix byte, the algorithm ID, since it follows the 8 MAC bytes.
		// Indexes 10 and 11 hold the TEK alias.
		if (kmmMac[9] != macFrameSuffix[1]) { // Is AES MAC algorithm?
			throw new OtarException("KMM not using AES MAC");
		}
		if (kmmMac[10] != macFrameSuffix[2] || kmmMac[11] != macFrameSuffix[3]) { // Is same OTAR MAC TEK?			
			throw new OtarException("KMM using different AES MAC TEK");
		}
		
		boolean isMatch = true;
		
		try {
			// The MAC kind is left unchanged because it was already checked to be 2.
			kmm.setMac(macNull);
			
			byte[] payload = kmm.asBytes();
			byte[] macPayload = new byte[payload.length + macFrameSuffix.length];
			System.arraycopy(payload, 0, macPayload, 0, payload.length);
			System.arraycopy(macFrameSuffix, 0, macPayload, payload.length,
					macFrameSuffix.length);
			
			int messageLen = kmm.getMessageLen() + MAC_FRAME_SIZE;			
			macPayload[1] = (byte) ((messageLen >> 8) & 0xFF);
			macPayload[2] = (byte) (messageLen & 0xFF);
			
			byte[] mac = getMac(macPayload);
			
			// Compares the 8 computed bytes with the start of the received frame.
			for (int i = 0; i < mac.length; ++i) {
				isMatch = mac[i] == kmmMac[i];
				if (isMatch == false) {
					break;
				}
			}
			
			// Puts the received frame back so the KMM is left as it was passed in.
			kmm.setMac(kmmMac);
		}
		catch (OtarException e) {
			kmm.setMac(kmmMac);			
			
			throw e;
		}
		
		return isMatch;
	}
}
