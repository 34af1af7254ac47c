// Stand-in for the host platform: gzip plus Base64 for text (the gzip bytes serialized to Base64, as the callers that
// read them with SerializationUtils.deSerializeFromBase64 expect).
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.serialization.SerializationUtils;

public class GZIPUtils {
    public static byte[] compress(String text) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String uncompressToString(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String zipAndBase64(String text) {
        return text == null ? null : SerializationUtils.serializeToBase64(compress(text));
    }

    public static String unZipAndBase64(String base64) {
        return base64 == null || base64.isEmpty() ? base64 : uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(base64));
    }
}
