/*
 * Packs a single file or a whole folder tree into a 7z or zip archive with Apache Commons
 * Compress, and returns the archive's absolute path with forward slashes, or null after logging.
 * addToArchiveFile checks the source, derives the destination and format from the extension via
 * getExtension, then hands off to createSevenZArchive or createZipArchive. Both creators work the
 * same way: a folder is walked recursively and each path becomes an entry under a root name
 * derived from the folder, while a single file becomes one entry named after the file. Failures
 * inside the walk are rethrown unchecked so that the outer catch logs them and returns null.
 */
package de.daldazo.loghelper;

import de.daldazo.loghelper.logging.Logger;
import de.daldazo.loghelper.logging.Notification;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.Deflater;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class Archiver {

    /**
     * Extensions are compared case-insensitively; ".7z" is also the fallback format whenever no
     * extension can be found.
     */
    public static final String SEVEN_ZIP = ".7z";
    public static final String ZIP_EXTENSION = ".zip";
    public static final String TAR_EXTENSION = ".tar";
    public static final String G_ZIP = ".gz";

    /**
     * Picks the format from the destination's extension; with no destination, or one whose name
     * has no dot, ".7z" is used or appended. Only ".7z" and ".zip" produce an archive; ".gz",
     * ".tar" and anything else log and return null.
     */
    public static String addToArchiveFile(Path toCompress, Path archiveName) {
        // A null or missing source is rejected before any archive file is opened, so nothing is
        // written to disk.
        if( toCompress == null || !toCompress.toFile().exists() ){
            Logger.info("The file/folder to compress does not exist.");
            return null;
        }

        Path archive = archiveName;

        // The default destination sits next to the source, e.g. source "C:/logs" gives archive
        // "C:/logs.7z".
        if( archive == null || archive.toString().isEmpty() ){
            Logger.info("The destination is 'null'. The source name will be used.");
            archive = Paths.get(toCompress.toString() + SEVEN_ZIP); // default format
        }

        // The extension is everything from the last dot of the file name, so "C:/logs.d/out" has
        // none and becomes "C:/logs.d/out.7z".
        String extension = getExtension(archive.getFileName().toString());
        if( extension == null ){
            extension = SEVEN_ZIP; // default format
            archive = Paths.get(archive.toString() + extension);
        }

        // A name ending in a dot, such as "out.", yields the extension "." and falls through to
        // the unsupported branch, returning null.
        if( extension.equalsIgnoreCase(SEVEN_ZIP) ){ // 7z
            return createSevenZArchive(archive, toCompress);

        }else if( extension.equalsIgnoreCase(ZIP_EXTENSION) ){ // zip
            return createZipArchive(archive, toCompress);

        }else if( extension.equalsIgnoreCase(G_ZIP) ){ // gzip

        }

        Logger.info("The archiv format is not supported yet." );
        return null;
    }

    public static String createSevenZArchive(Path archive, Path toCompress){
        File fileToCompress = toCompress.toFile();
        // Try-with-resources finishes and closes the archive before the method returns, so a
        // failure while closing is also caught below and turns the result into null.
        try (SevenZOutputFile sevenZOutput = new SevenZOutputFile(archive.toFile()) ) {
            // LZMA2 applies to every entry written into this archive.
            sevenZOutput.setContentCompression(SevenZMethod.LZMA2);

            if (fileToCompress.isDirectory()) {
                // Entries are rooted under the lowercased folder name with a trailing
                // "_tmp"/"_temp" removed, so "Run_TMP" becomes "run/...".
                String parentDir = toCompress.getFileName().toString().toLowerCase();
                // Only the last underscore is cut, so "a_b_temp" becomes "a_b".
                if (parentDir.endsWith("_tmp") || parentDir.endsWith("_temp")) {
                    parentDir = parentDir.substring(0, parentDir.lastIndexOf('_'));
                }

                final String parent = parentDir;
                // Files.walk yields the start folder first; its relative path is empty, so the
                // first entry is the bare root, e.g. "run/". Closing the stream releases the
                // directory handles the walk holds open.
                try (Stream<Path> paths = Files.walk(toCompress)) {
                    paths.forEach(entryPath -> {
                        File file = entryPath.toFile();
                        Path relative = toCompress.relativize(file.toPath());
                        String name = parent + '/' + relative.toString(); // sub folder added
                        // relativize uses the platform separator, so on Windows "run/sub\a.log" is
                        // normalised to "run/sub/a.log".
                        name =  name.replace("\\", "/");

                        try {
                            ArchiveEntry entry = sevenZOutput.createArchiveEntry(file, name );
                            sevenZOutput.putArchiveEntry(entry);
                            if (file.isDirectory()) {
                                // no content to write because it serves only as folder
                            } else {
                                // Each file is read fully into memory before writing, so heap use
                                // grows with the largest single file.
                                sevenZOutput.write(Files.readAllBytes(file.toPath()));
                            }
                            sevenZOutput.closeArchiveEntry();
                        } catch (IOException ex) {
                            Logger.error( Notification.printTrace( ex ).toString() );
                            // The forEach lambda cannot throw a checked IOException, so it is
                            // wrapped; this stops the walk and reaches the outer catch.
                            throw new UncheckedIOException(ex);
                        }
                    });
                }

            } else {
                // A single file becomes one entry named only after the file, with no folder
                // prefix, copied in 1024-byte chunks.
                try (InputStream in = Files.newInputStream(toCompress) ) {
                    ArchiveEntry entry = sevenZOutput.createArchiveEntry(fileToCompress, fileToCompress.getName());
                    sevenZOutput.putArchiveEntry(entry);
                    byte[] b = new byte[1024];
                    int count = 0;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((count = in.read(b)) > 0) {
                        sevenZOutput.write(b, 0, count);
                    }
                    sevenZOutput.closeArchiveEntry();
                }
            }
            // For example "C:\data\out.7z" is returned as "C:/data/out.7z".
            return archive.toAbsolutePath().toString().replace("\\", "/");

        } catch (IOException | UncheckedIOException e) {
            // Failures are logged at info level only; the caller learns of them solely through the
            // null result.
            Logger.info( Notification.printTrace( e ).toString() );
        }
        return null;
    }

    /**
     * Same structure and entry naming as createSevenZArchive, but entries are compressed with
     * Deflate instead of LZMA2.
     */
    public static String createZipArchive(Path archive, Path toCompress){
        File fileToCompress = toCompress.toFile();
        try (ZipArchiveOutputStream zipOutput = new ZipArchiveOutputStream( archive.toFile() ) ) {
            // BEST_COMPRESSION is Deflater level 9, trading speed for the smallest output.
            zipOutput.setLevel(Deflater.BEST_COMPRESSION);

            if (fileToCompress.isDirectory()) {
                String parentDir = toCompress.getFileName().toString().toLowerCase();
                if (parentDir.endsWith("_tmp") || parentDir.endsWith("_temp")) {
                    parentDir = parentDir.substring(0, parentDir.lastIndexOf('_'));
                }

                final String parent = parentDir;
                try (Stream<Path> paths = Files.walk(toCompress)) {
                    paths.forEach(entryPath -> {
                        File file = entryPath.toFile();
                        Path relative = toCompress.relativize(file.toPath());
                        String name = parent + '/' + relative.toString(); // sub folder added
                        name = name.replace("\\", "/"); // convert path separator

                        try {
                            ZipArchiveEntry entry = zipOutput.createArchiveEntry(file, name);
                            zipOutput.putArchiveEntry(entry);
                            if (file.isDirectory()) {
                                // no content to write because it serves only as folder
                            } else {
                                zipOutput.write(Files.readAllBytes(file.toPath()));
                            }
                            zipOutput.closeArchiveEntry();
                        } catch (IOException ex) {
                            Logger.error( Notification.printTrace( ex ).toString() );
                            throw new UncheckedIOException(ex);
                        }
                    });
                }

            } else {
                try (InputStream in = Files.newInputStream(toCompress)) {
                    ZipArchiveEntry entry = zipOutput.createArchiveEntry(fileToCompress, fileToCompress.getName());
                    zipOutput.putArchiveEntry(entry);
                    byte[] b = new byte[1024];
                    int count = 0;
                    while ((count = in.read(b)) > 0) {
                        zipOutput.write(b, 0, count);
                    }
                    zipOutput.closeArchiveEntry();
                }
            }
            return archive.toAbsolutePath().toString().replace("\\", "/");

        } catch (IOException | UncheckedIOException e) {
            Logger.info( Notification.printTrace( e ).toString() );
        }
        return null;
    }

    /**
     * Returns the lowercased suffix from the last dot inclusive: "a.TAR.GZ" gives ".gz", ".hidden"
     * gives ".hidden", and "README", "" or null give null.
     */
    static public String getExtension( String name ){
        if( name == null || name.isEmpty() )
            return null;

        int index = name.lastIndexOf('.');
        if( index >= 0 )
            return name.substring( Math.min(index, name.length()) ).toLowerCase();
        return null;
    }
}
