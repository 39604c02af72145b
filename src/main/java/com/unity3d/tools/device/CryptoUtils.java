/*
 * Static crypto and encoding helpers: MD5 hex digests of strings, byte arrays and files, Base64
 * without line wrapping, DES/ECB/PKCS5 encryption and decryption, and a seeded XOR scramble.
 * Helpers do not throw on failure. They log through Logger and return an empty string, or null for
 * the DES and Base64-decode byte results. The string helpers convert to bytes before calling the
 * byte-array helpers, so each algorithm is implemented in one place.
 */
package com.unity3d.tools.device;

import android.text.TextUtils;
import android.util.Base64;

import com.unity3d.tools.device.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptoUtils {
    private static final String TAG = "";


    private static final String EMPTY_STRING = "";
    private static final String CHARSET = "UTF-8";

    /**
     * Groups the DES algorithm and transformation names with the key and digest constant used by
     * the one-argument overloads.
     */
    interface CryptoConstants {
        String ALGORITHM = "DES";
        String TRANSFORMATION = "DES/ECB/PKCS5Padding";
        String EMPTY_VALUE = "";
    }

    /**
     * Lowercase two-digit hex per byte, for example 0x0A becomes "0a". Callers uppercase the
     * result themselves when asked to.
     */
    private static String bytesToHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte aB : b) {
            String stmp = Integer.toHexString(aB & 0xFF);
            if (stmp.length() == 1) {
                sb.append("0");
                sb.append(stmp);
            } else {
                sb.append(stmp);
            }
        }
        return sb.toString();
    }


    /**
     * XORs the UTF-8 bytes of the string with a bit stream derived from the seed.
     */
    public static String transformString(String s1, int seed) {
        // A null or empty input is returned as it is. A failure returns null. The scrambled bytes
        // are turned back into a String with the platform default charset.
        String result = s1;

        if (s1 != null && !TextUtils.isEmpty(s1)) {
            try {
                byte[] data = s1.getBytes(CHARSET);
                scrambleBytes(data, seed);
                result = new String(data);
            } catch (Throwable t) {
               Logger.error(TAG, EMPTY_STRING, t);
                result = null;
            }
        }

        return result;
    }

    /**
     * XORs the bytes in place with a pseudo-random bit stream derived from the seed.
     */
    public static void scrambleBytes(byte[] data, int seed) {
        // Because the mask stream depends only on the seed and the byte position, calling this
        // twice with the same seed restores the original bytes.
        if (data == null || data.length == 0) {
            return;
        }

        int len = data.length;
        int s = seed;

        // mix up seed, s=mixup(seed)
        for (int i = 0; i < 64; i++) {
            s = s << 1;
            int b3 = s >> 3 & 0x01;
            int b15 = s >> 15 & 0x01;
            int j = b3 ^ b15 ^ (s >> 23 & 0x01) ^ (s >> 7 & 0x01);
            if (1 == j) {
                s = s | 0x01;
            }
        }

        for (int i = 0; i < len; i++) {
            byte mask = 0;
            // Builds one mask byte by taking bit 31 of the state into the mask's low bit and
            // shifting the mask left, then advancing the register with the same feedback rule as
            // the warm-up.
            for (int k = 0; k < 8; k++) {
                if (1 == ((s >> 31) & 0x01)) {
                    mask = (byte) (mask | 0x01);
                }
                mask = (byte) (mask << 1);
                s = s << 1;
                int b3 = s >> 3 & 0x01;
                int b15 = s >> 15 & 0x01;
                int j = b3 ^ b15 ^ (s >> 23 & 0x01) ^ (s >> 7 & 0x01);
                if (1 == j) {
                    s = s | 0x01;
                }
            }
            data[i] = (byte) (data[i] ^ mask);
        }
    }

    public static String md5(String s) {
        return md5Hex(s, false);
    }

    public static String md5(byte[] data) {
        return md5Hex(data, false);
    }

    /**
     * Hashes the UTF-8 bytes of the string. A null string or any failure gives an empty result.
     */
    public static String md5Hex(String s, boolean uppercase) {
        String s1;
        try {
            s1 = md5Hex(s.getBytes(CHARSET), uppercase);
        } catch (Throwable t) {
          Logger.error(TAG, t);
            s1 = EMPTY_STRING;
        }

        return s1;
    }

    /**
     * Hex-encodes the digest, then uppercases it only when asked. On failure the result is an
     * empty string, which stays empty after toUpperCase.
     */
    public static String md5Hex(byte[] data, boolean uppercase) {
        MessageDigest md5;
        String s1;
        try {
            md5 = MessageDigest.getInstance(CryptoConstants.EMPTY_VALUE);
            md5.update(data);
            byte[] hash = md5.digest();
            s1 = bytesToHex(hash);
        } catch (Throwable t) {
          Logger.error(TAG, t);
            s1 = EMPTY_STRING;
        }

        return uppercase ? s1.toUpperCase() : s1;
    }

    public static String base64Encode(byte[] bt) {
        String s1;

        try {
            // NO_WRAP produces a single line with no line breaks.
            s1 = Base64.encodeToString(bt, Base64.NO_WRAP);
        } catch (Throwable t) {
          Logger.error(TAG, t);
            s1 = EMPTY_STRING;
        }

        return s1;
    }

    public static String base64DecodeString(byte[] bt) {
        String s1;

        try {
            // The decoded bytes become a String in the platform default charset. Bad Base64 input
            // is caught and gives an empty string.
            byte[] b1 = Base64.decode(bt, Base64.NO_WRAP);
            s1 = new String(b1);

            if (TextUtils.isEmpty(s1)) {
                s1 = EMPTY_STRING;
            }
        } catch (Throwable t) {
          Logger.error(TAG, t);
            s1 = EMPTY_STRING;
        }

        return s1;
    }

    public static byte[] base64Decode(String s1) {
        byte[] dest;
        try {
            // Returns null on malformed input or a null string, so callers must null-check the
            // result.
            dest = Base64.decode(s1, Base64.NO_WRAP);
        } catch (Throwable t) {
          Logger.error(TAG, t);
            dest = null;
        }

        return dest;
    }

    /**
     * des encrypt for string
     */
    public static byte[] desEncrypt(String message) {
        return desEncrypt(message.getBytes(), CryptoConstants.EMPTY_VALUE);
    }

    /**
     * des decrypt for bytes array
     */
    public static byte[] desDecrypt(byte[] message) {
        return desDecrypt(message, CryptoConstants.EMPTY_VALUE);
    }

    /**
     * DES encryption for bytes array
     */
    public static byte[] desEncrypt(byte[] message, String key) {
        // DESKeySpec reads the first 8 bytes of the key's platform-default encoding. A shorter key
        // throws and gives null, like any other failure. ECB with PKCS5 padding means equal 8-byte
        // plaintext blocks encrypt to equal ciphertext blocks.
        byte[] encrypted = null;
        try {
            DESKeySpec keySpec = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance(CryptoConstants.ALGORITHM);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(CryptoConstants.TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            encrypted = cipher.doFinal(message);
        } catch (Throwable e) {
          Logger.warn(TAG, e.getMessage());
        }
        return encrypted;
    }

    public static byte[] desDecrypt(String message, String key) {
        // The ciphertext bytes come from the string's platform-default encoding, so only strings
        // that carried the raw cipher bytes unchanged decrypt correctly.
        return desDecrypt(message.getBytes(), key);
    }

    /**
     * DES Decoding for bytes array
     */
    public static byte[] desDecrypt(byte[] message, String key) {
        // Returns null on any Exception: a short key, a message whose length is not a multiple of
        // 8, or bad padding such as a wrong key produces.
        byte[] decrypted = null;
        try {
            DESKeySpec keySpec = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance(CryptoConstants.ALGORITHM);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(CryptoConstants.TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            decrypted = cipher.doFinal(message);
        } catch (Exception e) {
          Logger.warn(TAG, e.getMessage());
        }
        return decrypted;
    }

	public static String md5(File file) {
		return md5Hex(file, false);
	}

	public static String md5Hex(File file, boolean uppercase) {
		int len = 0;
		byte[] buffer = new byte[1024];
		FileInputStream in = null;
		String s1;
		try {
			in = new FileInputStream(file);
			MessageDigest md5 = MessageDigest.getInstance("");
			// Feeds the digest in 1 KB chunks, so memory stays flat for large files. The loop
			// stops when read returns -1 at end of file.
			while ((len = in.read(buffer)) > 0) {
				md5.update(buffer, 0, len);
			}
			byte[] hash = md5.digest();
			s1 = bytesToHex(hash);
		} catch (Exception e) {
			Logger.error(TAG, e);
			s1 = "";
		} finally {
			// Runs on both paths, so the file handle is released even when opening or hashing
			// fails.
			FileUtil.closeQuietly(in);
		}
		return uppercase ? s1.toUpperCase() : s1;
	}
}
