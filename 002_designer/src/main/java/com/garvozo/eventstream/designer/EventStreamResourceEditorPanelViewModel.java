/*
 * View model behind the event stream resource editor, holding the editor's observable state as
 * property publishers that the view reads through read-only accessors. The context-taking
 * initialize must run first: it gets the source and handler registries and builds the test model,
 * diagnostics provider, section/config manager, state tracker and subtext synthesizer, in an order
 * where each part gets the ones it needs. The config-taking initialize then loads a saved
 * configuration into that structure. Saving goes through getObjectForSave. Section selection swaps
 * which section is active. dispose releases the tracker, diagnostics provider and config manager.
 */
package com.garvozo.eventstream.designer;

import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.HandlerRegistry;
import com.garvozo.eventstream.designer.api.source.SourceDesignDelegateInfo;
import com.garvozo.eventstream.designer.api.source.SourceRegistry;
import com.garvozo.eventstream.designer.ui.viewmodel.EventStreamSubtextStateSynthesizer;
import com.garvozo.eventstream.designer.ui.viewmodel.EventStreamTestViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.SubtextStateInfo;
import com.garvozo.eventstream.designer.ui.viewmodel.config.EventStreamConfigManager;
import com.garvozo.eventstream.designer.ui.viewmodel.diagnostics.EventStreamDiagnosticsProvider;
import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.statetracker.EventStreamStateTracker;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.mvvm.DefaultViewModelSwingWorkerExecutor;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherPreferenceSupport;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.ViewModel;

import java.util.List;
import java.util.Objects;

public class EventStreamResourceEditorPanelViewModel implements ViewModel {

      private final LoggerEx logger = LoggerEx.newBuilder().build(EventStreamResourceEditorPanelViewModel.class);

      /**
       * Shows a placeholder until the config-taking initialize submits the resource folder path.
       */
      private final PropertyPublisher<String> eventStreamName = new PropertyPublisher<>(
              "<event stream name>");
      private final PropertyPublisher<Boolean> enabled = new PropertyPublisher<>(true);
      private final PropertyPublisher<List<SectionPanelViewModel>> sections = new PropertyPublisher<>(
              List.of());
      /**
       * Starts null, which initializeSection reads as "nothing selected yet" and answers by
       * picking the first section.
       */
      private final PropertyPublisher<SectionPanelViewModel> selectedSection = new PropertyPublisher<>(
              null);

      /**
       * Assigns every collaborator field used elsewhere, so it must precede the other initialize,
       * getObjectForSave, getConfig, setEnabled, stateInfo and dispose, all of which dereference
       * them.
       */
      public void initialize(
              DesignerContext context, ResourcePath resourcePath,
              EventStreamPushReceiver pushReceiver, EventStreamRpc rpc) {
          EventStreamManager eventStreamManager = getEventStreamManager(context);
          sourceRegistry = eventStreamManager.getSourceRegistry();
          handlerRegistry = eventStreamManager.getHandlerRegistry();

          testViewModel = new EventStreamTestViewModel(new DefaultViewModelSwingWorkerExecutor(), rpc);

          diagnosticsProvider = new EventStreamDiagnosticsProvider(
                  context.getProjectName(),
                  resourcePath.getFolderPath(),
                  rpc
          );
          String projectName = context.getProjectName();

          // Also publishes the section list and selects a section, so a section is activated here
          // before the state tracker exists.
          configManager = initializeSection(context, diagnosticsProvider, resourcePath, projectName, rpc);
          stateTracker = EventStreamStateTracker.create(
                  context.getProjectName(), resourcePath.getFolderPath(), pushReceiver, rpc,
                  new DefaultViewModelSwingWorkerExecutor()
          );

          // The supplier reads the configManager field at call time rather than capturing a value,
          // and the field has just been assigned above.
          subtextStateSynthesizer = EventStreamSubtextStateSynthesizer.create(
                  stateTracker,
                  () -> configManager
          );
          // Both need the synthesizer's stateInfo publisher, so they can only be initialized after
          // the synthesizer, which in turn needed the tracker and config manager.
          diagnosticsProvider.initialize(subtextStateSynthesizer.stateInfo());
          configManager.initialize(subtextStateSynthesizer.stateInfo());
          initializeTest(context);

          // Ties testVisible to a preference keyed by this class and "testVisibility".
          PropertyPublisherPreferenceSupport.install(
                  EventStreamResourceEditorPanelViewModel.class, "testVisibility", testVisible);
      }

