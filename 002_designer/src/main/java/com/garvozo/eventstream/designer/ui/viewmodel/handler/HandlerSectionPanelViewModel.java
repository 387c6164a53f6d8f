/*
 * Manages the ordered list of handler entries for the handlers section and which one is selected.
 * initialize turns stored HandlerConfigs into HandlerEditorInfo entries through the registry, and
 * getConfig turns them back into edited configs. A single failure panel and enabled toggle serve
 * every entry: before the selection moves, storeCurrentHandler writes the panel's failure config
 * into the entry last loaded, then the panel, title and toggle are reloaded from the new entry.
 * Add, remove and reorder go through support objects sharing the handlers and selectedHandler
 * publishers. After each change the flow cell is refreshed to show a single handler's name or a
 * handler count.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.handler;

import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.HandlerDesignDelegateInfo;
import com.garvozo.eventstream.designer.api.handler.HandlerRegistry;
import com.garvozo.eventstream.designer.ui.viewmodel.ConfigViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.FailureHandlingPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.TitleInfo;
import com.garvozo.eventstream.designer.ui.viewmodel.Titler;
import com.garvozo.eventstream.designer.ui.viewmodel.diagnostics.EventStreamDiagnosticsProvider;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.binders.swing.util.AddRemoveItemSupport;
import com.garvozo.ignition.designer.mvvm.binders.swing.util.ReorderItemSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

public class HandlerSectionPanelViewModel extends SectionPanelViewModel
  implements Titler, ConfigViewModel<List<HandlerConfig>> {

  private final LoggerEx logger = LoggerEx.newBuilder().build(HandlerSectionPanelViewModel.class);

  private final HandlerRegistry registry;
  private final EventStreamContext context;

  /**
   * One panel shared by all entries; its contents are swapped on each selection change.
   */
  private final FailureHandlingPanelViewModel failureStrategyViewModel = new FailureHandlingPanelViewModel();

  private final PropertyPublisher<Collection<HandlerDesignDelegateInfo>> handlerOptions =
    new PropertyPublisher<>(List.of());

  private final PropertyPublisher<List<HandlerEditorInfo>> handlers =
    new PropertyPublisher<>(List.of());

  private final PropertyPublisher<Boolean> handlerEnabled =
    new PropertyPublisher<>(true);

  protected final PropertyPublisher<HandlerEditorInfo> selectedHandler =
    new PropertyPublisher<>(null);

  private final PropertyPublisher<TitleInfo> title = new PropertyPublisher<>(new TitleInfo("", ""));
  /**
   * Rises by one on each initialize(List) call and is exposed read-only.
   */
  private final PropertyPublisher<Integer> initializationCount = new PropertyPublisher<>(0);

  private final PropertyPublisher<Boolean> removeEnabled = new PropertyPublisher<>(false);

  /**
   * Selection changes from reordering go through setSelectedHandler, so the failure panel is saved
   * and reloaded.
   */
  private final ReorderItemSupport<HandlerEditorInfo> reorderItemSupport =
    new ReorderItemSupport<>(handlers, selectedHandler(), this::setSelectedHandler);

  private final AddRemoveItemSupport<HandlerEditorInfo> addRemoveItemSupport =
    new AddRemoveItemSupport<>(handlers, selectedHandler, null, 0);

  /**
   * The position is looked up in the current list at call time, so numbering follows reorders; an
   * entry not in the list gets -1 and is shown as "0.".
   */
  private final Function<HandlerEditorInfo, Integer> handlerIndexFunction =
    item -> {
      return handlers.lastEmission().indexOf(item);
    };

  /**
   * The entry whose failure config the shared panel currently holds; storeCurrentHandler writes
   * back into it before it is replaced.
   */
  private HandlerEditorInfo lastHandlerInfo;

  public HandlerSectionPanelViewModel(EventStreamContext context, HandlerRegistry registry) {
    super("Handlers");
    this.registry = registry;
    this.context = context;
    // The handler options are filled once, at construction, from registry.getAll().
    handlerOptions.submit(registry.getAll());
  }

  @Override
  public void initialize(EventStreamConfig config) {
    initialize(config.handlers());
  }

  @Override
  public void initialize(List<HandlerConfig> handlers) {
    incrementInitializationCount();

    ArrayList<HandlerEditorInfo> list = new ArrayList<>();
    for (HandlerConfig handler : handlers) {
      HandlerDesignDelegateInfo delegate = registry.get(handler.type());

      if (delegate != null) {
        HandlerEditorInfo info = new HandlerEditorInfo(context, delegate,
          handler, handlerIndexFunction);

        list.add(info);
      } else {
        logger.warnf("Unable to retrieve delegate for type: %s", handler.type());
      }
    }

    // keep the previously selected position in the new list
    int selectionIndex = 0;
    HandlerEditorInfo currentSelection = selectedHandler.lastEmission();
    if (currentSelection != null) {
        // The index is taken from the old list before it is replaced; a selection not found there
        // gives -1.
        selectionIndex = this.handlers().lastEmission().indexOf(currentSelection);
    }

    // The index is clamped into the new list, e.g. old index 4 with 3 new entries selects index 2,
    // and -1 selects index 0.
    HandlerEditorInfo handlerInfo = list.isEmpty()
      ? null
      : list.get(Math.min(Math.max(selectionIndex, 0), list.size() - 1));
    this.handlers.submit(list);
    this.selectedHandler.submit(handlerInfo);
    // Called directly because selectedHandler already holds the new value, which would make
    // setSelectedHandler's distinct check skip the reload.
    setSelectedHandlerInternal(handlerInfo);
  }

  private void incrementInitializationCount() {
    Integer currentCount = initializationCount.lastEmission();
    initializationCount.submit(currentCount + 1);
  }

  @Override
  public List<HandlerConfig> getConfig() {
    return getConfig(true);
  }

  public List<HandlerConfig> getConfig(boolean stopEditing) {
    // Flushes the failure panel into the selected entry first so its latest edits are included.
    storeCurrentHandler();

    ArrayList<HandlerConfig> list = new ArrayList<>();
    for (HandlerEditorInfo handlerInfo : handlers.lastEmission()) {
      list.add(handlerInfo.getEditedConfig(stopEditing));
    }
    return list;
  }

  protected EventStreamContext getEventStreamContext() {
    return context;
  }

  public FailureHandlingPanelViewModel getFailureHandlerViewModel() {
    return failureStrategyViewModel;
  }

  public void setSelectedHandler(HandlerEditorInfo handler) {
    if (selectedHandler.submitDistinct(handler)) {
      setSelectedHandlerInternal(handler);
    }
  }

  /**
   * Order matters: the panel must be stored into the previous entry before lastHandlerInfo moves,
   * or its edits would land on the new entry.
   */
  private void setSelectedHandlerInternal(HandlerEditorInfo info) {
    storeCurrentHandler();

    lastHandlerInfo = info;

    if (info != null) {
      failureStrategyViewModel.initialize(info.getFailureConfig());
      title.submit(new TitleInfo(String.format("Handlers - Configure %s", info.handlerName()),
        tooltipDescriptionText(info)));
      setHandlerEnabled(info.isEnabled());
    } else {
      title.submit(new TitleInfo("Handlers", null));
      // With no selection the toggle is reset to true and the title loses its tooltip.
      setHandlerEnabled(true);
    }

    if (info != null) {
      // Pushes the toggle value back into the entry, which also notifies the entry's enabled
      // consumer if one is set.
      info.setEnabled(handlerEnabled.lastEmission());
    }

    updateFlowCellData();
  }

  private void updateFlowCellData() {

    // Zero entries disable the cell, one shows its name with an enabled-state tooltip, and more
    // show e.g. "3 Handlers" with a comma-joined tooltip of all names.
    switch (handlers.lastEmission().size()) {
      case 0 -> {
        setFlowCellData(lastFlowCellData().withEnabled(false));
      }

      case 1 -> {
        HandlerEditorInfo handler = selectedHandler.lastEmission();
        // With one entry but no selection the flow cell is left unchanged.
        if (handler != null) {
          String handlerName = handler.handlerName();
          setFlowCellData(lastFlowCellData()
            .withEnabled(true)
            .withTypeText(handlerName)
            .withTypeTooltip(getHandlerNameWithEnabledStatePostfix(handler)));
        }
      }

      default -> {
        setFlowCellData(lastFlowCellData()
          .withEnabled(true)
          .withTypeText("%s Handlers".formatted(handlers.lastEmission().size()))
          .withTypeTooltip(getTypeTooltipText()));
      }
    }
  }

  private String getHandlerNameWithEnabledStatePostfix(HandlerEditorInfo handlerInfo) {
    String handlerName = handlerInfo.handlerName();

    // Reads enabled through getEditedConfig(true), so a disabled entry named "Email" gives "Email
    // (Disabled)".
    String postFix = handlerInfo.getEditedConfig(true).enabled() ? "" : " (Disabled)";
    return handlerName + postFix;
  }

  private String getTypeTooltipText() {
    StringJoiner joiner = new StringJoiner(", ");

    for (HandlerEditorInfo handler : handlers.lastEmission()) {
      String label = getHandlerNameWithEnabledStatePostfix(handler);
      joiner.add(label);
    }
    return joiner.toString();
  }

  private void storeCurrentHandler() {
    if (lastHandlerInfo != null) {
      // Does nothing while no entry has been loaded.
      lastHandlerInfo.storeFailureConfig(failureStrategyViewModel.getConfig());
    }
  }

  public HandlerEditorInfo addNewHandler(HandlerDesignDelegateInfo delegate) {

    JsonObject config = new JsonObject();
    // A new handler starts enabled, with an empty JSON config and an ABORT failure strategy.
    HandlerConfig.FailureConfig failureStrategy =
      new HandlerConfig.FailureConfig(HandlerConfig.FailureConfig.Type.ABORT, null);

    boolean enabled = true;
    HandlerConfig handler = new HandlerConfig(enabled, delegate.getType(), config, failureStrategy);

    HandlerEditorInfo handlerInfo =
      new HandlerEditorInfo(getEventStreamContext(), delegate, handler, handlerIndexFunction);

    ArrayList<HandlerEditorInfo> updatedHandlers = new ArrayList<>(handlers.lastEmission());
    // The new entry is appended at the end and becomes the selection.
    updatedHandlers.add(handlerInfo);

    handlers.submit(updatedHandlers);
    selectedHandler.submit(handlerInfo);

    setSelectedHandlerInternal(handlerInfo);
    return handlerInfo;
  }

  private void removeSelectedHandler() {
    HandlerEditorInfo selectedItem = addRemoveItemSupport.removeSelected();
    // Loads the panels for whatever entry removeSelected returns, storing the panel into the
    // removed entry first.
    setSelectedHandlerInternal(selectedItem);
  }

  public void setHandlerEnabled(boolean enabled) {
    // The toggle publisher emits only on change, but the entries and flow cell are updated on
    // every call.
    handlerEnabled.submitDistinct(enabled);

    if (selectedHandler.lastEmission() != null) {
      selectedHandler.lastEmission().setEnabled(enabled);
    }

    if (lastHandlerInfo != null) {
      // Inside setSelectedHandlerInternal, lastHandlerInfo already points at the new entry, so the
      // stored value goes to that entry.
      lastHandlerInfo.storeEnabled(handlerEnabled.lastEmission());
    }

    updateFlowCellData();
  }

  private static String tooltipDescriptionText(HandlerEditorInfo handler) {
    // The title tooltip is marked up with a bold heading line followed by the delegate's
    // description.
    return "<b>" + String.format("Handler - %s", handler.handlerName()) + "</b>"
      + "<br />"
      + handler.description();
  }

  @Override
  protected void onDiagnosticsData(EventStreamDiagnosticsProvider.DiagnosticsData data) {
    // Formats with grouping separators, e.g. 12345 processed events show as "12,345" under an
    // English locale.
    setStatus("%,d".formatted(data.handlerProcessedCount()));
  }

  // Titler

  @Override
  public PropertyPublisherReadOnly<TitleInfo> title() {
    return title.readOnly();
  }

  public PropertyPublisherReadOnly<Collection<HandlerDesignDelegateInfo>> handlerOptions() {
    return handlerOptions.readOnly();
  }

  public PropertyPublisherReadOnly<List<HandlerEditorInfo>> handlers() {
    return handlers.readOnly();
  }

  public PropertyPublisherReadOnly<HandlerEditorInfo> selectedHandler() {
    return selectedHandler.readOnly();
  }

  public PropertyPublisherReadOnly<Boolean> deleteButtonEnabled() {
    return removeEnabled.readOnly();
  }

  public PropertyPublisherReadOnly<Boolean> handlerEnabled() {
    return handlerEnabled.readOnly();
  }

  public AddRemoveItemSupport.BindingSource getAddRemoveBindingSource() {
    AddRemoveItemSupport.BindingSource source = addRemoveItemSupport.createBindingSource();
    // Keeps the support's add action and enabled state but routes removal through
    // removeSelectedHandler so the panels reload afterwards.
    return new AddRemoveItemSupport.BindingSource(
      source.onAdd(),
      this::removeSelectedHandler,
      source.removeEnabled());
  }

  public ReorderItemSupport.BindingSource getReorderBindingSource() {
    return reorderItemSupport.createBindingSource();
  }

  public PropertyPublisherReadOnly<Integer> initializationCount() {
    return initializationCount.readOnly();
  }
}
