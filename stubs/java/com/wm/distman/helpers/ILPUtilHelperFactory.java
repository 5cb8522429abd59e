/*
 * Stand-in for the installer framework's language pack helper factory (a host we cannot have).
 */
package com.wm.distman.helpers;

public interface ILPUtilHelperFactory {

    /** The helper, or null when the installer has none. */
    ILPUtilHelper createLPUtilHelper();
}
