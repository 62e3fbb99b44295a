package de.daldazo.loghelper.utils;

import de.daldazo.loghelper.logging.Logger;
import de.daldazo.loghelper.logging.Notification;
import de.daldazo.loghelper.monitor.AbstractProcessMonitor;
import de.daldazo.loghelper.monitor.SevenZipMonitor;
import de.daldazo.loghelper.monitor.ZipMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.Deflater;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Utilities class to archive the files
 */
public class Archiver {

    /**
     * The archive file extensions
     */
    public static final String SEVEN_ZIP = ".7z";
    public static final String ZIP_EXTENSION = ".zip";
    public static final String TAR_EXTENSION = ".tar";
    public static final String G_ZIP = ".gz";

    /**
     * Compress either a file or a folder into an archive
     * @param toCompress : The file/folder to compress
     * @param archiveName : The name of the archive
     * @return : the archive location
     */
    public static String addToArchiveFile(Path toCompress, Path archiveName) {
        Path archive;
        // A null or missing source returns null without creating any archive.
        if(toCompress != null && toCompress.toFile().exists()) {
            if(archiveName != null && !archiveName.toString().isEmpty()) {
                archive = archiveName;
            } else {
                Logger.info("The destination is 'null'. The source name will be used.");
                // With no destination given, the archive is written next to the source as
                // "<source>.7z".
                archive = Paths.get(toCompress.toString() + ".7z");
            }
        } else {
            Logger.info("The file/folder to compress does not exist.");
            return null;
        }
        // The extension is taken from the file name's last dot. Only a name with no dot gets ".7z"
        // appended.
        // Any extension other than .7z or .zip ends in the unsupported branch and returns null.
        String archiveExtension = getExtension(archive.getFileName().toString());
        if(archiveExtension == null) {
            archiveExtension = SEVEN_ZIP;
            archive = Paths.get(archive.toString() + archiveExtension);
        }
        // The comparison ignores case, so ".7Z" and ".ZIP" are accepted.
        if(archiveExtension.equalsIgnoreCase(SEVEN_ZIP)) {
            return createSevenZArchive(archive, toCompress);
        } else if(archiveExtension.equalsIgnoreCase(ZIP_EXTENSION)) {
            return createZipArchive(archive, toCompress);
        } else if(archiveExtension.equalsIgnoreCase(G_ZIP)) {
            // gzip is not handled; falls through to the unsupported message
        }
        Logger.info("The archiv format is not supported yet.");
        return null;
    }

    /**
     * Create a seven zip archive
     * @param archive : the name of the archive
     * @param toCompress : the file/folder to compress
     * @return the absolute path of the compressed archive
     */
    public static String createSevenZArchive(Path archive, Path toCompress) {
        final File fileToCompress = toCompress.toFile();
        String target;
        // Let's create a monitor to audit the compression.
        // It periodically logs that the compression is still in progress
        final AbstractProcessMonitor monitor = createSevenZipMonitor();
        try (SevenZOutputFile sevenZOutput = new SevenZOutputFile(archive.toFile())) {

            // set the compression method
            sevenZOutput.setContentCompression(SevenZMethod.LZMA2);

            // Check if its a folder or a single file
            if(fileToCompress.isDirectory()) {
                // Entries are rooted under the lower-cased folder name with a trailing "_tmp" or
                // "_temp" removed, e.g. "Logs_TMP" becomes "logs".
                String parentDir = toCompress.getFileName().toString().toLowerCase();

                if(parentDir.endsWith("_tmp") || parentDir.endsWith("_temp")) {
                    parentDir = parentDir.substring(0, parentDir.lastIndexOf('_'));
                }
                final String parent = parentDir;
                // The walk includes the root folder itself. Its relative path is empty, so it
                // becomes the entry "logs/".
                try (Stream<Path> paths = Files.walk(toCompress)) {
                    paths.forEach((Path path) -> {
                        final File file = path.toFile();
                        final Path relative = toCompress.relativize(file.toPath());
                        // Backslashes are replaced so Windows paths produce '/'-separated entry names.
                        String fullPath = (parent + '/' + relative.toString())
                                .replace("\\","/");
                        // A failing entry is logged and ends the archiving, which then returns null.
                        try {
                            final SevenZArchiveEntry entry = sevenZOutput.createArchiveEntry(file, fullPath);

                            sevenZOutput.putArchiveEntry(entry);

                            // directories have no content to write
                            if(!file.isDirectory()) {
                                // The whole file is read into memory before it is written.
                                sevenZOutput.write(Files.readAllBytes(file.toPath()));
                            }
                            sevenZOutput.closeArchiveEntry();
                        } catch (IOException | RuntimeException ex) {
                            Logger.error(Notification.printTrace(ex).toString());
                            throw new RuntimeException(ex);
                        }
                    });
                }
            } else {
                try (InputStream in = Files.newInputStream(toCompress)) {
                    final SevenZArchiveEntry entry = sevenZOutput.createArchiveEntry(fileToCompress,
                            fileToCompress.getName());

                    sevenZOutput.putArchiveEntry(entry);

                    byte[] bytes = new byte[1024];
                    int offset = 0;
                    // The loop stops when read returns -1 at end of stream.
                    while ((offset = in.read(bytes)) > 0) {
                        sevenZOutput.write(bytes, 0, offset);
                    }
                    sevenZOutput.closeArchiveEntry();
                }
            }
            // target is set only after every entry was written. The try-with-resources then closes
            // the archive before target is returned.
            target = archive.toAbsolutePath().toString().replace("\\","/");
        } catch (IOException | RuntimeException ex) {
            // Any I/O or runtime failure is logged and the method returns null instead of a path.
            Logger.info(Notification.printTrace(ex).toString());
            return null;
        } finally {
            // The monitor is stopped on both success and failure. Without this, the periodic
            // logging would continue until the one-hour stop task runs.
            destroyMonitor(monitor);
        }
        return target;
    }

