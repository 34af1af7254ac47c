// Stand-in for the host platform: Java serialization to Base64 text, gzip text, deep copies.
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

public class ObjectSerialUtil {
    public static String toByteSerialized(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
                oos.writeObject(obj);
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("not serializable: " + obj.getClass().getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text))) {
            @Override
            protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader() != null
                        ? Thread.currentThread().getContextClassLoader() : ObjectSerialUtil.class.getClassLoader());
            }
        }) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("cannot deserialize: " + e, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T obj) {
        if (obj == null) {
            return null;
        }
        if (!(obj instanceof Serializable)) {
            throw new IllegalArgumentException("not serializable: " + obj.getClass().getName());
        }
        return (T) deSerializedBytes(toByteSerialized(obj));
    }

    /** Gzip text marked "#gzip#" (callers such as TemplateModelJSONUtil.parseSheetManager test for the mark). */
    public static String compress4GZip(String text) {
        return text == null ? null : GZIP_MARK + GZIPUtils.zipAndBase64(text);
    }

    public static String uncompress4GZip(String text) {
        return GZIPUtils.unZipAndBase64(text != null && text.startsWith(GZIP_MARK) ? text.substring(GZIP_MARK.length()) : text);
    }

    private static final String GZIP_MARK = "#gzip#";

    /** Text that was compressed with compress4GZip comes back uncompressed; other text as it is. */
    public static String uncompress(String text) {
        if (text == null || text.isEmpty() || text.startsWith("{") || text.startsWith("[")) {
            return text;
        }
        if (text.startsWith(GZIP_MARK)) {
            return uncompress4GZip(text);
        }
        try {
            byte[] data = Base64.getDecoder().decode(text);
            if (data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
                return GZIPUtils.uncompressToString(data);
            }
        } catch (IllegalArgumentException e) {
            // not Base64
        }
        return text;
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }
}
