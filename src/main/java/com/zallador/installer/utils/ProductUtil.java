package com.zallador.installer.utils;

import com.zallador.installer.fixes.Requirement;
import com.zallador.installer.updatemanager.ProductDtoInventoryFile;
import com.wm.distman.helpers.ILPUtilHelper;
import com.wm.distman.helpers.ILPUtilHelperFactory;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Converts installer product ids into inventory DTOs and component names.
 */
public final class ProductUtil {

    private static final String PRODUCT_PREFIX = "wMProduct";

    private ProductUtil() {

    }

    /**
     * Language packs matching the selected products are added before mapping, so they appear in
     * the result too.
     */
    public static Set<ProductDtoInventoryFile> convertPassedStringProductsToProductDTOs(IInstallerAccess installerAccess, Set<String> productsToConvert) {
        Set<String> selectedProductsWithLPsForThem = getSelectedProductsWithTheirLPs(installerAccess, productsToConvert);
        InstallerProductProps ipp = installerAccess.getInstallerProductProps();
        return mapToProductDtoInventoryFile(selectedProductsWithLPsForThem, ipp);
    }

    /**
     * The "wMProduct." prefix is removed from the requirement name, so "wMProduct.ABC" is compared
     * as "ABC". The version must equal the minimum version string exactly.
     */
    public static boolean  isProductsEqualByIdAndVersion(ProductDtoInventoryFile lp, Requirement req) {
        return lp.getProductId().equals(req.getName().replace(PRODUCT_PREFIX + ".", "")) && lp.getVersion().equals(req.getMinVersionRange().getStringVersion());
    }


    /**
     * Maps installers list of products to the list of ProductDTOInventory.
     *
     * @param products Set of products received from installerAccess
     * @param ipp product properties used to get version and display name
     * @return Mapped DTO to dtoinventory object
     */
    public static Set<ProductDtoInventoryFile> mapToProductDtoInventoryFile(Set<String> products, InstallerProductProps ipp) {
        // The id is the text after the last '/', so "a/b/C" gives "C". An id without '/' is kept
        // whole. The version is cut to major.minor.micro.
        return products.stream().map(cpn -> new ProductDtoInventoryFile(cpn.substring(cpn.lastIndexOf('/') + 1),
                StringUtil.getMajorMinorMicroVersion(ipp.productVersionString(cpn, "Domestic")), ipp.getProductDisplayName(cpn))).collect(Collectors.toSet());
    }

    public static Map<String, String> convertCanonicalIdToMapWithComponentNameAndCanonicalId(Set<String> products){
        // Collectors.toMap throws IllegalStateException if two ids end in the same component name,
        // for example "x/P" and "y/P".
        return products.stream().collect(Collectors.toMap(ProductUtil::convertCannonicalIdToComponentName, p -> p));
    }

    public static Set<String> convertCollectionWithCannonicalIdsToComponentNames(Set<String> products) {
        // Ids sharing a component name collapse into one entry.
        return products.stream().map(ProductUtil::convertCannonicalIdToComponentName).collect(Collectors.toSet());
    }

    private static String convertCannonicalIdToComponentName(String cannonicalId){
        return cannonicalId.substring(cannonicalId.lastIndexOf("/") + 1);
    }

    /**
     * Determines which products are selected in the installer (productsToConvert) and extends them with their corresponding remote LPs
     *
     * @param installerAccess installerAccess to get remote products and to get LPUtilHelper
     * @param productsToConvert selected products
     * @return combined set of selected and remote LPs for selected
     */
    private static Set<String> getSelectedProductsWithTheirLPs(IInstallerAccess installerAccess, Set<String> productsToConvert){
        InstallerProductProps ipp = installerAccess.getInstallerProductProps();
        // Only remote products of language-pack type are candidates.
        Set<String> allRemoteLPs = ipp.getRemoteProductsSet().stream().filter(ipp::productIsLanguagePackType).collect(Collectors.toSet());
        ILPUtilHelperFactory lpUtilHelperFactory = installerAccess.getLPUtilHelperFactory();
        ILPUtilHelper lpUtilHelper = lpUtilHelperFactory.createLPUtilHelper();
        Set<String> selectedProductsWithLPsForThem = new HashSet<>(productsToConvert);

        // Without a helper, only the selected products are returned.
        if (lpUtilHelper != null) {
             // This snapshot holds only the selected products, so packs added in the loop are
             // never matched against.
             String[] selectedProducts = selectedProductsWithLPsForThem.toArray(new String[selectedProductsWithLPsForThem.size()]);
             for (String currentRemoteLP : allRemoteLPs) {
                 String [] matchedProducts = lpUtilHelper.matchLP(selectedProducts, currentRemoteLP);
                 // A pack is added when it matches at least one selected product.
                 if ((matchedProducts != null) && (matchedProducts.length > 0)) {
                     selectedProductsWithLPsForThem.add(currentRemoteLP);
                 }
             }
        }
        return selectedProductsWithLPsForThem;
    }
}