      public void initialize(EventStreamConfig config, ResourcePath path) {
          // If either registry is missing, the config is not loaded at all: name, enabled flag and
          // sections keep their previous values and only a warning is logged.
          if (sourceRegistry != null && handlerRegistry != null) {
              String sourceType = config.source().type();
              SourceDesignDelegateInfo sourceDelegate = sourceRegistry.get(sourceType);
              // The config manager is loaded first, so the source delegate is then set on the
              // source section it built from this config.
              configManager.initialize(config);
              // Goes through setEnabled so both the enabled publisher and the config manager get
              // the flag.
              setEnabled(config.enabled());
              configManager.getSource().setSourceDelegate(sourceDelegate);
              eventStreamName.submit(path.getFolderPath());
          } else {
              // For example, a missing source registry with a present handler registry logs
              // "Unable to locate source registry".
              String registryText = getWarnText(sourceRegistry, handlerRegistry);
              logger.warnf("Unable to locate %s", registryText);
          }
      }

      public void setTestVisible(Boolean visible) {
          testVisible.submitDistinct(visible);
      }

      public void setSelectedSection(SectionPanelViewModel section) {
          // The swap runs only when submitDistinct reports a change, so reselecting the current
          // section does not deactivate and reactivate it.
          if (selectedSection.submitDistinct(section)) {
              // Null only on the very first selection, when there is no previous section to
              // deactivate.
              if (currentSelectedSection != null) {
                  currentSelectedSection.onDeactivate();
              }
              currentSelectedSection = section;
              // The handler list is shown exactly while a handler section is selected.
              handlerListIsVisible.submit(section instanceof HandlerSectionPanelViewModel);
              currentSelectedSection.onActivate();
          }
      }

      /**
       * Mirrors selectedSection so the previous section can be deactivated when the selection
       * changes.
       */
      private SectionPanelViewModel currentSelectedSection;

      public EventStreamConfig getObjectForSave() {
          // Sets the synthesizer's post-save flag before the config manager's onSave, then builds
          // the config returned for saving.
          subtextStateSynthesizer.setPostSaveFlag();
          configManager.onSave();
          return getConfig();
      }

      public EventStreamConfig getConfig() {
          // The enabled toggle lives in this model's publisher, so it is passed in to the config
          // built by the manager.
          return configManager.getConfig(enabled.lastEmission());
      }

      private static String getWarnText(
              SourceRegistry sourceRegistry,
              HandlerRegistry handlerRegistry) {
          // Called only from the failing branch of the config-taking initialize, where at least
          // one registry is null.
          if (sourceRegistry == null && handlerRegistry == null) {
              return "source and handler registries";
          }

          if (sourceRegistry == null) {
              return "source registry";
          }

          return "handler registry";
      }

      private EventStreamDiagnosticsProvider diagnosticsProvider;
      private EventStreamSubtextStateSynthesizer subtextStateSynthesizer;
      private EventStreamStateTracker stateTracker;
      private EventStreamConfigManager configManager;
      private SourceRegistry sourceRegistry;
      private HandlerRegistry handlerRegistry;
      private EventStreamTestViewModel testViewModel;
      /**
       * Test panel starts visible. The handler list starts hidden until a handler section is
       * selected.
       */
      private final PropertyPublisher<Boolean> testVisible = new PropertyPublisher<>(true);
      private final PropertyPublisher<Boolean> handlerListIsVisible = new PropertyPublisher<>(false);

