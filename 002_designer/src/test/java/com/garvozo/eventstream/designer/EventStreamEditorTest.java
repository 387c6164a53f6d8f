/*
 * Exercises the stream editor against one designer shared by every test, on a temporary projects
 * folder seeded with a stream "Tags". The editor helper builds a view model and panel the way the
 * resource editor does, first wiring the designer, resource path, push receiver and RPC, then
 * loading a config, and it keeps the panel so that it can be disposed at the end. Tests change
 * view models on the event thread and then read either the config from getObjectForSave or the
 * last emission of a property. Resources and registrations made by one test, such as the stream
 * "Made", the stream "Broken" and the source type "example.broken", stay in the shared designer
 * for the tests that follow.
 */
package com.garvozo.eventstream.designer;

import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.config.HandlerConfig.FailureConfig;
import com.garvozo.eventstream.config.HandlerConfig.RetryPolicy;
import com.garvozo.eventstream.config.handler.GatewayEventHandlerConfig;
import com.garvozo.eventstream.config.handler.HttpHandlerConfig;
import com.garvozo.eventstream.config.source.TagEventSourceConfig;
import com.garvozo.eventstream.config.source.TagEventSourceConfig.ChangeType;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.source.EventStreamSourceDesignDelegate;
import com.garvozo.eventstream.designer.api.source.SourceEditor;
import com.garvozo.eventstream.designer.handlers.gatewayevent.GatewayEventHandlerEditorViewModel;
import com.garvozo.eventstream.designer.handlers.http.HttpHandlerEditor;
import com.garvozo.eventstream.designer.handlers.logger.LoggerHandlerEditor;
import com.garvozo.eventstream.designer.sources.tageventsource.TagEventSourceEditorViewModel;
import com.garvozo.eventstream.designer.ui.view.SectionContentPanel;
import com.garvozo.eventstream.designer.ui.view.SectionPanel;
import com.garvozo.eventstream.designer.ui.viewmodel.FailureHandlingPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.SubtextStateInfo;
import com.garvozo.eventstream.designer.ui.viewmodel.buffer.BufferSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.error.ErrorSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.filter.FilterSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerEditorInfo;
import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.source.SourceEncoderSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.source.SourceSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.transform.TransformEncoderSectionPanelViewModel;
import com.garvozo.eventstream.designer.workspace.CreateNewEventStreamPanelViewModel;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.eventstream.designer.DesignerTestSupport.await;
import static com.garvozo.eventstream.designer.DesignerTestSupport.find;
import static com.garvozo.eventstream.designer.DesignerTestSupport.onEdt;
import static com.garvozo.eventstream.designer.DesignerTestSupport.path;
import static com.garvozo.eventstream.designer.DesignerTestSupport.writeStream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Creating streams and editing each section of one: the editor's view model and panel joined as
 * EventStreamResourceEditor joins them, a config in, an edit, and the config it saves.
 */
class EventStreamEditorTest {

    /**
     * The default config for the gateway event source. Tests rely on it having no handlers (the
     * NO_HANDLERS flag) and having its transform off.
     */
    static final EventStreamConfig TAGS = EventStreamConfig.createDefault("ignition.gatewayEvent");

