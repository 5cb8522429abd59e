/*
 * Implements InstallerService. It forwards installer queries to the InstallerAccessIntrospection
 * it was given and platform queries to DistManUtils, and it creates readers, access objects and
 * helpers on demand. Two methods compute their own results: an MD5 digest of a file and an
 * installer script in Properties format. The inventory change event goes to an Updater, which
 * setInventoryChangeUpdater must supply before sendInventoryChangeEvent is called.
 */
package com.zallador.plm.sd.introspect.internal;

import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.introspect.Updater;
import com.wm.distman.install.CommandLineArgs;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallImageReader;
import com.wm.distman.install.InstallerAccess;
import com.wm.distman.install.InstallerAccessIntrospection;
import com.wm.distman.install.MagicNumbers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Properties;

/**
 * Answers the installer queries of the introspection bundle from the installation and the host's
 * data.
 */
public class InstallerServiceImpl implements InstallerService {

    private final InstallerAccessIntrospection installerAccess;
    /**
     * Stays null until the setter runs; sendInventoryChangeEvent uses it with no null check.
     */
    private Updater inventoryChangeUpdater;

    public InstallerServiceImpl(InstallerAccessIntrospection installerAccess) {
        this.installerAccess = installerAccess;
    }

    public void setInventoryChangeUpdater(Updater inventoryChangeUpdater) {
        this.inventoryChangeUpdater = inventoryChangeUpdater;
    }

    @Override
    public String[] getServerSuiteVersions() {
        return installerAccess.getServerSuiteVersions();
    }

    @Override
    public String[] getServers(String sSuiteVer) {
        return installerAccess.getServers(sSuiteVer);
    }

    @Override
    public String[] getReleasesFromServer(String sServerName) {
        return installerAccess.getReleases(sServerName);
    }

    @Override
    public String getCurrentOSPlatformString() {
        return DistManUtils.pkgString();
    }

    @Override
    public String[] getKnownOSPlatformStrings() {
        // The keys of the known-platform map, in that map's iteration order.
        return DistManUtils.getKnownPlatforms().keySet().toArray(new String[0]);
    }

    /** Null for an unknown platform string. */
    @Override
    public String getOSPlatformDescription(String platformString) {
        return DistManUtils.getKnownPlatforms().get(platformString);
    }

    @Override
    public InstallImageReader getImageReader(File imageFile) {
        return new InstallImageReader(imageFile);
    }

    @Override
    public IInstallerAccess getInstallerAccess() {
        return installerAccess;
    }

    @Override
    public String getInstallVar(String varName) {
        return installerAccess.getInstallVar(varName);
    }

    @Override
    public String calcMd5(File file, boolean caps) throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wrapping the missing-algorithm case in IOException leaves callers a single checked
            // exception to handle.
            throw new IOException(e);
        }
        // The digest is updated as bytes pass through; transferTo reads the whole file into a null
        // output stream, so none of it is kept in memory.
        try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), md5)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        String hex = HexFormat.of().formatHex(md5.digest());
        // HexFormat writes two lowercase digits per byte: digest bytes 0xAB 0x01 give "ab01", and
        // caps gives "AB01".
        return caps ? hex.toUpperCase() : hex;
    }

    /**
     * An access object for that installer: the jar is handed on in its command line, and its script is
     * read from installer.script in the work dir.
     */
    @Override
    public IInstallerAccess createInstaller(URI jarURI, File workDir) {
        // new File(URI) accepts only file URIs, so the jar must be a local file.
        return new InstallerAccess(new CommandLineArgs("-installerJar", new File(jarURI).getPath(),
                "-readScript", new File(workDir, "installer.script").getPath()));
    }

    @Override
    public String generateInstallScript(Collection<String> parNames, String imageURL) {
        // An empty fix list leaves out the selectedFixes key entirely.
        return generateInstallScript(parNames, Collections.emptyList(), imageURL);
    }

    /**
     * The script in the installer's -readScript form: the installation's directory, the products,
     * the fixes when there are any, and the image.
     */
    @Override
    public String generateInstallScript(Collection<String> parNames, Collection<String> fixNames, String imageURL) {
        Properties script = new Properties();
        script.setProperty("InstallDir", installerAccess.getInstallDir());
        // Names are joined with commas; demo/P1 and demo/P2 give demo/P1,demo/P2.
        script.setProperty("InstallProducts", String.join(",", parNames));
        if (!fixNames.isEmpty()) {
            script.setProperty("selectedFixes", String.join(",", fixNames));
        }
        script.setProperty("imageFile", imageURL);
        StringWriter text = new StringWriter();
        try {
            // store adds a date comment line, escapes characters such as colons and backslashes,
            // and writes keys in hash order rather than insertion order. The IOException is
            // rethrown unchecked because this method declares none.
            script.store(text, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return text.toString();
    }

    @Override
    public MagicNumbers getMagicNumbersHelper() {
        return new MagicNumbers();
    }

    @Override
    public void sendInventoryChangeEvent() {
        inventoryChangeUpdater.sendInventoryChangeEvent();
    }
}
