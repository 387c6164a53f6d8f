// Stand-in for the host platform's ErrorUtil: shows an error to the user in a dialog.
package com.garvozo.ignition.client.util.gui;

import javax.swing.JOptionPane;

public final class ErrorUtil {

    private ErrorUtil() {
    }

    public static void showError(Throwable error) {
        String message = error.getMessage() == null ? error.toString() : error.getMessage();
        JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
