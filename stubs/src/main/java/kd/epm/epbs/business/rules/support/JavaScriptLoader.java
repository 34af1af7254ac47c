// Stand-in for the host platform: reads a script shipped as a class path resource (UTF-8); a missing resource gives "".
package kd.epm.epbs.business.rules.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class JavaScriptLoader {
    public static String getStringFromResources(String path) {
        try (InputStream in = JavaScriptLoader.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }
}
