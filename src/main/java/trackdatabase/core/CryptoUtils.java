package trackdatabase.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Decrypts the values of client.properties and the track files with the machine's AES key
 * (conf/machine.key, 16 bytes). Both hold a 16-byte IV followed by the AES/CBC/PKCS5Padding
 * ciphertext; a value is that Base64 encoded.
 */
public class CryptoUtils {

    private static Logger logger = Logger.getLogger(CryptoUtils.class.getName());
    private static final int IV_LENGTH = 16;

    /**
     * A missing value or one that is not Base64 fails like a wrong key.
     */
    public static String decrypt(String value, File keyFile) throws GeneralSecurityException, IOException {
        if (value == null) {
            throw new GeneralSecurityException("No encrypted value");
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(value.trim());
        } catch (IllegalArgumentException ex) {
            throw new GeneralSecurityException("Encrypted value is not Base64", ex);
        }
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted value too short");
        }
        Cipher cipher = cipher(keyFile, data);
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * A wrong key or a damaged file comes back as an IOException.
     */
    public static void decryptFile(File in, File out, File keyFile) throws IOException {
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
            byte[] iv = new byte[IV_LENGTH];
            if (is.readNBytes(iv, 0, IV_LENGTH) < IV_LENGTH) {
                throw new IOException("Encrypted file too short: " + in.getName());
            }
            Cipher cipher = cipher(keyFile, iv);
            byte[] buffer = new byte[65536];
            int len;
            while ((len = is.read(buffer)) > -1) {
                byte[] part = cipher.update(buffer, 0, len);
                if (part != null) {
                    os.write(part);
                }
            }
            os.write(cipher.doFinal());
        } catch (GeneralSecurityException ex) {
            throw new IOException("Cannot decrypt " + in.getName(), ex);
        }
        logger.trace("Decrypted " + in.getName() + " to " + out.getName());
    }

    private static Cipher cipher(File keyFile, byte[] iv) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES"),
                new IvParameterSpec(iv, 0, IV_LENGTH));
        return cipher;
    }
}
