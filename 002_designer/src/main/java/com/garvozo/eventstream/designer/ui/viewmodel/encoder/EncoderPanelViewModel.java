/*
 * Base view model for an encoder section panel. It loads the available encoder descriptors over
 * RPC, publishes the enabled flag, the descriptor list, the selected descriptor and its property
 * entries, and builds a Config back from the current selection and properties. initialize must run
 * with a config before the selection means anything, because the configured type is looked up in
 * the loaded descriptor list. Edits are stored per descriptor in editedProperties, so switching
 * back to a descriptor restores its edited properties instead of its defaults.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.encoder;

import com.garvozo.eventstream.designer.ui.viewmodel.ConfigViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.EnabledBindable;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EncoderPanelViewModel
    extends SectionPanelViewModel
    implements ConfigViewModel<EventStreamEncoder.Config>, EnabledBindable {

    private final PropertyPublisher<Boolean> enabled = new PropertyPublisher<>(false);
    private final PropertyPublisher<Collection<EventStreamEncoder.Descriptor>> descriptors = new PropertyPublisher<>(List.of());
    private final PropertyPublisher<EventStreamEncoder.Descriptor> selectedDescriptor = new PropertyPublisher<>(null);
    private final PropertyPublisher<List<Map.Entry<String, JsonElement>>> properties = new PropertyPublisher<>(List.of());
    /**
     * Keyed by descriptor; filled by propertyUpdated and read by setSelectedDescriptorInternal,
     * and never cleared.
     */
    private final HashMap<EventStreamEncoder.Descriptor, JsonObject> editedProperties = new HashMap<>();
    private final EventStreamRpc rpc;
    private final LoggerEx logger = LoggerEx.newBuilder().build(EncoderPanelViewModel.class);
    protected EncoderPanelViewModel(String name, EventStreamRpc rpc) {
        super(name);
        this.rpc = rpc;
    }

    @Override
    public void initialize(EventStreamEncoder.Config encoderConfig) {
        // With a null config nothing is loaded and every publisher keeps its default.
        if (encoderConfig == null)
            return;

        // Must run before toDescriptor, which searches the descriptor list's last emission.
        updateEncoders();

        EventStreamEncoder.Descriptor descriptor = toDescriptor(encoderConfig.type());
        if (descriptor != null) {
            selectedDescriptor.submit(descriptor);
            setSelectedDescriptorInternal(descriptor);
        } else if (!descriptors.lastEmission().isEmpty()) {
            Collection<EventStreamEncoder.Descriptor> descriptorCollection = descriptors.lastEmission();
            EventStreamEncoder.Descriptor defaultDescriptor = descriptorCollection.iterator().next();

            selectedDescriptor.submit(defaultDescriptor);
            setSelectedDescriptorInternal(defaultDescriptor);
        }

        JsonObject encoderProperties = encoderConfig.properties();
        if (encoderProperties == null) {
            encoderProperties = new JsonObject();
        }

        // Replaces the properties set during selection, so the saved config's properties win over
        // descriptor defaults; a null properties object publishes an empty list.
        properties.submitDistinct(encoderProperties.entrySet().stream().toList());
    }

    private void updateEncoders() {
        try {
            descriptors.submit(getEventStreamsEncoders());
        } catch (Exception e) {
            String message = BundleUtil.i18n("EventStreamWorkspace.Rpc.GetEventStreamEncoders.Error.Message");
            descriptors.submitWarning(message);
            logger.error(message, e);
        }
    }

    protected void setEnabled(boolean enabled) {
        this.enabled.submitDistinct(enabled);
    }

    protected Collection<EventStreamEncoder.Descriptor> getEventStreamsEncoders() throws NullPointerException {
        return rpc.getEventStreamEncoders();
    }

    @Override
    public EventStreamEncoder.Config getConfig() {

        final var descriptor = selectedDescriptor.lastEmission();
        final var props = properties.lastEmission();

        // No selection yields an empty type string rather than null.
        String type =  descriptor == null
            ? ""
            : descriptor.type();

        JsonObject jsonObject = toJsonObject(props);
        // An empty property set is stored as null properties in the config.
        if (jsonObject.entrySet().isEmpty())
            jsonObject = null;

        return new EventStreamEncoder.Config(type, jsonObject);
    }

    public void setSelectedDescriptor(EventStreamEncoder.Descriptor descriptor) {
        // The properties are reloaded only when submitDistinct returns true, so reselecting the
        // current descriptor keeps its current entries.
        if (selectedDescriptor.submitDistinct(descriptor)) {
            setSelectedDescriptorInternal(descriptor);
        }
    }

    private void setSelectedDescriptorInternal(EventStreamEncoder.Descriptor descriptor) {
        // The deep copy keeps the descriptor's default object separate from the entries the panel
        // edits; stored edits for this descriptor replace it.
        JsonObject json = descriptor.properties().deepCopy();
        setFlowCellData(lastFlowCellData().withTypeText(descriptor.label()));
        if (editedProperties.containsKey(descriptor))
            json = editedProperties.get(descriptor);

        properties.submitDistinct(json.entrySet().stream().toList());
    }

    /**
     * The argument is unused; the whole current entry list is snapshotted under the selected
     * descriptor, and nothing is stored when no descriptor is selected.
     */
    public void propertyUpdated(Map.Entry<String, JsonElement> ignored) {
        EventStreamEncoder.Descriptor descriptor = selectedDescriptor.lastEmission();
        if (descriptor != null)
            editedProperties.put(descriptor, toJsonObject(properties.lastEmission()));
    }

    private JsonObject toJsonObject(List<Map.Entry<String, JsonElement>> entries) {
        // When two entries share a key, JsonObject.add keeps the later value.
        JsonObject json = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : entries)
            json.add(entry.getKey(), entry.getValue());

        return json;
    }

    private EventStreamEncoder.Descriptor toDescriptor(String type) {
        // Linear match on the type string; returns null when no loaded descriptor matches.
        for (EventStreamEncoder.Descriptor encoder : descriptors.lastEmission()) {
            if (encoder.type().equals(type))
                return encoder;
        }

        return null;
    }

    public PropertyPublisherReadOnly<Collection<EventStreamEncoder.Descriptor>> descriptors() {
        return descriptors.readOnly();
    }

    public PropertyPublisherReadOnly<EventStreamEncoder.Descriptor> selectedDescriptor() {
        return selectedDescriptor.readOnly();
    }

    public PropertyPublisherReadOnly<List<Map.Entry<String, JsonElement>>> properties() {
        return properties.readOnly();
    }

    @Override
    public PropertyPublisherReadOnly<Boolean> enabled() {
        return enabled.readOnly();
    }
}
