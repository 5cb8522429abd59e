/*
 * Tests ProductUtil on a catalog written per test: turning selected canonical ids into inventory
 * DTOs, with and without language packs, matching a product to a requirement, and mapping
 * canonical ids to component names.
 */
package com.zallador.installer.utils;

import com.wm.distman.helpers.ILPUtilHelperFactory;
import com.wm.distman.install.CommandLineArgs;
import com.wm.distman.install.InstallerAccess;
import com.zallador.installer.fixes.Requirement;
import com.zallador.installer.updatemanager.ProductDtoInventoryFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ProductUtilTest {

    @TempDir
    Path dir;

    /**
     * One id with a path prefix and one without, to show that the prefix is dropped from the DTO
     * id.
     */
    static final Set<String> SELECTED = Set.of("a/b/ONE", "TWO");
    /**
     * Expected DTO: the id without its prefix, and the version cut to three parts, so
     * 10.15.0.0000-0123 becomes 10.15.0 while TWO's 10.7 stays as it is.
     */
    static final ProductDtoInventoryFile ONE = new ProductDtoInventoryFile("ONE", "10.15.0", "Product One");
    static final ProductDtoInventoryFile TWO = new ProductDtoInventoryFile("TWO", "10.7", "Product Two");

    CommandLineArgs args() throws IOException {
        // ONE_LP's parent a/b/ONE is selected, so it is included; THREE_LP's parent x/THREE is
        // not, so it is left out.
        Path catalog = Files.writeString(dir.resolve("catalog.properties"), String.join("\n",
                "product.a/b/ONE=10.15.0.0000-0123|Product One|",
                "product.TWO=10.7|Product Two|",
                "product.lp/ONE_LP=10.15.0.1|One pack|a/b/ONE",
                "product.lp/THREE_LP=10.15.0.1|Three pack|x/THREE"));
        return new CommandLineArgs("-catalog", catalog.toString());
    }

    @Test
    void selectedProductsWithTheirLanguagePacks() throws IOException {
        assertEquals(Set.of(ONE, TWO, new ProductDtoInventoryFile("ONE_LP", "10.15.0", "One pack")),
                ProductUtil.convertPassedStringProductsToProductDTOs(new InstallerAccess(args()), SELECTED));
    }

    @Test
    void noLanguagePacksWithoutHelper() throws IOException {
        // The override's factory returns a null helper, which must make the conversion skip
        // language packs instead of failing.
        InstallerAccess noHelper = new InstallerAccess(args()) {
            @Override
            public ILPUtilHelperFactory getLPUtilHelperFactory() {
                return () -> null;
            }
        };
        assertEquals(Set.of(ONE, TWO), ProductUtil.convertPassedStringProductsToProductDTOs(noHelper, SELECTED));
    }

    @Test
    void productMatchesRequirementByIdAndVersion() {
        // The wMProduct. prefix is matched against the bare id, and versions must be equal as
        // strings, so 10.15 does not match 10.15.0.
        assertTrue(ProductUtil.isProductsEqualByIdAndVersion(ONE, new Requirement("wMProduct.ONE", "10.15.0")));
        assertFalse(ProductUtil.isProductsEqualByIdAndVersion(ONE, new Requirement("wMProduct.ONE", "10.15")));
        assertFalse(ProductUtil.isProductsEqualByIdAndVersion(ONE, new Requirement("wMProduct.TWO", "10.15.0")));
    }

    @Test
    void canonicalIdsToComponentNames() {
        // Maps each component name to its canonical id; two ids sharing a component name throw
        // IllegalStateException, while the collection form returns a set in which they collapse
        // into one.
        assertEquals(Map.of("P", "a/b/P", "Q", "Q"),
                ProductUtil.convertCanonicalIdToMapWithComponentNameAndCanonicalId(Set.of("a/b/P", "Q")));
        assertThrows(IllegalStateException.class,
                () -> ProductUtil.convertCanonicalIdToMapWithComponentNameAndCanonicalId(Set.of("x/P", "y/P")));
        assertEquals(Set.of("P", "Q"),
                ProductUtil.convertCollectionWithCannonicalIdsToComponentNames(Set.of("x/P", "y/P", "Q")));
    }
}
