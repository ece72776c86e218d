/*
 * Encodes a whole byte array to Base64 bytes through one shared Base64StreamEncoder that writes
 * into an in-memory buffer.
 */
package com.daldalia.huohupubnet.util.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * base64工具类
 *
 */
public class Base64Utils {

    private static final StreamEncoder encoder = new Base64StreamEncoder();

    public static byte[] encodeBase64(byte[] data) {

        // The estimate is exact: 5 bytes give ((5+2)/3)*4 = 8 characters.
        int estimatedLength = ((data.length + 2) / 3) * 4;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(estimatedLength);
        try {
            encoder.encode(data, 0, data.length, baos);
        } catch (IOException e) {

            throw new RuntimeException("exception encoding base64 string: " + e);
        }
        return baos.toByteArray();
    }

}
