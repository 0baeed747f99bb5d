/*
 * Holds two unrelated helpers. One encrypts strings with AES in CBC mode; the output is Base64 of
 * a random 16-byte IV followed by the cipher text. The other searches a GATT's discovered services
 * for a characteristic. decrypt always uses getKey, so text round-trips only when encrypt was
 * given that same key.
 */
package util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Looks up GATT characteristics and keeps the PIN encrypted (AES/CBC, Base64 of IV and cipher text).
 */
public final class GattHelper {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static SecretKey getKey() throws Exception {
        // SHA-256 yields 32 bytes, so the key is AES-256, and the same fixed input gives the same
        // key on every call.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.telrato".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    public static String encrypt(String plain, SecretKey key) throws Exception {
        byte[] iv = new byte[16];
        // A fresh IV on each call, so the same plain text encrypts differently each time; the IV
        // travels in the first 16 bytes of the output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String text) throws Exception {
        byte[] in = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 decoded bytes are the IV and the rest is cipher text. Input shorter than
        // that, or cipher text sealed under another key, makes this throw.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    /**
     * The characteristic with that UUID among the gatt's services, or null.
     */
    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String uuid) {
        UUID wanted = UUID.fromString(uuid);
        // Services are searched in the order getServices returns them, and the first match wins.
        for (BluetoothGattCharacteristic characteristic : getCharacteristics(gatt)) {
            if (wanted.equals(characteristic.getUuid())) {
                return characteristic;
            }
        }
        return null;
    }

    public static ArrayList<BluetoothGattCharacteristic> getCharacteristics(BluetoothGatt gatt) {
        ArrayList<BluetoothGattCharacteristic> list = new ArrayList<>();
        for (BluetoothGattService service : gatt.getServices()) {
            list.addAll(service.getCharacteristics());
        }
        return list;
    }
}
