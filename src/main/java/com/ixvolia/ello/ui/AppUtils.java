package com.ixvolia.ello.ui;

/**
 * The app helpers under the name the activation screens and launchers use; they are IxvoliaAppUtils'.
 */
public class AppUtils extends IxvoliaAppUtils {
}
