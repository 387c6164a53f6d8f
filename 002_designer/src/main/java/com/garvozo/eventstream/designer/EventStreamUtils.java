/*
 * Stateless helpers for the designer. They classify stage diagnostics by name prefix and resolve a
 * handler stage's display type through the handler registry. They lay out a code-editor section
 * panel with its compilation result bar. They turn exceptions, including wrapped RPC failures,
 * into warning text with a fallback.
 */
package com.garvozo.eventstream.designer;

import com.garvozo.eventstream.designer.api.handler.HandlerDesignDelegateInfo;
import com.garvozo.eventstream.designer.api.handler.HandlerRegistry;
import com.garvozo.eventstream.designer.ui.view.SectionPanel;
import com.garvozo.eventstream.stage.StageDiagnostics;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.rpc.RpcException;
import com.garvozo.ignition.designer.gui.ResultDisplayBar;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public final class EventStreamUtils {

    private EventStreamUtils() {
        // Throwing keeps even reflective instantiation from producing an instance.
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    public static boolean isHandler(StageDiagnostics stageDiagnostics) {
        // A case-sensitive prefix test, so any stage name beginning with "handler" counts, such as
        // "handler2".
        return stageDiagnostics.name().startsWith("handler");
    }

    public static boolean isError(StageDiagnostics stageDiagnostics) {
        return stageDiagnostics.name().startsWith("onError");
    }

    public static String getHandlerTypeString(
            StageDiagnostics stageDiagnostics, HandlerRegistry handlerRegistry) {
        // Non-handler stages yield an empty string. A handler whose typeId is not registered
        // yields "Unknown".
        if (isHandler(stageDiagnostics)) {
            HandlerDesignDelegateInfo delegate = handlerRegistry.get(stageDiagnostics.typeId());
            if (delegate == null) { return "Unknown"; }

            return delegate.getName();
        }
        return "";
    }

    public static void initializeCodeEditorSectionPanel(
            SectionPanel sectionPanel,
            JCheckBox enableComponent,
            ExtensionFunctionPanel extensionFunctionPanel,
            ResultDisplayBar compilationResultDisplayBar
    ) {
        // One growing column with 15-pixel insets. The second row grows, so the extension function
        // panel takes the extra height below the checkbox.
        JPanel panel = new JPanel(new MigLayout("ins 15, wrap, fill", "[grow]", "[][grow]"));
        extensionFunctionPanel.setPreferredSize(new Dimension(400, 50));
        panel.add(enableComponent);
        // A minimum width of 0 lets the function panel shrink below its preferred 400 pixels
        // instead of forcing horizontal scrolling.
        panel.add(extensionFunctionPanel, "grow, width 0:null:null");
        panel.setMinimumSize(new Dimension(300, 450));

        sectionPanel.setLayout(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(panel);
        scrollPane.setBorder(null);
        sectionPanel.add(scrollPane, BorderLayout.CENTER);
        // Added outside the scroll pane so the compilation result bar stays visible however far
        // the editor is scrolled.
        sectionPanel.add(compilationResultDisplayBar, BorderLayout.SOUTH);
        sectionPanel.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));
    }

    public static String toWarningMessage(Exception exception, String defaultMessage) {
        String text = getWarningText(exception);
        // Null, empty and whitespace-only text all fall back to defaultMessage.
        if (StringUtils.isBlank(text)) {
            return defaultMessage;
        } else {
            return text;
        }
    }

    private static String getWarningText(Exception exception) {
        // Unwraps an ExecutionException whose cause is an UndeclaredThrowableException and uses
        // the innermost cause's message. For example, a failed future carrying a wrapped
        // RpcException reports the RPC error text rather than the wrapper's. Any other exception
        // reports its own message.
        if (
                exception instanceof ExecutionException execution
                        && execution.getCause() instanceof UndeclaredThrowableException undeclared) {
            if (undeclared.getCause() instanceof RpcException cause) {
                return cause.getMessage();
            } else {
                return undeclared.getCause().getMessage();
            }
        } else {
            return exception.getMessage();
        }
    }
}
