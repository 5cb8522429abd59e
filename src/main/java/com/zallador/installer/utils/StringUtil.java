/*
 * Stateless helpers for cutting version strings and testing whether text is an integer.
 */
package com.zallador.installer.utils;

public final class StringUtil {

    private StringUtil(){
        //Util class should not be instantiated
    }

    public static String getMajorMinorMicroVersion(String version) {
        //returns [major.minor.micro]
        StringBuilder majorMinorMicroVersion = new StringBuilder();
        int dotCount = 0;
        for (int i = 0; i < version.length(); i++) {
            char currentChar = version.charAt(i);
            if (currentChar ==  '.') {
                dotCount ++;
            }
            if (dotCount == 3) {
                break;
            }
            majorMinorMicroVersion.append(currentChar);
        }
        return majorMinorMicroVersion.toString();
    }

    /**
     * True only for text that fits an int: "-5" passes, while " 5" and "3000000000" fail, and null
     * fails as well.
     */
    public static boolean isNumeric(String in) {
        try {
            Integer.valueOf(in);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
