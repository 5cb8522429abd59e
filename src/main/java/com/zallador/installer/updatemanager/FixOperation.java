package com.zallador.installer.updatemanager;

/**
 * What Update Manager does with the selected fixes.
 */
public enum FixOperation {
    INSTALL,
    CREATE_IMAGE
}
