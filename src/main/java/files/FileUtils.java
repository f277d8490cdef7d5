package files;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    public static String readText(final File file, final Charset charset) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    public static File resolve(final File parent, final String child) {
        return new File(parent, child);
    }

    public static void writeText(final OutputStream stream, final String text, final Charset charset) throws IOException {
        stream.write(text.getBytes(charset));
    }
}
