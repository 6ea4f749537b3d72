// Stand-in for the agent's own class: file helpers.
package com.zenrano.xcommon.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class CFileUtils {
    /**
     * A missing file is no error.
     */
    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static String quoteFilePath(String filePath) {
        return "\""+filePath+"\"";
    }

    public static String getFilePathWithValidSeparator(String filePath) {
        return filePath.replace('\\', File.separatorChar).replace('/', File.separatorChar);
    }

    public static String FileToString(File file, String encoding) {
        try {
            return new String(Files.readAllBytes(file.toPath()), encoding);
        }
        catch(IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
