/*
 * Turns a request body into the bytes sent: bodies over 65536 bytes are gzipped and Base64-wrapped
 * in a JSON envelope. Raw input over MAX_RAW, or wire output over MAX_WIRE, throws IOException.
 */
package cn.renvatra.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

final class AccountWire {
    static final int MAX_WIRE = 5242880;
    static final int MAX_RAW = 20987904;

    static byte[] encode(byte[] raw) throws IOException {
        if (raw.length > MAX_RAW) {
            throw new IOException("SNAPSHOT_TOO_LARGE");
        }
        byte[] wire = raw;
        // Larger bodies are gzipped and wrapped in a small JSON envelope.
        if (raw.length > 65536) {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
                gzip.write(raw);
            }
            wire = ("{\"encoding\":\"gzip+base64\",\"payload\":\""
                + Base64.getEncoder().encodeToString(compressed.toByteArray())
                + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        // Checked after wrapping, so a large body that compresses poorly can pass MAX_RAW and
        // still fail here.
        if (wire.length > MAX_WIRE) {
            throw new IOException("SNAPSHOT_TOO_LARGE");
        }
        return wire;
    }
}
