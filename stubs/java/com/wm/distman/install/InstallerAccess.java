/*
 * Stand-in for the installer framework's access object (a host we cannot have). Its answers come
 * from the command line and from two properties files it names: the installer script
 * (-readScript: InstallDir, InstallProducts as comma-separated canonical ids, imageFile,
 * imagePlatform and "<product>.<setting>" lines) and the product catalog (-catalog, see
 * InstallerProductProps). Other options: -console, -writeScript F, -writeImage F, -features a,b,
 * -updateManagerRepository R and the Docker options of CommandLineArgs.
 */
package com.wm.distman.install;

import com.wm.distman.helpers.ILPUtilHelperFactory;
import com.zallador.installer.updatemanager.UpdatesInstallationSession;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

public class InstallerAccess implements IInstallerAccess {

    private final CommandLineArgs cla;
    private final List<InstallerError> errors = new ArrayList<>();
    private final TempFilesUtils tempFilesUtils = new TempFilesUtils();
    private final UpdatesInstallationSession updatesInstallationSession = new UpdatesInstallationSession();

    public InstallerAccess(CommandLineArgs cla) {
        this.cla = cla;
        if (cla.getOption("updateManagerRepository") != null) {
            updatesInstallationSession.initialize(
                    new UpdatesInstallationSession.Options(cla.getOption("updateManagerRepository")));
        }
    }

    /** A properties file; empty when the file is not given or does not exist. */
    static Properties load(String fileName) throws IOException {
        Properties properties = new Properties();
        if (fileName != null && new File(fileName).isFile()) {
            try (InputStream in = new FileInputStream(fileName)) {
                properties.load(in);
            }
        }
        return properties;
    }

    Properties script() {
        try {
            return load(cla.getOption("readScript"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Properties catalog() {
        try {
            return load(cla.getOption("catalog"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A setting of the installer script. */
    public String getInstallVar(String name) {
        return script().getProperty(name);
    }

    public List<InstallerError> getErrors() {
        return new ArrayList<>(errors);
    }

    @Override
    public CommandLineArgs getCommandLineArgs() {
        return cla;
    }

    @Override
    public String getInstallDir() {
        return getInstallVar("InstallDir");
    }

    @Override
    public String getImagePlatform() {
        return getInstallVar("imagePlatform");
    }

    @Override
    public InstallImageReader getInstallImageReader() {
        return isImageReaderInstall() ? new InstallImageReader(new File(getInstallVar("imageFile"))) : null;
    }

    @Override
    public InstallImageWriter getInstallImageWriter() {
        return isImageWriterInstall() ? new InstallImageWriter(new File(cla.getOption("writeImage"))) : null;
    }

    @Override
    public InstallerPersist getInstallerPersist() {
        return new InstallerPersist(() -> load(cla.getOption("readScript")));
    }

    @Override
    public InstallerProductProps getInstallerProductProps() {
        String products = script().getProperty("InstallProducts", "").trim();
        Set<String> selected = new LinkedHashSet<>();
        if (!products.isEmpty()) {
            Arrays.stream(products.split(",")).map(String::trim).forEach(selected::add);
        }
        return new InstallerProductProps(catalog(), selected);
    }

    @Override
    public ILPUtilHelperFactory getLPUtilHelperFactory() {
        InstallerProductProps ipp = getInstallerProductProps();
        return () -> (products, languagePack) -> Arrays.stream(products)
                .filter(product -> product.equals(ipp.getLanguagePackTarget(languagePack)))
                .toArray(String[]::new);
    }

    /** This stand-in has no graphical user interface. */
    @Override
    public Component getPanel() {
        return null;
    }

    @Override
    public String getRecordFilename() {
        return cla.getOption("writeScript");
    }

    @Override
    public ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("com.wm.distman.install.InstallerResources");
    }

    @Override
    public SilentInstallManager getSilentInstallManager() {
        return new SilentInstallManager(cla.getOption("readScript"), script());
    }

    @Override
    public TempFilesUtils getTempFilesUtils() {
        return tempFilesUtils;
    }

    @Override
    public UpdatesInstallationSession getUpdatesInstallationSession() {
        return updatesInstallationSession;
    }

    @Override
    public boolean isConsoleInstall() {
        return cla.getOption("console") != null;
    }

    @Override
    public boolean isDockerCreateImage() {
        return cla.getDockerImageName() != null;
    }

    @Override
    public boolean isFeatureEnabled(String feature) {
        String features = cla.getOption("features");
        return features != null && Arrays.asList(features.split(",")).contains(feature);
    }

    @Override
    public boolean isImageReaderInstall() {
        return getInstallVar("imageFile") != null;
    }

    @Override
    public boolean isImageWriterInstall() {
        return cla.getOption("writeImage") != null;
    }

    @Override
    public boolean isInteractiveInstall() {
        return cla.getOption("readScript") == null;
    }

    @Override
    public boolean isWriteImageScriptInstall() {
        return cla.isWriteScript() && isImageWriterInstall();
    }

    @Override
    public synchronized void registerError(InstallerError error) {
        errors.add(error);
    }
}
