package util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based codes (RFC 6238 over HMAC-SHA1, six digits) and where the current cycle stands.
 */
public final class TimeUtil {

    /**
     * Seconds left in the current cycle of cycleTime seconds, cycles counted from the epoch.
     */
    public static long getOffsetSeconds(String cycleTime) {
        long cycle = Long.parseLong(cycleTime);
        return cycle - (System.currentTimeMillis() / 1000L) % cycle;
    }

    public static String generateCode(String secureKey, String cycleTime) throws Exception {
        return generateCode(secureKey, cycleTime, System.currentTimeMillis());
    }

    /**
     * The code of the cycle that holds timeMillis, keyed by the secure key's bytes.
     */
    public static String generateCode(String secureKey, String cycleTime, long timeMillis) throws Exception {
        long step = timeMillis / 1000L / Long.parseLong(cycleTime);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secureKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format(Locale.US, "%06d", binary % 1000000);
    }

    /**
     * The same code keyed by the login id followed by the phone number.
     */
    public static String generateOtp(String loginId, String phoneNumber, String cycleTime) throws Exception {
        return generateCode(loginId + phoneNumber, cycleTime);
    }
}
