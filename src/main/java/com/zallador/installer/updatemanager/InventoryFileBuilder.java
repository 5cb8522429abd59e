package com.zallador.installer.updatemanager;

import com.zallador.installer.utils.EnvironmentUtil;
import com.zallador.installer.utils.ProductUtil;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.Set;

/** Builder used for generating an inventory file. */
public class InventoryFileBuilder {

  private InventoryFileBuilder() {}

  /**
   * Factory method for creating new {@link InventoryFileBuilderStep}.
   *
   * @param installerAccess the {@link IInstallerAccess} used to collect the inventory data
   * @return the {@link InventoryFileBuilderStep}.
   */
  public static InventoryFileBuilderStep newBuilder(IInstallerAccess installerAccess) {
    // The returned object serves as both steps, so create, noMoreParameters and build all act on
    // the same instance.
    return new Step(installerAccess);
  }

  /** Step for enforcing build flow. */
  public interface InventoryFileBuilderStep {
    /**
     * Sets the name of the inventory file.
     *
     * @return this step
     */
    InventoryFileBuilderStep create(String fileName);

    /**
     * Ends the parameter steps.
     *
     * @return the final build step
     */
    BuildStep noMoreParameters();
  }

  /** Enforce building as last step. */
  public interface BuildStep {
    /**
     * Creates the {@link InventoryGenerator} and writes the inventory file.
     *
     * @return the generator, or empty if the file could not be created
     */
    Optional<InventoryGenerator> build();
  }

  /** Builder Step. */
  public static class Step implements InventoryFileBuilderStep, BuildStep {
    private String fileName;
    private IInstallerAccess installerAccess;

    Step(IInstallerAccess installerAccess) {
      this.installerAccess = installerAccess;
    }

    @Override
    public InventoryFileBuilderStep create(String fileName) {
      // Calling this more than once is allowed; the last name wins.
      this.fileName = fileName;
      return this;
    }

    @Override
    public BuildStep noMoreParameters() {
      return this;
    }

    private String generateHostname() {
      String hostname;
      try {
        hostname = InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
        // A failed local host lookup does not stop the build. The inventory then carries "unknown"
        // as the hostname.
        hostname = "unknown";
        e.printStackTrace();
      }
      return hostname;
    }

    @Override
    public Optional<InventoryGenerator> build() {
      /* hostname */
      String hostname = generateHostname();
      /* inventoryFile */
      File inventoryFile = null;
      try {
        // This is the only failure that yields an empty Optional. A failed write later in
        // inventoryGenerate is logged there and still returns a present generator.
        inventoryFile = installerAccess.getTempFilesUtils().createFile(fileName);
      } catch (IOException e) {
        DebugLog.debug(
            12,
            "IFB >> Creation of an InventoryFile used for retrieving fixes metadata fails!");
        return Optional.empty();
      }
      /* UpdateManagerVersion */
      File updateManagerDir = new File(installerAccess.getInstallDir(), "SAGUpdateManager");
      String updateManagerVersion = EnvironmentUtil.getUpdateManagerVersion(updateManagerDir);

      /* platform */
      String platform =
          installerAccess.isImageReaderInstall()
              ? installerAccess.getImagePlatform()
              : DistManUtils.pkgString();

      /* product set */
      Set<ProductDtoInventoryFile> products =
          ProductUtil.convertPassedStringProductsToProductDTOs(
              installerAccess, installerAccess.getInstallerProductProps().getRemoteEnabledProductsSet());
      /* object */
      InventoryGenerator inventoryGenerator =
          new InventoryGenerator(inventoryFile, platform, updateManagerVersion, hostname, products);
      inventoryGenerator.inventoryGenerate();

      return Optional.of(inventoryGenerator);
    }
  }
}
