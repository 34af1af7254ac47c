// Stand-in for the host platform: temporary files, kept under the host's file folder (Host.fileFolder()); the URL
// of a file is its path. Files written are recorded (Host.record: file) for the run's output.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import stubhost.Host;

public class TempFileCache {
    /**
     * timeoutSeconds is ignored here, so the file stays until remove is called, whereas the
     * platform's temporary file cache drops it once the timeout passes.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            Path folder = Host.fileFolder().toPath().resolve(UUID.randomUUID().toString());
            Files.createDirectories(folder);
            String fileName = name == null || name.isEmpty() ? "file" : Paths.get(name.replace('\\', '/')).getFileName().toString();
            Path file = folder.resolve(fileName);
            Files.copy(in, file);
            String url = file.toAbsolutePath().toString();
            Host.record("file", url);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        return saveAsUrl(name, new ByteArrayInputStream(data), timeoutSeconds);
    }

    public boolean exists(String url) {
        return url != null && Files.isRegularFile(Paths.get(url));
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Paths.get(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void remove(String url) {
        try {
            Files.deleteIfExists(Paths.get(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
