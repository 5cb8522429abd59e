/*
 * Stand-in for the installer framework's language pack helper (a host we cannot have).
 */
package com.wm.distman.helpers;

public interface ILPUtilHelper {

    /** The products among the given ones that the language pack is for. */
    String[] matchLP(String[] products, String languagePack);
}
