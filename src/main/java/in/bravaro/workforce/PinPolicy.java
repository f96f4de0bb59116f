package in.bravaro.workforce;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The app PIN's rules: exactly six ASCII digits, stored only as a salted PBKDF2 hash in Base64.
 */
final class PinPolicy {
    private PinPolicy() { }
    static boolean valid(String code) { return code != null && code.matches("[0-9]{6}"); }
    static String hash(String code, byte[] salt) throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
            new PBEKeySpec(code.toCharArray(), salt, 20_000, 256)).getEncoded();
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }
}
