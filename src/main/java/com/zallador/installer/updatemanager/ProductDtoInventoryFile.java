/*
 * Holds one inventory product. Equality and the hash both use all three fields through
 * null-tolerant Objects helpers, so two entries with the same id but different display names are
 * distinct, for example in a set.
 */
package com.zallador.installer.updatemanager;

import java.util.Objects;

/**
 * A product as written to the inventory file.
 */
public class ProductDtoInventoryFile {

    private final String productId;
    private final String version;
    private final String displayName;

    public ProductDtoInventoryFile(String productId, String version, String displayName) {
        this.productId = productId;
        this.version = version;
        this.displayName = displayName;
    }

    public String getProductId() {
        return productId;
    }

    public String getVersion() {
        return version;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProductDtoInventoryFile)) {
            return false;
        }
        ProductDtoInventoryFile other = (ProductDtoInventoryFile) o;
        return Objects.equals(productId, other.productId) && Objects.equals(version, other.version)
                && Objects.equals(displayName, other.displayName);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps the hashes of equal entries equal.
        return Objects.hash(productId, version, displayName);
    }
}
