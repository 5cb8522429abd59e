/*
 * Obtains a bootstrapper archive and unpacks it into a destination folder, either by extracting it
 * from a local image or by downloading it from a remote update server. retrieveBootstrapper picks
 * the path from the source description. The remote path POSTs a JSON request built from platform,
 * suite release and requested bootstrapper build, parses the returned url and checksum, downloads
 * the file, verifies its SHA-256 and then extracts it. The server field, set at the start of the
 * download, feeds both the metadata request URL and BootstrapperInfo, so getBootstrapperData must
 * run after it is set.
 */
package com.zallador.installer.updatemanager.helper;

import com.zallador.installer.updatemanager.FixRepoDesc;
import com.zallador.installer.updatemanager.FixRepoDescRemote;
import com.zallador.installer.utils.ZipFileUtils;
import com.wm.distman.install.CommonConnect;
import com.wm.distman.install.DSConnectException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.NetworkProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadBootstrapper {

    /**
     * Template filled with the server field by getBootstrapperData.
     */
    private static final String SUM_V2_BOOTSTRAPPER_URL = "%s/sumv2/api/core/bootstrapper/suite/latest";
    /**
     * Both paths place the archive under this name in the destination folder, and
     * getBootstrapperZip returns that file.
     */
    private static final String BOOTSTRAPPER_FILENAME = "bootstrapper.zip";
    private File destination;
    /**
     * Taken from the command line and sent as "bootstrapperBuild" in the metadata request.
     */
    private String bootstraperVersion;
    String suiteRelease;
    String platform;
    /**
     * Assigned only when the source is a FixRepoDescRemote.
     */
    String server;

    /**
     * Stays null until one of the retrieval paths has run.
     */
    private File bootstrapperFile;
    private long downloadSize;

    private IInstallerAccess installerAccess;

    /**
     * Platform, suite release and bootstrapper build are read once here and reused for every
     * request made by this instance.
     */
    public DownloadBootstrapper(FixRepoDesc source, File destinationDir, IInstallerAccess installerAccess) {
        this.installerAccess = installerAccess;
        platform = DistManUtils.pkgString();
        suiteRelease  = DistManUtils.getInstallerServerVersion();
        bootstraperVersion = installerAccess.getCommandLineArgs().getBootstraperVersion();
        destination = destinationDir;
        this.source = source;
    }

    FixRepoDesc source;

    /**
     * The progress consumer is passed on only for the remote download; local extraction reports no
     * progress.
     */
    public void retrieveBootstrapper(Consumer<Long> progress) throws MalformedURLException, IOException, DSConnectException {
        if (source.isLocal()) {
            getBootstrapperAndExtractIt();
        }
        else {
            downloadBootstrapper(progress);
        }
    }

    /**
     * If a local bootstrapper image is provided, a bootstrapper is extracted from image into destination folder
     *
     * @throws IOException
     */
    public void getBootstrapperAndExtractIt() throws IOException {
        if ( ! source.isLocal()) {
            throw new IllegalStateException("Provided location "+source+" is not an image");
        }

        bootstrapperFile = new File(destination, BOOTSTRAPPER_FILENAME);
        File image = source.getLocation();
        // Two steps: first the zip is copied out of the image into the destination, then that zip
        // is unpacked in place.
        ZipFileUtils.extractFileFromImage(destination, image, bootstrapperFile.getName());
        ZipFileUtils.extractFile(bootstrapperFile.toPath());
    }

    /**
     * If bootstrapper will be downloaded from server, it is downloaded into the destination folder,
     * its checksum is verified and it is extracted there.
     *
     * @throws IOException
     * @throws DSConnectException
     */
    public void downloadBootstrapper(Consumer<Long> progress) throws IOException, DSConnectException {

        DebugLog.debug(15, "DB>> downloadBoostrapper BEGIN");
        if (source.isLocal()) {
            throw new IllegalStateException("Location " + source + " is local");
        }

        if (source instanceof FixRepoDescRemote) {
            server = ((FixRepoDescRemote) source).getServerUrl();
        }

        // The previous SSL preference is saved so the finally block below can put it back after
        // the download.
        boolean isSSL = CommonConnect.getSSLPref();
        CommonConnect.setSSLPref(true);

        BootstrapperInfo bootstrapperData = null;
        try {
            bootstrapperData = getBootstrapperData();
        } catch (IOException | DSConnectException e) {
            DebugLog.debug(13, "Cannot get bootstraper data from sumv2 server and bootstraper downloading and fix installation will fail. "+e);
            throw e;
        }

        // A file left by an earlier run under the same name is overwritten by the stream opened
        // below.
        bootstrapperFile = new File(destination, BOOTSTRAPPER_FILENAME);

        // The download URL is the server prefix joined with the relative url from the metadata
        // response.
        try (CommonConnect cc = new CommonConnect(bootstrapperData.getDownloadURL(), NetworkProxy.getActive());
             FileOutputStream fos = new FileOutputStream(bootstrapperFile)) {
            DebugLog.debug(15, "DB>> Downloading " + cc.getURL() + " to " + bootstrapperFile.getAbsolutePath());
            DistManUtils.copyStreamToStream(cc.getInputStream(), fos, progress);
        } finally {
            CommonConnect.setSSLPref(isSSL);
        }
        // The checksum is checked before extraction, so the archive is unpacked only after this
        // call returns.
        DistManUtils.verifySha256(bootstrapperFile, bootstrapperData.getSha256());

        ZipFileUtils.extractFile(bootstrapperFile.toPath());
        DebugLog.debug(15, "DB>> downloadBoostrapper END");
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    /**
     * Sends the JSON from generateRequest as a POST body and parses the whole response into url
     * and checksum.
     */
    BootstrapperInfo getBootstrapperData() throws IOException, DSConnectException {
        BootstrapperInfo info;
        try(CommonConnect cc = new CommonConnect(String.format(SUM_V2_BOOTSTRAPPER_URL, server, platform), NetworkProxy.getActive())) {
            cc.doPOST(generateRequest(), "application/json");
            DebugLog.debug(15, "DB>> Fetch bootstrapper data from " + cc.getURL());
           try (BufferedReader reader = new BufferedReader(new InputStreamReader(cc.getInputStream()))) {
                // Lines are joined with no separator, which leaves the JSON content intact.
                String response = reader.lines().collect(Collectors.joining());
                info = parseResponse(response);
            }
        }
        return info;
    }

    /**
     * A missing "Vanilla", "url" or "checksum" key, or malformed JSON, is logged with the raw
     * response and the unchecked JSONException is rethrown.
     */
    BootstrapperInfo parseResponse(String response) {
        // sumv2 returns json (example):
        // {"Vanilla":{"url":"[url-to-bootstrapper]",
        //             "checksum":"[hexstring]" } }
        BootstrapperInfo info;
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject root = jsonObject.getJSONObject("Vanilla");
            info = new BootstrapperInfo(root.getString("url"), root.getString("checksum"));
        } catch (JSONException je) {
            DebugLog.debug(12, "Unable to parse response "+response);
            throw je;
        }
        return info;
    }

    String generateRequest() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("platform", platform);
        jsonObject.put("version-suite", suiteRelease);
        jsonObject.put("bootstrapperBuild", bootstraperVersion);
        return jsonObject.toString();
    }
    public File getBootstrapperZip() {
        return bootstrapperFile;
    }

    /**
     * Inner, not static, so getDownloadURL reads the current server field; for example, server "S"
     * and url "/b.zip" give "S/b.zip".
     */
    class BootstrapperInfo {
        private String relativeUrl;
        private String sha256;
        public BootstrapperInfo(String url, String sha256) {
            this.relativeUrl = url;
            this.sha256 = sha256;
        }
        public String getDownloadURL() {
            return server + relativeUrl;
        }
        public String getSha256() {
            return sha256;
        }
    }

    /**
     * Looks up a localized message from the installer's resource bundle, filling in two arguments.
     */
    String getErrorMessage(String msgKey, String arg1, String arg2){
        return DistManUtils.msg(installerAccess.getResourceBundle(), msgKey, arg1, arg2);
    }
}
