/*
 * Decrypts a framed message in which the first byte gives the length of the public key that
 * follows and the remaining bytes are ciphertext. A fixed salt is built from
 * KeySchedule.LABEL_PREFIX followed by three bytes. The salt, the recipient secret and the public
 * key feed the key derivation. The derived key, the public key, the ciphertext and the label's
 * bytes then go to the cipher's open step.
 */
package ad.bridge;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.nio.charset.Charset;
import java.util.Arrays;

public abstract class PayloadDecoder {

    /**
     * Used to turn the key label into bytes for the open step.
     */
    public static final Charset charset = Charset.forName(StringFog.decrypt("", ""));

    /** Reads a length-prefixed header, derives a key from it and decrypts the remaining bytes. */
    public static byte[] decryptPayload(byte[] message, KeyInfo keys, KeySchedule cipher) {
        if (message.length < 29) {
            throw new IllegalArgumentException(MessageText.complete("", "",
                    new StringBuilder().append(StringFog.decrypt("", "")).append(message.length)));
        }

        {
            int pubKeyLen = message[0] & 0xFF;
            int publicKeyEnd = 1 + pubKeyLen;
            // For example, a first byte of 0x41 gives 65 key bytes at indexes 1 to 65, so the
            // ciphertext starts at index 66; a length that points past the end is rejected.
            if (publicKeyEnd > message.length) {
                throw new IllegalArgumentException(StringFog.decrypt("", ""));
            }

            byte[] publicKey  = Arrays.copyOfRange(message, 1, publicKeyEnd);
            byte[] ciphertext = Arrays.copyOfRange(message, publicKeyEnd, message.length);
            if (ciphertext.length < 16) {
                throw new IllegalArgumentException(StringFog.decrypt("", ""));
            }

            byte[] saltUtf8 = KeySchedule.LABEL_PREFIX;
            byte[] salt = new byte[saltUtf8.length + 3];
            System.arraycopy(saltUtf8, 0, salt, 0, saltUtf8.length);
            salt[saltUtf8.length]     = 0x00;
            salt[saltUtf8.length + 1] = 0x01;
            salt[saltUtf8.length + 2] = 0x02;

            byte[] key = cipher.deriveKey(keys.secret, publicKey, salt);

            return cipher.open(key, publicKey, ciphertext, keys.label.getBytes(charset));
        }

    }
}
