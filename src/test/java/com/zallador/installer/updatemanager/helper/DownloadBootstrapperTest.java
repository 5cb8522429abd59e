/*
 * Checks that DownloadBootstrapper obtains bootstrapper.zip either from a local image zip or from
 * a Sumv2Server serving this test's temp dir, then unpacks it with setup.sh executable. The
 * @BeforeEach method builds both zips in that dir, and the server serves files from the same dir,
 * so a test can alter bootstrapper.zip under a running server. Other checks cover the JSON
 * request, the byte-count progress callback, checksum failure and rejection of a response with the
 * wrong key.
 */
package com.zallador.installer.updatemanager.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wm.distman.install.CommandLineArgs;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.InstallerAccess;
import com.zallador.installer.updatemanager.FixRepoDesc;
import com.zallador.installer.updatemanager.FixRepoDescRemote;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sumv2.Sumv2Server;

class DownloadBootstrapperTest {

    @TempDir
    Path dir;

    /** bootstrapper.zip (a script and a text file) in dir, and image.zip holding it. */
    @BeforeEach
    void bootstrapper() throws IOException {
        // Two entries, a script and a text file, so unpacking can be checked for the executable
        // bit and for plain content.
        zip(dir.resolve("bootstrapper.zip"), "setup.sh", "#!/bin/sh\necho hi\n".getBytes(), "readme.txt", "notes\n".getBytes());
        // image.zip holds the whole bootstrapper zip as a single entry named bootstrapper.zip.
        zip(dir.resolve("image.zip"), "bootstrapper.zip", Files.readAllBytes(dir.resolve("bootstrapper.zip")));
    }

    @Test
    void fromLocalImageAndFromServer() throws Exception {
        Path local = dir.resolve("local");
        // A null progress callback is accepted here.
        new DownloadBootstrapper(new FixRepoDesc(dir.resolve("image.zip").toFile()), local.toFile(), access())
                .retrieveBootstrapper(null);
        assertUnpacked(local);

        // Port 0 lets the system choose a free port; baseUrl reads back the port actually bound.
        HttpServer server = Sumv2Server.start(0, dir.toFile());
        // This property supplies version-suite in the request and is cleared in finally so later
        // tests do not see it.
        System.setProperty("installer.server.version", "10.15");
        try {
            Path remote = Files.createDirectory(dir.resolve("remote"));
            DownloadBootstrapper download = remote(server, remote);
            AtomicLong bytes = new AtomicLong();
            download.retrieveBootstrapper(bytes::addAndGet);
            assertUnpacked(remote);
            // The callback total equals the zip's size, so the callback receives the number of
            // bytes downloaded.
            assertEquals(Files.size(dir.resolve("bootstrapper.zip")), bytes.get());
            JSONObject request = new JSONObject(download.generateRequest());
            // bootstrapperBuild 7 comes from the -bootstrapperVersion option set in access().
            assertEquals(Map.of("platform", DistManUtils.pkgString(), "version-suite", "10.15", "bootstrapperBuild", "7"),
                    request.toMap());
        } finally {
            server.stop(0);
            System.clearProperty("installer.server.version");
        }
    }

    @Test
    void badServerAnswers() throws Exception {
        HttpServer server = Sumv2Server.start(0, dir.toFile());
        try {
            // The served content no longer matches its checksum, so verification fails with a
            // SHA-256 error and the zip is left in place unextracted.
            Files.writeString(dir.resolve("bootstrapper.zip"), "changed after the checksum was given");
            Path remote = Files.createDirectory(dir.resolve("remote"));
            IOException e = assertThrows(IOException.class, () -> remote(server, remote).retrieveBootstrapper(null));
            assertTrue(e.getMessage().contains("SHA-256"), e.getMessage());
            assertArrayEquals(new String[] {"bootstrapper.zip"}, remote.toFile().list());
        } finally {
            server.stop(0);
        }
        // The server is stopped by now; parseResponse needs no network, and a response without the
        // expected key throws JSONException.
        DownloadBootstrapper download = remote(server, dir);
        assertThrows(JSONException.class, () -> download.parseResponse("{\"Other\":{\"url\":\"/b.zip\",\"checksum\":\"ab\"}}"));
    }

    private static DownloadBootstrapper remote(HttpServer server, Path destination) {
        return new DownloadBootstrapper(new FixRepoDescRemote("srv", "repo", Sumv2Server.baseUrl(server)),
                destination.toFile(), access());
    }

    private static InstallerAccess access() {
        return new InstallerAccess(new CommandLineArgs("-bootstrapperVersion", "7"));
    }

    private static void assertUnpacked(Path destination) throws IOException {
        assertTrue(Files.isExecutable(destination.resolve("setup.sh")));
        assertEquals("notes\n", Files.readString(destination.resolve("readme.txt")));
    }

    /** Writes a zip of name, content pairs. */
    private static void zip(Path zip, Object... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Entries alternate name and content; an odd count would throw on the missing content,
            // and each putNextEntry closes the entry before it.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
    }
}
