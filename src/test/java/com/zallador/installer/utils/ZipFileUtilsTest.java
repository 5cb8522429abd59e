/*
 * Tests ZipFileUtils against small zip archives built in the JUnit temporary folder. Each test
 * writes its archives with the zip helper, calls one group of ZipFileUtils methods, then checks
 * the outcome by reading entries back with read or by looking at the extracted files on disk.
 * Together the tests cover merging archives, entry lookup, extraction with the execute bit,
 * refusal of entry paths that leave the target folder, extraction of named entries with or without
 * replacing, and adding a file at the archive root.
 */
package com.zallador.installer.utils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ZipFileUtilsTest {

    @TempDir
    Path dir;

    /** Writes a zip of name/content pairs; a name ending in "/" is a folder. */
    static Path zip(Path zip, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Entries are taken in pairs: the name at an even index and its content at the next
            // one. An odd count runs past the end of the array. A folder entry is given "" as its
            // content.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
        }
        return zip;
    }

    static String read(Path zip, String name) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            return new String(z.getInputStream(z.getEntry(name)).readAllBytes());
        }
    }

    @Test
    void mergeTwoImagesAndLookUpEntries() throws IOException {
        Path base = zip(dir.resolve("base.zip"), "a.txt", "A");
        // The archive has an explicit folder entry for d/e/ but none for g/, so the merge is
        // checked with and without folder entries.
        Path more = zip(dir.resolve("more.zip"), "d/e/", "", "d/e/f.txt", "F", "g/h.txt", "H");
        ZipFileUtils.mergeTwoImages(base.toFile(), more.toFile());
        assertEquals("A", read(base, "a.txt"));
        assertEquals("F", read(base, "d/e/f.txt"));
        assertEquals("H", read(base, "g/h.txt"));
        assertTrue(ZipFileUtils.isFileExistsInZip(base, "d/e/"));
        // "d/e/f.txt" exists in the archive, yet its bare name is not found, so lookup is by the
        // whole entry path and not by base name.
        assertFalse(ZipFileUtils.isFileExistsInZip(base, "f.txt"));
    }

    @Test
    void extractFileSetsExecuteBitAndRefusesEntriesLeavingTheTarget() throws IOException {
        Path archive = zip(dir.resolve("x.zip"), "run.sh", "#!/bin/sh\n", "data.txt", "data");
        // Extraction goes into the folder that holds the archive (dir here). The returned set
        // names the files that were written.
        Set<Path> files = ZipFileUtils.extractFile(archive);
        assertEquals(Set.of(dir.resolve("run.sh"), dir.resolve("data.txt")), files);
        assertEquals("data", Files.readString(dir.resolve("data.txt")));
        // Both executable cases in this class have content starting with "#!" ("#!/bin/sh\n" here,
        // "#!b" below). The plain-text entries stay non-executable.
        assertTrue(Files.isExecutable(dir.resolve("run.sh")));
        assertFalse(Files.isExecutable(dir.resolve("data.txt")));
        Path nested = zip(Files.createDirectories(dir.resolve("n")).resolve("n.zip"), "lib/", "", "lib/ext/a.jar", "jar", "b", "b");
        // The set lists only files. The lib/ folder entry is absent from it even though the folder
        // is created, as checked next.
        assertEquals(Set.of(dir.resolve("n/lib/ext/a.jar"), dir.resolve("n/b")), ZipFileUtils.extractFile(nested));
        assertTrue(Files.isDirectory(dir.resolve("n/lib")));
        // "../x" resolved against t points outside t, so newFile must throw. The next line checks
        // that nothing was created at dir/x.
        assertThrows(IOException.class, () -> ZipFileUtils.newFile(dir.resolve("t"), new ZipEntry("../x")));
        assertFalse(Files.exists(dir.resolve("x")));
    }

    @Test
    void extractNamedEntriesKeepingOrReplacing() throws IOException {
        Path image = zip(dir.resolve("image.zip"), "a", "new a", "b", "#!b", "c", "c", "d/e", "E");
        Path out = Files.createDirectories(dir.resolve("out"));
        Files.writeString(out.resolve("a"), "old a");
        // The call reports success but leaves the existing out/a as "old a", so
        // extractFileFromImage does not overwrite.
        assertTrue(ZipFileUtils.extractFileFromImage(out.toFile(), image.toFile(), "a"));
        assertEquals("old a", Files.readString(out.resolve("a")));
        // With replace set to true, a is overwritten and b is extracted. The unknown name
        // "missing" does not make the result false, and c is not extracted because it was not
        // named.
        assertTrue(ZipFileUtils.extractFilesFromZip(Set.of("a", "b", "missing"), image, out, true));
        assertEquals("new a", Files.readString(out.resolve("a")));
        assertTrue(Files.isExecutable(out.resolve("b")));
        assertFalse(Files.exists(out.resolve("c")));
        // With replace set to false, a nested entry still gets its parent folder d created under
        // out.
        assertTrue(ZipFileUtils.extractFilesFromZip(Set.of("d/e"), image, out, false));
        assertEquals("E", Files.readString(out.resolve("d/e")));
        assertThrows(IllegalStateException.class,
                () -> ZipFileUtils.extractFileFromImage(out.toFile(), dir.resolve("none.zip").toFile(), "a"));
    }

    @Test
    void addFileToZipAddsOrReplacesAtTheRoot() throws IOException {
        // The archive already holds d/n.txt, and the file on disk also sits at d/n.txt, to show
        // that the folder part is dropped.
        Path archive = zip(dir.resolve("add.zip"), "d/n.txt", "inner");
        File file = Files.createDirectories(dir.resolve("d")).resolve("n.txt").toFile();
        Files.writeString(file.toPath(), "one");
        // Each call stores the file under its bare name n.txt at the archive root. The second call
        // replaces the first content ("one" becomes "two") and leaves the entry d/n.txt untouched.
        ZipFileUtils.addFileToZip(archive, file);
        Files.writeString(file.toPath(), "two");
        ZipFileUtils.addFileToZip(archive, file);
        assertEquals("two", read(archive, "n.txt"));
        assertEquals("inner", read(archive, "d/n.txt"));
    }
}