    @TempDir
    static Path projects;
    /**
     * Started once in start, so every test shares one gateway, one designer and one project.
     */
    static DesignerTestSupport support;
    /**
     * Panels built by editor are gathered here so that stop can dispose all of them on the event
     * thread before it closes the designer.
     */
    static final List<EventStreamResourceEditorPanel> panels = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // The file is written before the designer starts, so the project already holds "Tags" when
        // it loads.
        writeStream(projects, "demo", "Tags", TAGS);
        support = new DesignerTestSupport(projects, "demo");
    }

    @AfterAll
    static void stop() throws Exception {
        onEdt(() -> {
            panels.forEach(EventStreamResourceEditorPanel::dispose);
            return null;
        });
        support.close();
    }

    /**
     * The editor of the resource at the path, loaded with the config.
     */
    static EventStreamResourceEditorPanelViewModel editor(String path, EventStreamConfig config) throws Exception {
        return onEdt(() -> {
            var vm = new EventStreamResourceEditorPanelViewModel();
            // The first initialize wires the designer, the resource path, the push receiver and
            // the RPC, and the second loads the config. This is the same order the resource editor
            // uses.
            vm.initialize(support.designer, path(path), support.workspace.getPushReceiver(), support.workspace.getRpc());
            vm.initialize(config, path(path));
            // A panel is built for every editor, so each view model is bound to a view as it is in
            // the designer.
            panels.add(new EventStreamResourceEditorPanel(vm));
            return vm;
        });
    }

    static <T extends SectionPanelViewModel> T section(EventStreamResourceEditorPanelViewModel vm, Class<T> type) {
        // Picks the first section of the requested type from the current section list; the test
        // fails with NoSuchElementException if no such section exists.
        return vm.sectionList().lastEmission().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /**
     * A logger handler whose name is a STATIC expression holding the given text; the handler is
     * enabled and ignores failures.
     */
    static HandlerConfig logger(String name) {
        var config = new com.garvozo.ignition.common.gson.JsonObject();
        var value = new com.garvozo.ignition.common.gson.JsonObject();
        value.addProperty("type", "STATIC");
        value.addProperty("data", name);
        config.add("name", value);
        return new HandlerConfig(true, "ignition.logger", config, FailureConfig.IGNORE);
    }

    /**
     * Copies every part of the config except the handlers, which are replaced by the given list.
     */
    static EventStreamConfig withHandlers(EventStreamConfig config, List<HandlerConfig> handlers) {
        return new EventStreamConfig(config.enabled(), config.source(), config.sourceEncoder(), handlers, config.batch(),
            config.filter(), config.transform(), config.transformEncoder(), config.onError());
    }

    @Test
    void sectionContentShowsNoSectionWhileNoneIsSelected() throws Exception {
        var content = onEdt(() -> {
            var panel = new SectionContentPanel();
            // A fresh view model has no selected section, so the content panel holds no section
            // panel at all.
            panel.bindUI(new EventStreamResourceEditorPanelViewModel());
            return panel;
        });
        assertTrue(find(content, SectionPanel.class).isEmpty());
    }

    @Test
    void homeTabFormCreatesAStreamOnlyWithANameAndASource() throws Exception {
        var sources = support.hook.getEventStreamManager().getSourceRegistry();
        // The form creates streams through the workspace's create method, under the root folder,
        // using the designer's source registry.
        var form = CreateNewEventStreamPanelViewModel.create(support.workspace::create, support.workspace.getRootNode(), sources);
        form.setSource(sources.get("ignition.gatewayEvent"));
        // A name made only of spaces counts as empty, so the button stays disabled even though a
        // source is set.
        form.setEventStreamName("  ");
        assertFalse(form.createButtonEnabled().lastEmission());

        form.setEventStreamName("Made");
        assertTrue(form.createButtonEnabled().lastEmission());
        onEdt(() -> {
            form.create();
            return null;
        });
        var made = support.designer.getProject().getResource(path("Made")).orElseThrow();
        assertEquals("ignition.gatewayEvent",
            com.garvozo.eventstream.EventStreamResource.configFromResource(made).source().type());
        // The new resource carries the chosen source type and gateway scope, and after creating it
        // the form disables its button again.
        assertEquals(ApplicationScope.GATEWAY, made.getApplicationScope());
        assertFalse(form.createButtonEnabled().lastEmission());

        // the name is taken: the project refuses it and the stream made first stays
        form.setSource(sources.get("ignition.gatewayEvent"));
        form.setEventStreamName("Made");
        onEdt(() -> {
            form.create();
            return null;
        });
        // Identity, not equality, is compared, so this shows that the project kept the very
        // resource object made first.
        assertTrue(support.designer.getProject().getResource(path("Made")).orElseThrow() == made);
    }

    @Test
    @Timeout(30)
    void aSaveOffTheEventThreadFailsWhenTheEditorCannotGiveItsConfig() throws Exception {
        // Registers a source type whose editor throws when it is asked for its config. The
        // registration stays in place for the tests that follow.
        support.hook.getEventStreamManager().getSourceRegistry().register(new EventStreamSourceDesignDelegate() {
            @Override
            public String getType() {
                return "example.broken";
            }

            @Override
            public SourceEditor getEditor(EventStreamContext context) {
                return new SourceEditor() {
                    @Override
                    public void initialize(EventStreamContext context, JsonObject config) {
                    }

                    @Override
                    public JsonObject getConfig() {
                        throw new IllegalStateException("no config");
                    }
                };
            }
        });
        onEdt(() -> {
            // Creating the stream makes the workspace open an editor for it; the next step looks
            // for that editor among the workspace's components.
            support.workspace.create(new CreateNewEventStreamPanelViewModel.CreateContext("Broken", support.workspace.getRootNode(), EventStreamConfig.createDefault("example.broken")));
            return null;
        });
        // the workspace opens the new stream's editor on the event thread, before this
        var editor = onEdt(() -> find(support.workspace, EventStreamResourceEditor.class).stream()
            .filter(open -> open.getResourcePath().equals(path("Broken"))).findFirst().orElseThrow());
        // commit is called from the test thread. The editor's failure to give a config reaches the
        // caller as an ExecutionException instead of hanging, which the timeout guards against.
        assertThrows(ExecutionException.class, editor::commit);
    }

    @Test
    void tagSourceEditsReachTheSavedConfig() throws Exception {
        var context = new EventStreamContext(support.designer, path("Tags"), support.workspace.getRpc());
        var source = new TagEventSourceEditorViewModel();
        onEdt(() -> {
            source.initialize(context, new TagEventSourceConfig(List.of("[default]A"), EnumSet.allOf(ChangeType.class), false).toJson());
            // Two paths on separate lines; the first matches the path the source was initialized
            // with.
            source.setTagPaths("[default]A" + System.lineSeparator() + "[default]Line/Speed", LocalDateTime.now());
            source.setQualityTrigger(false);
            source.setSkipInitialValues(true);
            return null;
        });
        // The paths reach getConfig only after a delay, so the test polls until both have been
        // published.
        await(() -> TagEventSourceConfig.fromJson(source.getConfig()).paths().size() == 2, "the paths to be published");
        var tags = TagEventSourceConfig.fromJson(source.getConfig());
        assertEquals(List.of("[default]A", "[default]Line/Speed"), tags.paths());
        // Turning the quality trigger off leaves only VALUE and TIMESTAMP of the change types that
        // were all set at the start.
        assertEquals(EnumSet.of(ChangeType.VALUE, ChangeType.TIMESTAMP), tags.changeTypes());
        assertTrue(tags.skipInitialValues());
    }

    @Test
    void tagPathEditsAreTakenAfterAFailedValidation() throws Exception {
        // Counts calls to readAsync. The tag manager proxy fails only the first one, passes every
        // other call to the real tag manager, and is handed out by a designer proxy that forwards
        // everything else to the real designer.
        var reads = new AtomicInteger();
        var tags = (TagManager) Proxy.newProxyInstance(TagManager.class.getClassLoader(), new Class<?>[]{TagManager.class},
            (proxy, method, args) -> method.getName().equals("readAsync") && reads.getAndIncrement() == 0
                ? CompletableFuture.failedFuture(new IllegalStateException("gateway unreachable"))
                : method.invoke(support.designer.getTagManager(), args));
        var designer = (DesignerContext) Proxy.newProxyInstance(DesignerContext.class.getClassLoader(), new Class<?>[]{DesignerContext.class},
            (proxy, method, args) -> method.getName().equals("getTagManager") ? tags : method.invoke(support.designer, args));
        var source = new TagEventSourceEditorViewModel();
        onEdt(() -> {
            source.initialize(new EventStreamContext(designer, path("Tags"), support.workspace.getRpc()),
                new TagEventSourceConfig(List.of("[default]A"), EnumSet.allOf(ChangeType.class), false).toJson());
            return null;
        });
        // The test waits until the failing validation read has happened, and only then makes the
        // edit that must still reach the config.
        await(() -> reads.get() == 1, "the first validation");
        onEdt(() -> {
            source.setTagPaths("[default]A" + System.lineSeparator() + "[default]B", LocalDateTime.now());
            return null;
        });
        await(() -> TagEventSourceConfig.fromJson(source.getConfig()).paths().size() == 2, "the edit to be published");
    }

    @Test
    void sectionEditsReachTheSavedConfig() throws Exception {
        var vm = editor("Tags", TAGS);
        var encoder = section(vm, SourceEncoderSectionPanelViewModel.class);
        // Chooses the string encoder from the descriptors the encoder section offers; the stream
        // starts with the JSON object encoder.
        var string = encoder.descriptors().lastEmission().stream().filter(d -> d.type().equals("ignition.string"))
            .findFirst().orElseThrow();
        onEdt(() -> {
            encoder.setSelectedDescriptor(string);
            section(vm, FilterSectionPanelViewModel.class).setEnabled(true);
            // The user code keeps its leading tab in the saved config.
            section(vm, FilterSectionPanelViewModel.class).setUserCode("\treturn False");
            section(vm, BufferSectionPanelViewModel.class).setDebounce(250L);
            section(vm, ErrorSectionPanelViewModel.class).setEnabled(true);
            return null;
        });
        var saved = onEdt(vm::getObjectForSave);

        assertTrue(encoder.enabled().lastEmission());
        assertEquals("ignition.string", saved.sourceEncoder().type());
        assertTrue(saved.filter().enabled());
        assertEquals("\treturn False", saved.filter().userCode());
        assertEquals(250L, saved.batch().debounceMs());
        assertTrue(saved.onError().enabled());
        // The transform encoder was not touched, so it is saved exactly as it was loaded.
        assertEquals(TAGS.transformEncoder(), saved.transformEncoder());
        // the transform is off, so its encoder's cell is hidden
        assertFalse(section(vm, TransformEncoderSectionPanelViewModel.class).flowCellData().lastEmission().visible());
    }

    @Test
    void handlerEditsReachTheSavedConfig() throws Exception {
        var vm = editor("Tags", withHandlers(TAGS, List.of(logger("first"))));
        var handlers = section(vm, HandlerSectionPanelViewModel.class);
        var registry = support.hook.getEventStreamManager().getHandlerRegistry();
        onEdt(() -> {
            vm.setSelectedSection(handlers);
            // The new gateway event handler becomes the selection. The retry setting and the move
            // up therefore apply to it, which puts it first with a retry count of 3, ahead of the
            // logger.
            handlers.addNewHandler(registry.get("ignition.gatewayEvent"));
            handlers.getFailureHandlerViewModel().setFailureType(FailureConfig.Type.RETRY);
            handlers.getFailureHandlerViewModel().setRetryCount(3);
            handlers.getReorderBindingSource().moveSelectionUp().run();
            // Index 1 is now the logger, which is then disabled; its name "first" must be kept
            // through the reorder.
            handlers.setSelectedHandler(handlers.handlers().lastEmission().get(1));
            handlers.setHandlerEnabled(false);
            return null;
        });
        var saved = onEdt(vm::getObjectForSave).handlers();

        assertEquals(List.of("ignition.gatewayEvent", "ignition.logger"), saved.stream().map(HandlerConfig::type).toList());
        assertEquals(3, saved.getFirst().failureStrategy().retryPolicy().retryCount());
        assertFalse(saved.get(1).enabled());
        assertEquals("first", saved.get(1).config().getAsJsonObject("name").get("data").getAsString());
        // The title names the selected handler's type, and the flow cell counts both handlers.
        assertEquals("Handlers - Configure Logger", handlers.title().lastEmission().name());
        assertEquals("2 Handlers", handlers.flowCellData().lastEmission().typeText());
    }

    @Test
    void handlerEditsStayWhenAnotherHandlerIsSelectedAndBack() throws Exception {
        var vm = editor("Tags", withHandlers(TAGS, List.of(logger("first"), logger("second"))));
        var panel = panels.getLast();
        var handlers = section(vm, HandlerSectionPanelViewModel.class);
        var context = new EventStreamContext(support.designer, path("Tags"), support.workspace.getRpc());
        onEdt(() -> {
            vm.setSelectedSection(handlers);
            // The logger editor shown in the panel is changed by initializing it with a new name,
            // just as a user's edit would change it.
            find(panel, LoggerHandlerEditor.class).getFirst().initialize(context, logger("edited").config());
            // Selecting the second handler and then the first again must keep the edit made to the
            // first.
            handlers.setSelectedHandler(handlers.handlers().lastEmission().get(1));
            handlers.setSelectedHandler(handlers.handlers().lastEmission().getFirst());
            return null;
        });
        var saved = onEdt(vm::getObjectForSave).handlers();
        assertEquals("edited", saved.getFirst().config().getAsJsonObject("name").get("data").getAsString());
    }

    @Test
    void gatewayEventHandlerKeepsItsProjectWhenTheProjectListFails() {
        // A context whose project list always throws, standing in for a gateway that cannot be
        // reached.
        var context = new EventStreamContext(support.designer, path("Tags"), support.workspace.getRpc()) {
            @Override
            protected List<String> listProjects() {
                throw new IllegalStateException("gateway unreachable");
            }
        };
        var handler = new GatewayEventHandlerEditorViewModel();
        var stored = new ExpressionValue("other", ExpressionValue.Type.STATIC);
        // The same STATIC value "other" fills the first three expression fields, and the project
        // among them must come back unchanged even though the list of projects failed.
        handler.initialize(context, new GatewayEventHandlerConfig(stored, stored, stored, false, "").toJson());
        assertEquals(stored, GatewayEventHandlerConfig.fromJson(handler.getConfig()).project());
    }

    @Test
    void httpHandlerSavesAndLoadsItsSocketTimeout() throws Exception {
        var context = new EventStreamContext(support.designer, path("Tags"), support.workspace.getRpc());
        // The round trip through the editor must return a config equal to the one given, including
        // both of its numeric settings.
        var saved = new HttpHandlerConfig(HttpHandlerConfig.Type.PUT, false, 500, 1500,
            new ExpressionValue("http://localhost/", ExpressionValue.Type.STATIC), List.of(),
            new ExpressionValue("{}", ExpressionValue.Type.STATIC));
        var reopened = onEdt(() -> {
            var http = new HttpHandlerEditor(context);
            http.initialize(context, saved.toJson());
            return HttpHandlerConfig.fromJson(http.getConfig());
        });
        assertEquals(saved, reopened);
    }

    @Test
    void handlerListAddsRemovesAndNumbersItsHandlers() throws Exception {
        var handlers = section(editor("Tags", TAGS), HandlerSectionPanelViewModel.class);
        var registry = support.hook.getEventStreamManager().getHandlerRegistry();
        onEdt(() -> {
            // Adds a logger and then a script. Moving the selected script up gives "1. Script",
            // "2. Logger", numbered by position.
            handlers.addNewHandler(registry.get("ignition.logger"));
            handlers.addNewHandler(registry.get("ignition.script"));
            handlers.getReorderBindingSource().moveSelectionUp().run();
            return null;
        });
        assertEquals(List.of("1. Script", "2. Logger"), handlers.handlers().lastEmission().stream().map(HandlerEditorInfo::getName).toList());

        var remove = handlers.getAddRemoveBindingSource();
        onEdt(() -> {
            // The script is still selected, so removing it leaves only the logger; with one
            // handler the flow cell shows the handler's name instead of a count.
            remove.onRemoveSelected().run();
            return null;
        });
        assertEquals(List.of("ignition.logger"), handlers.getConfig().stream().map(HandlerConfig::type).toList());
        assertEquals("Logger", handlers.flowCellData().lastEmission().typeText());
        onEdt(() -> {
            // Removing the last handler empties the list, disables remove and disables the
            // handlers' flow cell.
            remove.onRemoveSelected().run();
            return null;
        });
        assertEquals(List.of(), handlers.getConfig());
        assertFalse(remove.removeEnabled().lastEmission());
        assertFalse(handlers.flowCellData().lastEmission().enabled());
    }

    @Test
    void configManagerCountsEditsAgainstTheLoadedConfig() throws Exception {
        var vm = editor("Tags", TAGS);
        var filter = section(vm, FilterSectionPanelViewModel.class);
        onEdt(() -> {
            filter.setEnabled(true);
            // Reloading a config equal to the one loaded keeps the unsaved filter edit instead of
            // replacing it.
            vm.initialize(TAGS, path("Tags"));
            return null;
        });
        // loading the same config again keeps the edit
        assertTrue(onEdt(vm::getConfig).filter().enabled());
        // With an unsaved edit the state becomes PENDING_SAVE, and the NO_HANDLERS flag is still
        // set.
        await(() -> vm.stateInfo().lastEmission().state() == SubtextStateInfo.State.PENDING_SAVE, "PENDING_SAVE");
        assertTrue(vm.stateInfo().lastEmission().has(SubtextStateInfo.Flag.NO_HANDLERS));

        var saved = onEdt(vm::getObjectForSave);
        onEdt(() -> {
            // Loading the saved config makes it the new baseline, so the same edits no longer
            // count as unsaved.
            vm.initialize(saved, path("Tags"));
            return null;
        });
        await(() -> !vm.stateInfo().lastEmission().has(SubtextStateInfo.Flag.UNSAVED_CHANGES), "the edits to count as saved");

        onEdt(() -> {
            // A config that differs from the loaded one replaces the edits and brings in a
            // handler.
            vm.initialize(withHandlers(TAGS, List.of(logger("l"))), path("Tags"));
            return null;
        });
        // another config replaces the edits
        assertFalse(filter.enabled().lastEmission());
        await(() -> !vm.stateInfo().lastEmission().has(SubtextStateInfo.Flag.NO_HANDLERS), "NO_HANDLERS to clear");
    }

    @Test
    void encoderKeepsTheLastEditOfEachTypeAcrossAChoice() throws Exception {
        var encoder = section(editor("Tags", TAGS), SourceEncoderSectionPanelViewModel.class);
        var json = encoder.selectedDescriptor().lastEmission();
        var string = encoder.descriptors().lastEmission().stream().filter(d -> d.type().equals("ignition.string"))
            .findFirst().orElseThrow();
        onEdt(() -> {
            // Two edits in a row to the first property of the JSON encoder; only the last one,
            // "US-ASCII", should survive.
            for (String charset : List.of("UTF-16", "US-ASCII")) {
                Map.Entry<String, com.garvozo.ignition.common.gson.JsonElement> entry = encoder.properties().lastEmission().getFirst();
                entry.setValue(new JsonPrimitive(charset));
                encoder.propertyUpdated(entry);
            }
            // Switching to the string encoder and back must return the JSON encoder with its last
            // edit.
            encoder.setSelectedDescriptor(string);
            encoder.setSelectedDescriptor(json);
            return null;
        });
        EventStreamEncoder.Config config = encoder.getConfig();
        assertEquals("ignition.jsonObject", config.type());
        assertEquals("US-ASCII", config.properties().get("encoding").getAsString());
    }

    @Test
    void failureHandlingShowsAndSavesTheRetryPolicyOnlyForRetry() {
        var vm = new FailureHandlingPanelViewModel();
        // An exponential policy with values that must come back unchanged from getConfig.
        var policy = new RetryPolicy(RetryPolicy.Type.EXPONENTIAL, 4, 100L, 5000L, 2, true);
        vm.initialize(new FailureConfig(FailureConfig.Type.RETRY, policy));
        assertTrue(vm.retryVisible().lastEmission());
        assertTrue(vm.exponentialVisible().lastEmission());
        assertEquals(new FailureConfig(FailureConfig.Type.RETRY, policy), vm.getConfig());

        // Only the exponential type shows the exponential settings.
        vm.setRetryPolicyType(RetryPolicy.Type.FIXED);
        assertFalse(vm.exponentialVisible().lastEmission());

        // With IGNORE the retry settings are hidden and the saved config holds no retry policy.
        vm.setFailureType(FailureConfig.Type.IGNORE);
        assertFalse(vm.retryVisible().lastEmission());
        assertNull(vm.getConfig().retryPolicy());
    }

    @Test
    void gatewayChecksExpressionsForTheDesigner() throws Exception {
        var rpc = support.workspace.getRpc();
        // Calls the gateway in the same process through the workspace's RPC; a complete expression
        // passes and a cut-off one fails.
        assertTrue(rpc.validateExpression(new ExpressionValue("1 + 2", ExpressionValue.Type.EXPRESSION)));
        assertFalse(rpc.validateExpression(new ExpressionValue("1 +", ExpressionValue.Type.EXPRESSION)));
    }

}
