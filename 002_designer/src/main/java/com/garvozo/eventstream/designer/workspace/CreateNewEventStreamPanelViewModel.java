/*
 * Keeps the form state for creating an event stream: the entered name, the registered sources, the
 * chosen source, and whether creation is allowed. Each setter publishes only values that changed,
 * then recomputes the create flag. The flag is true when the name is not blank and a source is
 * chosen. create builds a default config for the chosen source's type and passes the name, folder
 * and config to the callback. It then clears the form so it can be filled again.
 */
package com.garvozo.eventstream.designer.workspace;

import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.designer.api.EventStreamDesignDelegateInfo;
import com.garvozo.eventstream.designer.api.source.SourceDesignDelegateInfo;
import com.garvozo.eventstream.designer.api.source.SourceEditor;
import com.garvozo.eventstream.designer.api.source.SourceRegistry;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.ViewModel;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public class CreateNewEventStreamPanelViewModel implements ViewModel {
    private final PropertyPublisher<String> nameField = new PropertyPublisher<>("");
    /**
     * Filled once from the source registry in the constructor and not refreshed afterwards.
     */
    private final PropertyPublisher<Collection<SourceDesignDelegateInfo>> sources = new PropertyPublisher<>(List.of());
    private final PropertyPublisher<SourceDesignDelegateInfo> selectedSource = new PropertyPublisher<>(null);
    /**
     * Starts false and is recomputed by checkValidity; create refuses to run while it is false.
     */
    private final PropertyPublisher<Boolean> createButtonEnabled = new PropertyPublisher<>(false);
    private final Consumer<CreateContext> onCreate;
    private final ResourceFolderNode folderNode;

    public CreateNewEventStreamPanelViewModel(Consumer<CreateContext> onCreate, ResourceFolderNode folderNode, SourceRegistry sourceRegistry) {
        this.onCreate = onCreate;
        this.folderNode = folderNode;
        // Sources are published before initialize, so the list is ready from the start. initialize
        // then computes the flag, which is false because the name is empty.
        this.sources.submit(sourceRegistry.getAll());
        initialize();
    }

    public void setSource(SourceDesignDelegateInfo source) {
        if (selectedSource.submitDistinct(source)) {
            checkValidity();
        }
    }

    public void setEventStreamName(String name) {
        if (nameField.submitDistinct(name)) {
            checkValidity();
        }
    }

    private void resetForm() {
        // Publishes null and empty text so bound views clear their fields. The flag is set false
        // directly, since the cleared form cannot be valid.
        selectedSource.submitDistinct(null);
        nameField.submitDistinct("");
        createButtonEnabled.submitDistinct(false);
    }

    private void initialize() {
        checkValidity();
    }

    private void checkValidity() {
        createButtonEnabled.submitDistinct(isValid());
    }

    private boolean isValid() {
        // Whitespace-only names count as blank: "  " fails, but " a " passes, and it is then
        // passed to the callback untrimmed.
        if (nameField.lastEmission().isBlank()) {
            return false;
        }

        return selectedSource.lastEmission() != null;
    }

    public void create() {
        // Checks the published flag rather than calling isValid, so it depends on the setters
        // having kept the flag current.
        if (Boolean.FALSE.equals(createButtonEnabled.lastEmission())) {
            throw new IllegalStateException("Unable to create a new event stream because not all required items have been supplied.");
        }
        // The raw name becomes the file path given to the callback; for example, "Orders" is
        // created under the stored folder node.
        String path = nameField.lastEmission();
        EventStreamConfig config = createConfig(selectedSource.lastEmission());

        onCreate.accept(new CreateContext(path, folderNode, config));
        // The form is reset only after the callback returns; if the callback throws, the entered
        // values remain.
        resetForm();
    }

    private EventStreamConfig createConfig(EventStreamDesignDelegateInfo<SourceEditor> sourceDelegate) {
        // Only the source's type is used; the rest of the config comes from createDefault.
        return EventStreamConfig.createDefault(sourceDelegate.getType());
    }

    /**
     * Carries what the callback needs to create the resource: the name as the file path, the
     * target folder, and the default config.
     */
    public record CreateContext(
        String filePath,
        ResourceFolderNode folderNode,
        EventStreamConfig config
    ) {}

    /**
     * Creates a new instance of {@link CreateNewEventStreamPanelViewModel}.
     * @param onCreate Callback to invoke when creating a new event stream.
     * @return The created view model instance.
     */
    public static CreateNewEventStreamPanelViewModel create(Consumer<CreateContext> onCreate, ResourceFolderNode folderNode, SourceRegistry sourceRegistry) {
        return new CreateNewEventStreamPanelViewModel(onCreate, folderNode, sourceRegistry);
    }

    public PropertyPublisherReadOnly<String> nameField() {
        return nameField.readOnly();
    }

    public PropertyPublisherReadOnly<Collection<SourceDesignDelegateInfo>> sources() {
        return sources.readOnly();
    }

    public PropertyPublisherReadOnly<SourceDesignDelegateInfo> selectedSource() {
        return selectedSource.readOnly();
    }

    public PropertyPublisherReadOnly<Boolean> createButtonEnabled() {
        return createButtonEnabled.readOnly();
    }
}
