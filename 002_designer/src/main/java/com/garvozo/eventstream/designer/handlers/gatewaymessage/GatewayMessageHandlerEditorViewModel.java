/*
 * Holds a gateway message handler's editable state as publishers the editor binds to: the project
 * list and selection, the message handler and payload expressions, and the ordered property items
 * with their selection. initialize parses the JSON config into these publishers and loads the
 * project list from the context. getConfig reads each publisher's last emission and rebuilds the
 * JSON. The add/remove and reorder support work directly on the properties and selectedProperty
 * publishers, so list edits made in the table land in the list getConfig reads.
 */
package com.garvozo.eventstream.designer.handlers.gatewaymessage;

import com.garvozo.eventstream.config.handler.GatewayMessageHandlerConfig;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.EventStreamEditorViewModel;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.binders.swing.util.AddRemoveItemSupport;
import com.garvozo.ignition.designer.mvvm.binders.swing.util.ReorderItemSupport;

import java.util.List;

import javax.annotation.Nullable;

public class GatewayMessageHandlerEditorViewModel implements EventStreamEditorViewModel {

    private final PropertyPublisher<List<String>> projects = new PropertyPublisher<>(List.of());
    private final PropertyPublisher<ExpressionValue> selectedProject = new PropertyPublisher<>(null);
    private final PropertyPublisher<ExpressionValue> messageHandler = new PropertyPublisher<>(null);
    private final PropertyPublisher<ExpressionValue> payload = new PropertyPublisher<>(null);

    private final PropertyPublisher<List<GatewayMessagePropertyItem>> properties = new PropertyPublisher<>(List.of());
    private final PropertyPublisher<GatewayMessagePropertyItem> selectedProperty = new PropertyPublisher<>(null);

    /**
     * Receives both the list and the selection publishers, with createPropertyItem as the factory
     * for new rows.
     */
    private final AddRemoveItemSupport<GatewayMessagePropertyItem> propertiesAddRemoveSupport = new AddRemoveItemSupport<>(properties, selectedProperty, this::createPropertyItem);
    /**
     * Gets only a read-only view of the selection and changes it through setProperty.
     */
    private final ReorderItemSupport<GatewayMessagePropertyItem> propertiesReorderSupport = new ReorderItemSupport<>(properties, selectedProperty.readOnly(), this::setProperty);

    /**
     * Set by initialize, which must run before initializeProjectList or any other use of the
     * context.
     */
    private EventStreamContext context;

    @Override
    public void initialize(EventStreamContext context, @Nullable JsonObject json) {
        this.context = context;

        // json may be null, as annotated, and is passed straight to fromJson; the resulting config
        // supplies every initial value below.
        GatewayMessageHandlerConfig config = GatewayMessageHandlerConfig.fromJson(json);

        selectedProject.submit(config.project());
        messageHandler.submit(config.messageHandler());
        payload.submit(config.payload());
        properties.submit(toPropertyItems(config.properties()));

        initializeProjectList(config);
    }

    @Override
    public JsonObject getConfig() {
        // Items are converted back to config properties here, so key and value edits made in place
        // on the items are included.
        return new GatewayMessageHandlerConfig(
            selectedProject.lastEmission(),
            messageHandler.lastEmission(),
            payload.lastEmission(),
            toProperties(properties().lastEmission())).toJson();
    }

    public void setProject(ExpressionValue project) {
        selectedProject.submitDistinct(project);
    }

    public void setMessageHandler(ExpressionValue messageHandler) {
        this.messageHandler.submitDistinct(messageHandler);
    }

    public void setPayload(ExpressionValue payload) {
        this.payload.submitDistinct(payload);
    }

    void setProperty(GatewayMessagePropertyItem property) {
        selectedProperty.submitDistinct(property);
    }


    private GatewayMessagePropertyItem createPropertyItem() {
        // A new row starts with an empty key and an empty static value expression.
        return new GatewayMessagePropertyItem(new GatewayMessageHandlerConfig.Property("", ExpressionValue.staticField("")));
    }


    private List<GatewayMessagePropertyItem> toPropertyItems(List<GatewayMessageHandlerConfig.Property> properties) {
        return properties.stream().map(GatewayMessagePropertyItem::new).toList();
    }

    private List<GatewayMessageHandlerConfig.Property> toProperties(List<GatewayMessagePropertyItem> items) {
        return items.stream().map(GatewayMessagePropertyItem::getProperty).toList();
    }


    protected void initializeProjectList(GatewayMessageHandlerConfig config) {
        try {

            List<String> list = context.listProjectsOrdered();
            projects.submit(list);
            // The selection is submitted again after the list, so a selector bound to both
            // receives the saved project once its choices exist. If listing fails, the earlier
            // submit in initialize still holds the saved value.
            selectedProject.submit(config.project());
        } catch (Exception e) {
            // On failure the list keeps its previous value and carries a warning, instead of the
            // exception propagating out of initialize.
            projects.submitWarning("Unable to retrieve list of projects");
        }
    }

    @Override
    public void onEnabled(boolean enabled) {
        if (enabled) {
            // Only re-enabling reinitializes the list-editing support; disabling does nothing
            // here.
            propertiesAddRemoveSupport.reinitialize();
            propertiesReorderSupport.reinitialize();
        }
    }

    PropertyPublisherReadOnly<List<GatewayMessagePropertyItem>> properties() {
        return properties.readOnly();
    }

    PropertyPublisherReadOnly<GatewayMessagePropertyItem> selectedProperty() {
        return selectedProperty.readOnly();
    }

    public PropertyPublisherReadOnly<List<String>> projects() {
        return projects.readOnly();
    }

    public PropertyPublisherReadOnly<ExpressionValue> selectedProject() {
        return selectedProject.readOnly();
    }

    public PropertyPublisherReadOnly<ExpressionValue> messageHandler() {
        return messageHandler.readOnly();
    }

    public PropertyPublisherReadOnly<ExpressionValue> payload() {
        return payload.readOnly();
    }

    public AddRemoveItemSupport.BindingSource propertiesAddRemoveBindingSource() {
        return propertiesAddRemoveSupport.createBindingSource();
    }

    public ReorderItemSupport.BindingSource propertiesReorderBindingSource() {
        return propertiesReorderSupport.createBindingSource();
    }
}
