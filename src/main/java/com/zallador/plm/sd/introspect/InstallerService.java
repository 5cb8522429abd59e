package com.zallador.plm.sd.introspect;

import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallImageReader;
import com.wm.distman.install.MagicNumbers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;

/**
 * The Activator registers its implementation under this interface's class name, the same value as
 * SERVICE_NAME.
 */
public interface InstallerService {

    /**
     * the fully qualified name of this interface.
     */
    String SERVICE_NAME = InstallerService.class.getName();
    
    /**
     * Suite versions returned here are the keys accepted by getServers.
     */
    String[] getServerSuiteVersions();
    
    /**
     * 
     * @param sSuiteVer Server Suite version
     * @return an array of Server names for given Suite version.
     */
    String[] getServers(String sSuiteVer);

    /**
     * 
     * @param sServerName Server Name
     * @return an array of Release names for given Server name
     */
    String[] getReleasesFromServer(String sServerName);

    /**
     * gets the exact platform string for the platform where this server is currently running.
     */
    String getCurrentOSPlatformString();


    /**
     * Gets all platform strings which are known by this image/installer.
     */

    String[] getKnownOSPlatformStrings();

    /**
     * Gets the description for a platform string.
     */
    String getOSPlatformDescription(String platformString);
    
    InstallImageReader getImageReader(File imageFile);


    IInstallerAccess getInstallerAccess();
    
    /**
     * @param varName
     * @return var value
     */
    String getInstallVar(String varName) throws IllegalAccessException;
    
    /**
     * @param file
     * @param caps
     * @return md5 sum as hexadecimal string, with letters in upper or lower case, depending on the caps
     */
    String calcMd5(File file, boolean caps) throws IOException;

    
    public IInstallerAccess createInstaller(URI jarURI, File workDir);
    
    /**
     * Same as the overload below with no fixes, as far as the parameters show.
     */
    public String generateInstallScript(Collection<String> parNames,String imageURL);
    
    
    /**
     * parNames and fixNames are collections of names; imageURL names the image the generated
     * script refers to.
     */
    public String generateInstallScript(Collection<String> parNames,Collection<String> fixNames, String imageURL);
    
    /**
     * Helper that the extraction code also uses to detect executable files before setting
     * permissions.
     */
    public MagicNumbers getMagicNumbersHelper();
    
    /**
     * Sends an inventory change event.
     */
    public void sendInventoryChangeEvent();
}
