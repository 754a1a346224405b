package nz.co.oblatec.geomastermobile.utilities;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class XOREncryption {

    /**
     * Decodes text written as Base64 of the UTF-8 bytes XOR-ed with the repeated UTF-8 bytes of
     * key.
     * @param text one line of Base64
     * @param key the phrase the bytes were XOR-ed with
     * @return the decoded string
     */
    public static String Decode(String text, String key) {
        byte[] data = Base64.decode(text, Base64.DEFAULT);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= keyBytes[i % keyBytes.length];
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
