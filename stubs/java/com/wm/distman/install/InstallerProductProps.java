/*
 * Stand-in for the installer framework's product data (a host we cannot have). The catalog is a
 * properties file with a line "product.<canonical id>=<version>|<display name>|<id of the product
 * a language pack is for, empty for other products>"; the selected products come from the
 * installer script.
 */
package com.wm.distman.install;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class InstallerProductProps {

    private static final String PRODUCT_KEY = "product.";

    private final Properties catalog;
    private final Set<String> selectedProducts;

    public InstallerProductProps(Properties catalog, Set<String> selectedProducts) {
        this.catalog = catalog;
        this.selectedProducts = selectedProducts;
    }

    /** Every product of the catalog. */
    public Set<String> getRemoteProductsSet() {
        return catalog.stringPropertyNames().stream()
                      .filter(key -> key.startsWith(PRODUCT_KEY))
                      .map(key -> key.substring(PRODUCT_KEY.length()))
                      .collect(Collectors.toCollection(TreeSet::new));
    }

    /** The selected products' canonical ids. */
    public Set<String> getRemoteEnabledProductsSet() {
        return new TreeSet<>(selectedProducts);
    }

    /** The selected products' names: the canonical id after its last "/". */
    public Set<String> getRemoteEnabledProductNamesSet() {
        return selectedProducts.stream()
                               .map(id -> id.substring(id.lastIndexOf('/') + 1))
                               .collect(Collectors.toCollection(TreeSet::new));
    }

    public boolean productIsLanguagePackType(String productId) {
        return !getLanguagePackTarget(productId).isEmpty();
    }

    /** The catalog holds one version for every locale. */
    public String productVersionString(String productId, String locale) {
        return field(productId, 0);
    }

    public String getProductDisplayName(String productId) {
        return field(productId, 1);
    }

    /** The product a language pack is for; empty for a product that is no language pack. */
    public String getLanguagePackTarget(String productId) {
        return field(productId, 2);
    }

    private String field(String productId, int index) {
        String[] fields = catalog.getProperty(PRODUCT_KEY + productId, "").split("\\|", -1);
        return index < fields.length ? fields[index].trim() : "";
    }
}
