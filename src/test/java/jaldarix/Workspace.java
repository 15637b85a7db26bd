package jaldarix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jaldarix.io.LCD;

import org.apache.commons.io.FileUtils;

/**
 * Prepares the tests' working folder (target/test-work) as the backend does for a machine: key,
 * encrypted settings, tracks of the test tone (41760 ms), playlists and schedule.
 */
public class Workspace {

    public static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * Empties conf, playlists, tracks and tmp and writes the key and the settings: A-E encrypted,
     * then the given plain lines.
     */
    public static void reset(String... settings) throws Exception {
        for (String dir : new String[] {"conf", "playlists", "tracks", "tmp"}) {
            FileUtils.deleteDirectory(new File(dir));
            new File(dir).mkdirs();
        }
        Files.write(new File("conf", "machine.key").toPath(), KEY);
        String[] values = {"A", "localhost", "B", "unused", "C", "client", "D", "secret", "E", "/srv"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i += 2) {
            sb.append(values[i]).append('=').append(encryptValue(values[i + 1], KEY)).append('\n');
        }
        for (String line : settings) {
            sb.append(line).append('\n');
        }
        write("conf/client.properties", sb.toString());
    }

    public static String encryptValue(String value, byte[] key) throws GeneralSecurityException {
        return java.util.Base64.getEncoder().encodeToString(encrypt(value.getBytes(StandardCharsets.UTF_8), key));
    }

    /**
     * 16-byte IV, then the AES/CBC/PKCS5Padding ciphertext. The IV is fixed so that results repeat.
     */
    public static byte[] encrypt(byte[] plain, byte[] key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 7);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(plain);
        byte[] result = Arrays.copyOf(iv, 16 + data.length);
        System.arraycopy(data, 0, result, 16, data.length);
        return result;
    }

    /**
     * Ten copies of the 4176 ms tone's frames, 41760 ms long: the player's progress moves in steps
     * of 8192 bytes of the file.
     */
    public static byte[] mp3() throws IOException {
        byte[] tone = Workspace.class.getResourceAsStream("/tone.mp3").readAllBytes();
        byte[] mp3 = new byte[tone.length * 10];
        for (int i = 0; i < 10; i++) {
            System.arraycopy(tone, 0, mp3, i * tone.length, tone.length);
        }
        return mp3;
    }

    public static void writeTrack(int id) throws Exception {
        Files.write(new File("tracks", id + ".bin").toPath(), encrypt(mp3(), KEY));
    }

    public static String track(int id, int fadeOutStart) {
        return "<track id=\"" + id + "\" author=\"Author " + id + "\" title=\"Title " + id + "\" duration=\"41760\""
                + " fadeInStart=\"0\" fadeInDuration=\"500\" fadeInHardness=\"1\" fadeOutStart=\"" + fadeOutStart
                + "\" fadeOutDuration=\"1000\" fadeOutHardness=\"1\"/>";
    }

    public static void writePlaylist(int id, String name, String... tracks) throws IOException {
        write("playlists/" + id + ".xml", "<playlist id=\"" + id + "\" name=\"" + name + "\">" + String.join("", tracks) + "</playlist>");
    }

    /**
     * A record of the weekday that is days after today.
     */
    public static String record(int days, String start, String end, int playlist) {
        int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1 + days) % 7;
        return "<record weekday=\"" + weekday + "\" start=\"" + start + "\" end=\"" + end + "\" playlist=\"" + playlist + "\"/>";
    }

    public static void writeSchedule(String... records) throws IOException {
        write("conf/schedule.xml", "<schedule>" + String.join("", records) + "</schedule>");
    }

    public static void write(String path, String text) throws IOException {
        Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An LCD driver that finds no port, as on a machine without a panel.
     */
    public static LCD lcdWithoutPanel() {
        System.setProperty("gnu.io.rxtx.SerialPorts", "/nonexistent/panel");
        return new LCD();
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
