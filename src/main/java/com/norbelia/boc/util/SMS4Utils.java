/*
 * Encrypts and decrypts strings with the SM4 cipher from Bouncy Castle. Both public methods route
 * through crypt, which builds a fresh padded cipher per call, so calls share no state. Text is
 * UTF-8 on both sides. Decryption returns null, after logging, when the final block fails the
 * padding check.
 */
package com.norbelia.boc.util;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 国密SM4加解密（ECB模式，PKCS7填充，16字节密钥）
 */
public class SMS4Utils {
    private static final String TAG = SMS4Utils.class.getSimpleName();

    private SMS4Utils() {
        // prevent instantiation
        throw new AssertionError();
    }

    public static byte[] encodeSMS4(String plainText, byte[] key) {
        return crypt(true, plainText.getBytes(StandardCharsets.UTF_8), key);
    }

    public static String decodeSMS4toString(byte[] cipherText, byte[] key) {
        byte[] out = crypt(false, cipherText, key);
        return out == null ? null : new String(out, StandardCharsets.UTF_8);
    }

    private static byte[] crypt(boolean encrypt, byte[] input, byte[] key) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        // SM4 keys are 16 bytes, and init rejects other lengths.
        cipher.init(encrypt, new KeyParameter(key));
        // getOutputSize is an upper bound. Encrypting 20 bytes needs 32 (two blocks, 12 of them
        // padding), and a 16-byte input also needs 32 because a full pad block is added.
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        int len = cipher.processBytes(input, 0, input.length, out, 0);
        try {
            // doFinal writes the last block and, when decrypting, strips the padding. A bad pad
            // raises InvalidCipherTextException.
            len += cipher.doFinal(out, len);
        } catch (InvalidCipherTextException e) {
            L.e(TAG, "SM4 failed: " + e.getMessage());
            return null;
        }
        // Trims the buffer to the bytes actually written. For example, 32 bytes of ciphertext from
        // a 20-byte text decrypt back to 20.
        return Arrays.copyOf(out, len);
    }
}
