package com.ixvolia.ello.ui;

/**
 * The app helpers under the name the conversation screens use; they are IxvoliaAppUtils'.
 */
public class ColorUtil extends IxvoliaAppUtils {
}
