/*
 * Builds a JSON inventory of the environment and a set of products, then writes it to a file. The
 * constructor stores the target file, platform, Update Manager version, host name and a copy of
 * the products, and fills the platform group from the running host's operating-system checks. The
 * platform argument plays no part in that group. Calling inventoryGenerate assembles the object
 * under the keys envVariables, installedFixes, installedSupportPatches and installedProducts, and
 * writes its compact string to the file. Both fix lists are always empty arrays.
 */
package com.zallador.installer.updatemanager;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryGenerator {
  private static final String UNX_ANY = "UNX-ANY";
  private static final String LNX_ANY = "LNX-ANY";

  private File inventoryFile;
  private String platform;
  private Set<String> platformGroup;
  private String updateManagerVersion;
  private String machineName;
  private Set<ProductDtoInventoryFile> productDtoInventoryFiles;

  public InventoryGenerator(
      File inventoryFile,
      String platform,
      String updateManagerVersion,
      String machineName,
      Set<ProductDtoInventoryFile> productDtoInventoryFiles) {
    this.inventoryFile = inventoryFile;
    this.platform = platform;
    // Runs before the other fields are assigned, which is fine because it reads only DistManUtils
    // checks.
    initializePlatformGroup(platform);
    this.updateManagerVersion = updateManagerVersion;
    this.machineName = machineName;
    // Copies the set, so later changes to the caller's set do not change what is written; a null
    // set throws NullPointerException here.
    this.productDtoInventoryFiles = new HashSet<>(productDtoInventoryFiles);
  }

  public void inventoryGenerate() {
    JSONObject json = createJSON();
    saveJSONInFile(json, inventoryFile);
  }

  public File getFile() {
    return inventoryFile;
  }

  private void saveJSONInFile(JSONObject json, File inventoryFile) {
    DebugLog.debug("-> saveJSONInFile");
    // FileWriter replaces any existing content and uses the platform default charset;
    // try-with-resources closes it even when the write fails.
    try (FileWriter fileWriter = new FileWriter(inventoryFile)) {
      String jsonToString = json.toString();
      fileWriter.write(jsonToString);
      DebugLog.debug("Inventory file content:");
      DebugLog.debug(jsonToString);
      DebugLog.debug("<- saveJSONInFile");
    } catch (IOException e) {
      // The failure is only logged, so inventoryGenerate returns normally and the file may be left
      // empty or partial.
      DebugLog.println(
          "Can not save JSON data in the file "
              + inventoryFile.getAbsolutePath()
              + " because "
              + e);
    }
  }

  private void addEnvVariablesInJSON(JSONObject json) {
    DebugLog.debug("-> addEnvVariablesInJSON");
    JSONObject envVariable = new JSONObject();
    envVariable.put("platform", platform);
    // The set is written as a JSON array, for example ["UNX-ANY","LNX-ANY"] on Linux, or [] when
    // no check matched; element order follows the HashSet and is not fixed.
    envVariable.put("platformGroup", platformGroup);
    envVariable.put("UpdateManagerVersion", updateManagerVersion);
    envVariable.put("Hostname", machineName);
    json.put("envVariables", envVariable);
    DebugLog.debug("<- addEnvVariablesInJSON");
  }

  private void addInstalledProductsInJSON(JSONObject json) {
    DebugLog.debug("-> addInstalledProductsInJSON");
    JSONArray products = new JSONArray();
    // HashSet iteration gives no fixed product order; each product becomes one object with its id,
    // version and display name.
    for (ProductDtoInventoryFile product : productDtoInventoryFiles) {
      JSONObject installedProduct = new JSONObject();
      installedProduct.put("productId", product.getProductId());
      installedProduct.put("version", product.getVersion());
      installedProduct.put("displayName", product.getDisplayName());
      products.put(installedProduct);
    }
    json.put("installedProducts", products);
    DebugLog.debug("<- addInstalledProductsInJSON");
  }

  /** Writes an empty list of installed fixes. */
  private void addInstalledFixesInJSON(JSONObject json) {
    DebugLog.debug("-> addInstalledFixesInJSON");
    json.put("installedFixes", new JSONArray());
    DebugLog.debug("<- addInstalledFixesInJSON");
  }

  /** Writes an empty list of installed support patches. */
  private void addInstalledDiagnosers(JSONObject json) {
    DebugLog.debug("-> addInstalledDiagnosers");
    json.put("installedSupportPatches", new JSONArray());
    DebugLog.debug("<- addInstalledDiagnosers");
  }

  private JSONObject createJSON() {
    DebugLog.debug("-> createJSON inventoryFile");
    // Each add method writes under its own key, so the order of the calls below does not change
    // the content.
    JSONObject json = new JSONObject();
    addEnvVariablesInJSON(json);
    addInstalledFixesInJSON(json);
    addInstalledDiagnosers(json);
    addInstalledProductsInJSON(json);
    DebugLog.debug("<- createJSON inventoryFile");
    return json;
  }

  private void initializePlatformGroup(String platform) {
    // Only the constructor calls this, so the set is always freshly created here.
    if (platformGroup == null) {
      platformGroup = new HashSet<>();
    }

    // The first matching branch wins and adds all of the labels. Windows variants give WIN-ANY,
    // and the Linux variants give both UNX-ANY and LNX-ANY. Solaris, HP-UX, AIX and macOS give
    // UNX-ANY alone, and a host matching none leaves the set empty.
    if (DistManUtils.isWindows64()) {
      platformGroup.add("WIN-ANY");
    } else if (DistManUtils.isWindows()) {
      platformGroup.add("WIN-ANY");
    } else if (DistManUtils.isSolaris()) {
      platformGroup.add(UNX_ANY);
    } else if (DistManUtils.isSolarisAMD64()) {
      platformGroup.add(UNX_ANY);
    } else if (DistManUtils.isHPUX()) {
      platformGroup.add(UNX_ANY);
    } else if (DistManUtils.isHPUXIT()) {
      platformGroup.add(UNX_ANY);
    } else if (DistManUtils.isAIX()) {
      platformGroup.add(UNX_ANY);
    } else if (DistManUtils.isLinux()) {
      platformGroup.add(UNX_ANY);
      platformGroup.add(LNX_ANY);
    } else if (DistManUtils.isLinuxAMD64()) {
      platformGroup.add(UNX_ANY);
      platformGroup.add(LNX_ANY);
    } else if (DistManUtils.isLinuxS390X()) {
      platformGroup.add(UNX_ANY);
      platformGroup.add(LNX_ANY);
    } else if (DistManUtils.isMacOSX()) {
      platformGroup.add(UNX_ANY);
    }
  }
}
