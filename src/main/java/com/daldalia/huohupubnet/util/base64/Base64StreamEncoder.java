/*
 * Encodes bytes as standard Base64 with the A–Z, a–z, 0–9, +, / alphabet and = padding, writing
 * straight to an OutputStream. Each three input bytes form a 24-bit word that yields four 6-bit
 * alphabet indexes, and a final one or two bytes are padded.
 */
package com.daldalia.huohupubnet.util.base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * base64编码器
 *
 */
public class Base64StreamEncoder implements StreamEncoder {

    protected final byte[] alphabet = {(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F',
            (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N',
            (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V',
            (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
            (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l',
            (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't',
            (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1',
            (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
            (byte) '+', (byte) '/'};

    protected byte padding = (byte) '=';

    /**
     * Indexed by the ASCII code of an alphabet character; every alphabet byte is below 128, so all
     * of them fit.
     */
    protected final byte[] decodeTable = new byte[128];

    public Base64StreamEncoder() {

        initDecodeTable();
    }

    @Override
    public int encode(byte[] in, int inPos, int inAvail, OutputStream out) throws IOException {

        int codeWord;
        // phase is the leftover byte count; for inAvail 5, phase is 2 and bulk is 3, so the loop
        // encodes one group and the tail handles two bytes.
        int phase = inAvail % 3;
        int bulk = inAvail - phase;
        for (int i = 0; i < bulk; i += 3) {
            // Adding 256 maps a negative Java byte to 0–255 (-1 becomes 255) before packing.
            codeWord = (in[inPos + i] >= 0) ? in[inPos + i] : in[inPos + i] + 256;
            codeWord <<= 8;
            codeWord |= (in[inPos + i + 1] >= 0) ? in[inPos + i + 1]
                    : in[inPos + i + 1] + 256;
            codeWord <<= 8;
            codeWord |= (in[inPos + i + 2] >= 0) ? in[inPos + i + 2]
                    : in[inPos + i + 2] + 256;
            // Bits 23–18, 17–12, 11–6 and 5–0 each select one output character.
            out.write(alphabet[(codeWord >>> 18) & 0x3f]);
            out.write(alphabet[(codeWord >>> 12) & 0x3f]);
            out.write(alphabet[(codeWord >>> 6) & 0x3f]);
            out.write(alphabet[codeWord & 0x3f]);
        }
        if (phase != 0) {
            codeWord = (in[inPos + bulk] >= 0) ? in[inPos + bulk]
                    : in[inPos + bulk] + 256;
            codeWord <<= 16;
            if (phase == 2) {
                codeWord |= ((in[inPos + bulk + 1] >= 0) ? in[inPos + bulk + 1]
                        : in[inPos + bulk + 1] + 256) << 8;
            }
            out.write(alphabet[(codeWord >>> 18) & 0x3f]);
            out.write(alphabet[(codeWord >>> 12) & 0x3f]);
            if (phase == 2) out.write(alphabet[(codeWord >>> 6) & 0x3f]);
            else out.write(padding);
            out.write(padding);
        }
        // Returns the number of characters written: for inAvail 5 that is 4 from the loop plus 4
        // for the padded tail, so 8.
        return (bulk / 3 * 4) + ((phase == 0) ? 0 : 4);
    }

    /**
     * 构建从字符到索引的解码表
     */
    protected void initDecodeTable() {

        for (int i = 0; i < alphabet.length; i++) decodeTable[alphabet[i]] = (byte) i;
    }
}
