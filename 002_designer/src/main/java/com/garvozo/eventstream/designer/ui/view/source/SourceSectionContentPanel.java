/*
 * Shows the editor for the source selected in the view model, building each editor lazily and
 * caching it per SourceEditorInfo. bindUI subscribes to the initialization count and then to the
 * selection, and each selection emission swaps the center component through setContent and
 * getEditor. When an editor is first built, it is initialized with the info's initial config, and
 * its getConfig is handed back to the info as a config supplier. A reinitialization disposes and
 * clears the cache, so later selections build fresh editors. dispose releases the bindings and
 * then the cached editors.
 */
package com.garvozo.eventstream.designer.ui.view.source;

import com.garvozo.eventstream.designer.api.source.SourceEditor;
import com.garvozo.eventstream.designer.ui.view.EmptySectionPanel;
import com.garvozo.eventstream.designer.ui.viewmodel.source.SourceEditorInfo;
import com.garvozo.eventstream.designer.ui.viewmodel.source.SourceSectionPanelViewModel;
import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class SourceSectionContentPanel extends JPanel implements View<SourceSectionPanelViewModel>, Disposable {

    /**
     * Keyed by SourceEditorInfo's equals and hashCode, so a selection equal to an earlier one
     * reuses that editor, with its edited state, until the cache is cleared.
     */
    private final HashMap<SourceEditorInfo, SourceEditor> editors = new HashMap<>();
    /**
     * The component in the center slot, which may be an EmptySectionPanel. It is kept so the next
     * setContent can remove it before adding the replacement.
     */
    private JComponent editor;

    public SourceSectionContentPanel() {
        super();

        setBorder(new EmptyBorder( 16,16,16,16));
        setLayout(new BorderLayout());
    }

    @Override
    public void bindUI(SourceSectionPanelViewModel vm) {
        var context = BinderContext.getIfAbsentCreateThenAddComponent(this);

        PropertyPublisherReadOnly<SourceEditorInfo> selection = vm.selectedEditor();

        // dispose and drop the cached editors whenever the config is reinitialized (arguments could have been added/removed).
        // clearing these editors fully resets the UI and will read the most current config from the vm and rerender.
        // Subscribed before the selection, so its first emission does not dispose the editor that the selection shows.
        vm.initializationCount().subscribe(PropertySubscriber.create(context, it -> {
            disposeEditors();
            editors.clear();
        }));

        selection.subscribe(PropertySubscriber.create(context, this::setContent));
    }

    private void setContent(SourceEditorInfo editorInfo) {
        // Null only before the first emission. Removing the old child stops replaced editors from
        // piling up as children of this panel.
        if (this.editor != null) {
            remove(this.editor);
        }
        editor = getEditor(editorInfo);

        add(editor, BorderLayout.CENTER);

        // The children changed after layout, so layout and painting must be redone for the swap to
        // show.
        revalidate();
        repaint();
    }

    private JComponent getEditor(SourceEditorInfo editorInfo) {
        // With no selection, a new placeholder is shown and nothing is created or cached.
        if (editorInfo == null) {
            return new EmptySectionPanel();
        }

        // The delegate's getEditor and initialize run only once per distinct info until the cache
        // is cleared.
        return editors.computeIfAbsent(editorInfo, info -> {
            SourceEditor editor = info.delegate().getEditor(info.eventStreamContext());
            editor.initialize(info.eventStreamContext(), info.initialConfig().config());

            Supplier<JsonObject> configSupplier = editor::getConfig;

            // Registered only on first creation; a reused editor keeps the supplier set then.
            info.setConfigSupplier(configSupplier);

            return editor;
        });
    }

    private void disposeEditors() {
        // Disposes without removing entries. bindUI clears the map afterwards, while dispose()
        // leaves it filled.
        for (SourceEditor editor : editors.values()) {
            editor.dispose();
        }
    }

    @Override
    public void dispose() {
        // The bindings are torn down before the editors, so the subscribers stop driving this
        // panel first.
        BinderContext.disposeAndClean(this);

        disposeEditors();
    }
}
