// Stand-in for the host platform's ErrorUtil: shows an error to the user in a dialog, or logs it
// where there is no display.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public final class ErrorUtil {

    private ErrorUtil() {
    }

    public static void showError(Throwable error) {
        String message = error.getMessage() == null ? error.toString() : error.getMessage();
        if (GraphicsEnvironment.isHeadless()) {
            LoggerEx.newBuilder().build(ErrorUtil.class).error(message, error);
            return;
        }
        JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
