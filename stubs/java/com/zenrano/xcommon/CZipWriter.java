// Stand-in for the agent's own class: writes a zip archive, on java.util.zip.
package com.zenrano.xcommon;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CZipWriter {
    private String zipPath;

    public CZipWriter(String zipPath) {
        this.zipPath=zipPath;
    }

    /**
     * Adds every file under the folder, subfolders included, with its path relative to it. The
     * archive is complete when this returns.
     */
    public void zipFolder(String folderPath) throws IOException {
        Path folder=Paths.get(folderPath);
        List<Path> files;
        try(Stream<Path> walk=Files.walk(folder)) {
            files=walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try(ZipOutputStream zip=new ZipOutputStream(new FileOutputStream(zipPath))) {
            for(Path file: files) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
