/*
 * Docker-related command-line options, read once at construction, plus the directory used as the
 * Docker working directory. The public constructor takes that directory from the installer script
 * home; the protected one accepts any path. Getters return the values as read, and callers treat a
 * null base image or null registry credentials as not given.
 */
package com.zallador.installer.docker;

import com.zallador.installer.utils.Util;
import com.wm.distman.install.CommandLineArgs;

import java.nio.file.Path;

public class DockerSession {

    private String imageName;
    private String baseImage;
    private String registryUser;
    private String registryPwd;
    private String imageUser;
    private String imagePermissions;
    /**
     * DockerProgressPanel writes the base Dockerfile here and copies license files into it.
     */
    private Path installerExecutableDir;

    public DockerSession(CommandLineArgs cla) {
        this(cla, Util.getInstallerScriptHome());
    }

    protected DockerSession(CommandLineArgs cla, Path executableDir) {
        installerExecutableDir = executableDir;
        imageName = cla.getDockerImageName();
        baseImage = cla.getDockerBaseImage();
        registryUser = cla.getDockerRegistryUser();
        registryPwd = cla.getDockerRegistryPwd();
        imageUser = cla.getDockerImageUser();
        imagePermissions = cla.getDockerImagePermissions();

    }


    public Path getInstallerExecutableDir() {
        return installerExecutableDir;
    }

    public String getBaseImage() {
        return baseImage;
    }

    public String getRegistryUser() {
        return registryUser;
    }

    public String getRegistryPwd() {
        return registryPwd;
    }

    public String getImageUser() {
        return imageUser;
    }

    public String getImagePermissions() {
        return imagePermissions;
    }

    public String getImageName() {
        return imageName;
    }
}
