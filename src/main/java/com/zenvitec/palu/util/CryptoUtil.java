/*
 * Encrypts a string with AES in CBC mode and returns the ciphertext as a Base64 string.
 * encryptAESString turns the key string into a fixed 32-byte AES key through getKey, encrypts the
 * UTF-8 bytes of the text, and passes the ciphertext to newBase64Encode, a hand-written Base64
 * encoder. Every failure is caught, so callers get an empty string instead of an exception.
 */
package com.zenvitec.palu.util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
    /**
     * Index i of this table is the character for the 6-bit value i. newBase64Encode reads it as
     * bytes, one byte per character.
     */
    private final static String base64EncodeString = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Each group of 3 input bytes (24 bits) becomes 4 output characters of 6 bits each.
     */
    private static final int BASE64_UNIT_SIZE = 4;
    private static final int BINARY_UNIT_SIZE = 3;

    /**
     * Takes the text first and the key second, then swaps them for encryptAESString. An empty
     * result means an empty key, empty text or a failure during encryption.
     */
    public static String encryptBASE64String(String text, String kk) {
        String s = "";
        try {
            s = CryptoUtil.encryptAESString(kk, text);
        } catch (Exception ex) {
        }
        return s;
    }

    //暗号化　AES(256bit Key、CBC PKCS7Padding)
    public static String encryptAESString(String kk, String plainText) {
        String s = "";
        // A null or empty key or text returns "" without touching the cipher.
        if (kk == null || kk.length() == 0) {
            return s;
        }

        if (plainText == null || plainText.length() == 0) {
            return s;
        }

        try {
            //32ByteKeyの作成
            SecretKeySpec sks = getKey(kk);

            String ss = plainText;
            byte[] plaintext = ss.getBytes("UTF8");
            // 16 bytes is the AES block size, which is the IV length that CBC mode requires.
            byte[] iv = new byte[16];
            //IV,初期化ベクター、暗号化アルゴリズムの追加パラメータ
            //CBC(Cipher Block Chaining)
            Arrays.fill(iv, (byte) 0x00);	//IVをzeroクリア
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            //トランスフォーメーションの指定
            String transformationString = "AES/CBC/PKCS7Padding";
            // PKCS7 padding extends the plaintext to the next multiple of 16 bytes. For example,
            // 15 text bytes give 16 bytes of ciphertext and exactly 16 text bytes give 32.
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(transformationString);
            //モードの指定 ENCRYPT_MODE 暗号用モード
            cipher.init(Cipher.ENCRYPT_MODE, sks, ivParameterSpec);
            //本体
            byte[] ciphertext = cipher.doFinal(plaintext);
            //string encoding
            String base64 = newBase64Encode(ciphertext);
            s = base64;
        } catch (Exception ex) {
        }

        return s;
    }

    /**
     * 32byte 256bit鍵の作成
     *
     * @param kk 鍵文字列（32byteを超える分は切り捨て、不足分はzero埋め）
     * @return AES鍵
     * @throws UnsupportedEncodingException
     */
    private static SecretKeySpec getKey(String kk) throws UnsupportedEncodingException {
        // 32 bytes gives a 256-bit AES key.
        int keysize = 32;
        byte[] keybyte = new byte[keysize];
        Arrays.fill(keybyte, (byte) 0x00);	//鍵をzeroクリア

        //鍵
        byte[] keys = kk.getBytes("UTF-8");
        // Length is counted in UTF-8 bytes, not characters. "abc" fills the first 3 bytes and
        // leaves the other 29 at zero, while a 40-byte key keeps only its first 32 bytes.
        int len = keys.length;
        if (len > keysize) {
            len = keysize;
        }
        System.arraycopy(keys, 0, keybyte, 0, len);
        SecretKeySpec sks = new SecretKeySpec(keybyte, "AES");
        return sks;
    }

    /**
     * Base64エンコード
     *
     * @param inputByte エンコードするバイト列
     * @return Base64文字列
     */
    private static String newBase64Encode(byte[] inputByte) {
        byte[] dispBytes = base64EncodeString.getBytes();
        // Example: a 16-byte ciphertext gives 5 full groups and a remainder of 1, so the output
        // holds (5 + 1) × 4 = 24 characters, the last two of them padding.
        int maxArrayIndex = inputByte.length / BINARY_UNIT_SIZE;
        int remain = inputByte.length % BINARY_UNIT_SIZE;
        byte[] outputBytes = new byte[(maxArrayIndex + (remain != 0 ? 1 : 0)) * BASE64_UNIT_SIZE];
        int i = 0;


        int index = 0;
        // Runs while a complete 3-byte group remains, that is, while i + 2 is still a valid index.
        while (i + 3 - 1 < inputByte.length) {
            // The masks take the bits of the signed Java byte before shifting, so a negative byte
            // still gives a table index from 0 to 63.
            outputBytes[index++] = dispBytes[(inputByte[i] & 0xFC) >> 2];
            outputBytes[index++] = dispBytes[((inputByte[i] & 0x03) << 4) | ((inputByte[i + 1] & 0xF0) >> 4)];
            outputBytes[index++] = dispBytes[((inputByte[i + 1] & 0x0F) << 2) | ((inputByte[i + 2] & 0xC0) >> 6)];
            outputBytes[index++] = dispBytes[inputByte[i + 2] & 0x3F];
            i += 3;
        }

        // Two leftover bytes hold 16 bits. They become three characters, the third built from the
        // low 4 bits shifted left by 2, followed by one '=' (0x3D) pad.
        if (i + 1 < inputByte.length) {
            outputBytes[index++] = dispBytes[(inputByte[i] & 0xFC) >> 2];
            outputBytes[index++] = dispBytes[((inputByte[i] & 0x03) << 4) | ((inputByte[i + 1] & 0xF0) >> 4)];
            outputBytes[index++] = dispBytes[((inputByte[i + 1] & 0x0F) << 2)];
            outputBytes[index] = 0x3D;

        } else if (i < inputByte.length) {
            // One leftover byte becomes two characters, the second built from its low 2 bits
            // shifted left by 4, followed by "==".
            outputBytes[index++] = dispBytes[(inputByte[i] & 0xFC) >> 2];
            outputBytes[index++] = dispBytes[((inputByte[i] & 0x03) << 4)];
            outputBytes[index++] = 0x3D;
            outputBytes[index] = 0x3D;
        }

        String gg = "";
        try {
            // The output contains only ASCII bytes, so decoding it as UTF-8 keeps one character
            // per byte.
            gg = new String(outputBytes, "UTF-8");
        } catch (Exception ee) {
        }

        return gg;
    }
}
