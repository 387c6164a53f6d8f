/*
 * Holds a gateway event handler's editable state as property publishers for the editor to bind,
 * and converts that state to and from JSON config. initialize must run first: it stores the
 * context, publishes the saved values, then loads the project list and the event stream paths for
 * the selected project. Changing the project reloads the paths. A failed lookup publishes a
 * warning on the list rather than throwing.
 */
package com.garvozo.eventstream.designer.handlers.gatewayevent;

import com.garvozo.eventstream.config.handler.GatewayEventHandlerConfig;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.EventStreamEditorViewModel;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

import java.util.List;

import javax.annotation.Nullable;

public class GatewayEventHandlerEditorViewModel implements EventStreamEditorViewModel {

  /**
   * Both option lists start empty, and the selections start null until initialize submits config
   * values.
   */
  private final PropertyPublisher<List<String>> projects = new PropertyPublisher<>(List.of());
  private final PropertyPublisher<ExpressionValue> selectedProject = new PropertyPublisher<>(null);

  private final PropertyPublisher<List<String>> paths = new PropertyPublisher<>(List.of());
  private final PropertyPublisher<ExpressionValue> selectedPath = new PropertyPublisher<>(null);

  private final PropertyPublisher<ExpressionValue> payload = new PropertyPublisher<>(null);
  private final PropertyPublisher<String> remoteServerId = new PropertyPublisher<>(null);

  /**
   * Set by initialize and dereferenced by both list loaders and setProject, so those need
   * initialize to have run.
   */
  private EventStreamContext context;

  @Override
  public void initialize(EventStreamContext context, @Nullable JsonObject json) {

    this.context = context;

    final GatewayEventHandlerConfig config = GatewayEventHandlerConfig.fromJson(json);

    // Published before the project list loads, so the project and path stay set even if that load
    // fails.
    selectedProject.submit(config.project());
    selectedPath.submit(config.path());
    payload.submit(config.payload());
    remoteServerId.submit(config.remoteServerId());

    initializeProjectList(config);
  }

  /**
   * The project is submitted again after the list, so the selection is re-applied to the loaded
   * options. The path list then loads for the stored project. Any exception, including from
   * listProjectsOrdered, becomes a warning on projects.
   */
  protected void initializeProjectList(GatewayEventHandlerConfig config) {

    try {
      final List<String> list = context.listProjectsOrdered();
      projects.submit(list);
      selectedProject.submit(config.project());

      // The stored selection's data string picks which project's event streams to list.
      final String selectedProject = this.selectedProject.lastEmission().data();
      initializePathList(selectedProject, config.path());
    } catch (Exception e) {
      projects.submitWarning("Unable to retrieve list of projects");
    }
  }

  /**
   * Also runs from setProject, and re-submits the given path so the current selection survives the
   * list change.
   */
  protected void initializePathList(String project, ExpressionValue path) {

    try {
      // We filter out the EventStream's own path out of the list.
      final List<String> eventStreamList = context.listEventStreams(project);
      // Removes any entry equal to this stream's own folder path, so that path is not offered as a
      // choice.
      final List<String> list = eventStreamList.stream().filter(s -> !context.resourcePath().getFolderPath().equals(s))
          .toList();

      paths.submit(list);
      selectedPath.submit(path);
    } catch (Exception e) {
      paths.submitWarning("Unable to retrieve paths");
    }
  }

  public void setProject(ExpressionValue project) {

    // submitDistinct doubles as a change test, so the path list reloads only when the project
    // really changes.
    if (selectedProject.submitDistinct(project)) {
      initializePathList(project.data(), selectedPath.lastEmission());
    }
  }

  public void setPath(ExpressionValue path) {

    selectedPath.submitDistinct(path);
  }

  public void setRemoteServerId(String serverId) {

    remoteServerId.submitDistinct(serverId);
  }

  public void setPayload(ExpressionValue payload) {

    this.payload.submitDistinct(payload);
  }

  /**
   * A null project or path is written as an empty static expression. Payload and server id are
   * passed as they are, and the fourth argument is always false.
   */
  @Override
  public JsonObject getConfig() {

    ExpressionValue project = selectedProject.lastEmission();
    ExpressionValue path = selectedPath.lastEmission();
    String serverId = remoteServerId.lastEmission();
    ExpressionValue data = payload.lastEmission();

    if (project == null) {
      project = new ExpressionValue("", ExpressionValue.Type.STATIC);
    }

    if (path == null) {
      path = new ExpressionValue("", ExpressionValue.Type.STATIC);
    }

    return new GatewayEventHandlerConfig(
        project,
        path,
        data,
        false,
        serverId
    ).toJson();
  }

  /**
   * Read-only views for the editor's binders; only the setters above change these values.
   */
  PropertyPublisherReadOnly<List<String>> projects() {
    return projects.readOnly();
  }

  PropertyPublisherReadOnly<ExpressionValue> selectedProject() {
    return selectedProject.readOnly();
  }

  PropertyPublisherReadOnly<List<String>> paths() {
    return paths.readOnly();
  }

  PropertyPublisherReadOnly<ExpressionValue> selectedPath() {
    return selectedPath.readOnly();
  }

  PropertyPublisherReadOnly<ExpressionValue> payload() {
    return payload.readOnly();
  }

  PropertyPublisherReadOnly<String> remoteServerId() {
    return remoteServerId.readOnly();
  }
}