      private EventStreamConfigManager initializeSection(
              DesignerContext context, EventStreamDiagnosticsProvider provider,
              ResourcePath resourcePath,
              String projectName, EventStreamRpc rpc) {
          EventStreamConfigManager manager
                  = createEventStreamConfigManager(context, provider, projectName, resourcePath,
                  rpc);

          // Requires a non-empty section list, because list.get is called without a bounds check.
          List<SectionPanelViewModel> list = manager.getSections();
          // Index 0 on first initialization. Otherwise the previous selection's position in the
          // previously published list is reused, so the same slot stays selected.
          int selectionIndex = 0;
          SectionPanelViewModel currentSelection
                  = selectedSection.lastEmission();
          if (currentSelection != null) {
              selectionIndex = sections.lastEmission().indexOf(currentSelection);
          }

          SectionPanelViewModel selectionItem = list.get(selectionIndex);

          // The list is published before the selection so listeners already see the list that
          // contains the selected section.
          sections.submit(list);
          setSelectedSection(selectionItem);
          return manager;
      }

      /**
       * Protected hooks let a subclass supply its own stream manager, config manager or context.
       */
      protected EventStreamManager getEventStreamManager(DesignerContext context) {
          return EventStreamManager.get(context);
      }

      protected EventStreamConfigManager createEventStreamConfigManager(
              DesignerContext context, EventStreamDiagnosticsProvider provider,
              String projectName,
              ResourcePath resourcePath, EventStreamRpc rpc) {

          ScriptManager scriptManager = context.getScriptManager();
          EventStreamContext eventStreamContext
                  = createEventStreamContext(context, resourcePath, rpc);

          EventStreamManager eventStreamManager = getEventStreamManager(context);

          // A resource counts as new only when it is local to the project and marked changed. A
          // non-local resource is never new. A null project throws NullPointerException here.
          boolean isNew = false;
          if (Objects.requireNonNull(context.getProject()).isLocal(resourcePath)) {
              isNew = context.getProject().isChanged(resourcePath);
          }

          return EventStreamConfigManager.create(eventStreamManager, provider, eventStreamContext,
                  scriptManager, projectName,
                  resourcePath.getFolderPath(), isNew);
      }

      protected EventStreamContext createEventStreamContext(
              DesignerContext designerContext,
              ResourcePath resourcePath, EventStreamRpc rpc) {
          return new EventStreamContext(designerContext, resourcePath, rpc);
      }

      /**
       * Must run after configManager is assigned, since the test model receives it along with the
       * handler registry.
       */
      private void initializeTest(DesignerContext context) {
          EventStreamManager eventStreamManager = getEventStreamManager(context);
          testViewModel.initialize(
                  eventStreamManager.getHandlerRegistry(), configManager);
      }

      public EventStreamTestViewModel getTestViewModel() {
          return testViewModel;
      }

      public void setEnabled(boolean enabled) {
          this.enabled.submitDistinct(enabled);
          // The config manager is updated even when submitDistinct finds the value unchanged.
          configManager.setEnabled(enabled);
      }

      public PropertyPublisherReadOnly<SectionPanelViewModel> selectedSection() {
          return selectedSection.readOnly();
      }

      PropertyPublisherReadOnly<List<SectionPanelViewModel>> sectionList() {
          return sections.readOnly();
      }

      PropertyPublisherReadOnly<Boolean> handlerListIsVisible() {
          return handlerListIsVisible.readOnly();
      }

      PropertyPublisherReadOnly<String> eventStreamName() {
          return eventStreamName.readOnly();
      }

      PropertyPublisherReadOnly<Boolean> enabled() {
          return enabled.readOnly();
      }

      PropertyPublisherReadOnly<Boolean> testVisible() {
          return testVisible.readOnly();
      }

      PropertyPublisherReadOnly<SubtextStateInfo> stateInfo() {
          return subtextStateSynthesizer.stateInfo();
      }


      /**
       * testViewModel and the synthesizer are not disposed here.
       */
      public void dispose() {
          stateTracker.dispose();
          diagnosticsProvider.dispose();
          configManager.dispose();
      }

  }