    /**
     * Create an archive via zip compression
     * @param archive : the name of the archive
     * @param toCompress : the file/folder to compress
     * @return the absolute path of the compressed archive
     */
    public static String createZipArchive(Path archive, Path toCompress) {
        String target;
        final File fileToCompress = toCompress.toFile();
        // Let's create a monitor to audit the compression.
        // It periodically logs that the compression is still in progress
        final AbstractProcessMonitor monitor = createZipMonitor();
        try (ZipArchiveOutputStream zipOutput = new ZipArchiveOutputStream(archive.toFile())) {
            zipOutput.setLevel(Deflater.BEST_COMPRESSION);

            // Check if its a folder or a single file
            if(fileToCompress.isDirectory()) {
                String parentDir = toCompress.getFileName().toString().toLowerCase();

                if(parentDir.endsWith("_tmp") || parentDir.endsWith("_temp")) {
                    parentDir = parentDir.substring(0, parentDir.lastIndexOf('_'));
                }
                final String parent = parentDir;
                try (Stream<Path> paths = Files.walk(toCompress)) {
                    paths.forEach((Path path) -> {
                        final File file = path.toFile();
                        final Path relative = toCompress.relativize(file.toPath());
                        String fullPath = (parent + '/' + relative.toString())
                                .replace("\\","/");
                        // A failing entry is logged and ends the archiving, which then returns null.
                        try {
                            final ZipArchiveEntry entry = zipOutput.createArchiveEntry(file,
                                    fullPath);

                            zipOutput.putArchiveEntry(entry);

                            // directories have no content to write
                            if (!file.isDirectory()) {
                                zipOutput.write(Files.readAllBytes(file.toPath()));
                            }
                            zipOutput.closeArchiveEntry();
                        } catch (IOException | RuntimeException ex) {
                            Logger.error(Notification.printTrace(ex).toString());
                            throw new RuntimeException(ex);
                        }
                    });
                }
            } else {
                try (InputStream in = Files.newInputStream(toCompress)) {
                    final ZipArchiveEntry entry = zipOutput.createArchiveEntry(fileToCompress,
                            fileToCompress.getName());

                    zipOutput.putArchiveEntry(entry);

                    byte[] bytes = new byte[1024];
                    int offset = 0;
                    while ((offset = in.read(bytes)) > 0) {
                        zipOutput.write(bytes, 0, offset);
                    }
                    zipOutput.closeArchiveEntry();
                }
            }
            // This is set only after all entries were written, using '/' separators.
            target = archive.toAbsolutePath().toString().replace("\\","/");
        } catch (IOException | RuntimeException ex) {
            Logger.info(Notification.printTrace(ex).toString());
            return null;
        } finally {
            // finally stops the periodic logging whether compression succeeded or not.
            destroyMonitor(monitor);
        }
        return target;
    }

    /**
     * Split to get the file extension
     * @param fileName : the name of the file
     * @return : {@link String}
     */
    public static String getExtension(String fileName) {
        if(fileName == null || fileName.isEmpty()) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // The extension is returned with its dot and in lower case, e.g. "a/b.ZIP" gives ".zip". A
        // name without a dot gives null.
        return dot >= 0
                ? fileName.substring(Math.min(dot, fileName.length())).toLowerCase()
                : null;
    }

    /**
     * Create a {@link SevenZipMonitor}
     * @return {@link AbstractProcessMonitor}
     */
    private static AbstractProcessMonitor createSevenZipMonitor() {
        AbstractProcessMonitor monitor = new SevenZipMonitor();
        // The monitor starts before the archive is opened, so the compression time is logged from
        // the beginning.
        monitor.createMonitor();
        return monitor;
    }

    /**
     * Create a {@link ZipMonitor}
     * @return {@link AbstractProcessMonitor}
     */
    private static AbstractProcessMonitor createZipMonitor() {
        AbstractProcessMonitor monitor = new ZipMonitor();
        // The monitor is started here, and the caller must pass it to destroyMonitor when done.
        monitor.createMonitor();
        return monitor;
    }

    /**
     * Destroy the monitor
     * @param monitor : {@link AbstractProcessMonitor}
     */
    private static void destroyMonitor(AbstractProcessMonitor monitor) {
        if(monitor != null) {
            monitor.destroyMonitor();
        }
    }
}
