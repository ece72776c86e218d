/*
 * Contract for encoders that write an encoded slice of a byte array to a stream.
 */
package com.daldalia.huohupubnet.util.base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 流编码器
 *
 */
public interface StreamEncoder {

    public int encode(byte[] in, int inPos, int inAvail, OutputStream out) throws IOException;
}
