/*
 * Runs the editor's test runs, its status section and its live state against a gateway in the same
 * process. Four streams, each watching its own memory tag, are written as config files before the
 * designer starts. Each test opens one stream's editor view model and waits until the stream is
 * RUNNING, and the method run after each test disposes that view model. Tag writes through the
 * memory tag provider send real events through the gateway, and gateway-side figures are read
 * through the hook's RPC. The state test rewrites a stream's file so that the gateway picks up
 * each new config.
 */
package com.garvozo.eventstream.designer;

import com.garvozo.eventstream.EventStreamModule;
import com.garvozo.eventstream.EventStreamResource;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.FilterConfig;
import com.garvozo.eventstream.designer.ui.view.test.TestResultItem;
import com.garvozo.eventstream.designer.ui.viewmodel.EventStreamTestViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.EventStreamTestViewModel.EncoderOption;
import com.garvozo.eventstream.designer.ui.viewmodel.EventStreamTestViewModel.SourceOption;
import com.garvozo.eventstream.designer.ui.viewmodel.EventStreamTestViewModel.StageOption;
import com.garvozo.eventstream.designer.ui.viewmodel.SubtextStateInfo;
import com.garvozo.eventstream.designer.ui.viewmodel.source.SourceEncoderSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusErrorItem;
import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusItem;
import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusSectionPanelViewModel;
import com.garvozo.eventstream.rpc.EventStreamPushMessagePayload;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.gateway.tags.model.MemoryTagProvider;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.eventstream.designer.DesignerTestSupport.await;
import static com.garvozo.eventstream.designer.DesignerTestSupport.onEdt;
import static com.garvozo.eventstream.designer.DesignerTestSupport.path;
import static com.garvozo.eventstream.designer.DesignerTestSupport.writeStream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The editor's test runs, its status section and its live state, through the editor's view models
 * as the editor wires them, with the gateway in the same process.
 */
class TestRunAndLiveStatusTest {

    /**
     * A stream of a tag's changes whose transform fails on speeds above 100.
     */
    static EventStreamConfig checked(String tag, String filterCode) {
        // A JSON template that takes the tag path and the filter code. In the text block "\\t" and
        // "\\n" become JSON escapes, so the Jython code gets real tabs and line breaks. The
        // transform raises for values above 100, so 150 fails and 50 passes.
        return EventStreamResource.GSON.fromJson("""
            {"enabled": true,
             "source": {"type": "ignition.tagEvent",
                        "config": {"paths": ["%s"], "changeTypes": ["VALUE"], "skipInitialValues": true}},
             "sourceEncoder": {"type": "ignition.jsonObject", "properties": {"encoding": "UTF-8"}},
             "handlers": [{"enabled": true, "type": "ignition.logger",
                           "config": {"name": {"type": "STATIC", "data": "Checked"}, "logLevel": "INFO",
                                      "message": {"type": "EXPRESSION", "data": "'Speed ' + {event.data.value}"}},
                           "failureStrategy": {"type": "ABORT", "retryPolicy": null}}],
             "batch": {"debounceMs": 100, "maxWaitMs": 1000, "maxQueueSize": 0, "overflow": "DROP_OLDEST"},
             "filter": {"enabled": true, "userCode": "%s"},
             "transform": {"enabled": true,
                           "userCode": "\\tif event.data['value'] > 100:\\n\\t\\traise ValueError('speed too high')\\n\\treturn event.data"},
             "transformEncoder": {"type": "ignition.jsonObject", "properties": {"encoding": "UTF-8"}},
             "onError": {"enabled": false, "userCode": ""}}
            """.formatted(tag, filterCode), EventStreamConfig.class);
    }

    @TempDir
    static Path projects;
    static DesignerTestSupport support;
    /**
     * The designer's tag manager, cast to the memory provider so tests can write tag values
     * directly.
     */
    static MemoryTagProvider tags;

    /**
     * Set by open and disposed by close after each test, so each test opens exactly one editor.
     */
    EventStreamResourceEditorPanelViewModel editor;

    @BeforeAll
    static void start() throws Exception {
        writeStream(projects, "demo", "Checked", checked("[default]Line/Speed", "\\treturn True"));
        writeStream(projects, "demo", "Watched", checked("[default]Line/Watched", "\\treturn True"));
        writeStream(projects, "demo", "Live", checked("[default]Line/Live", "\\treturn True"));
        writeStream(projects, "demo", "Expiring", checked("[default]Line/Expiring", "\\treturn True"));
        support = new DesignerTestSupport(projects, "demo");
        tags = (MemoryTagProvider) support.designer.getTagManager();
    }

    @AfterAll
    static void stop() throws Exception {
        support.close();
    }

    /**
     * The editor's view model of the stream, as EventStreamResourceEditor builds it.
     */
    EventStreamResourceEditorPanelViewModel open(String stream) throws Exception {
        editor = onEdt(() -> {
            var vm = new EventStreamResourceEditorPanelViewModel();
            vm.initialize(support.designer, path(stream), support.workspace.getPushReceiver(), support.workspace.getRpc());
            // The config is loaded from the project's resource rather than from the file, as the
            // editor would load it.
            vm.initialize(EventStreamResource.configFromResource(
                support.designer.getProject().getResource(path(stream)).orElseThrow()), path(stream));
            return vm;
        });
        // Tests start only after the gateway reports the stream as running.
        await(() -> editor.stateInfo().lastEmission().state() == SubtextStateInfo.State.RUNNING, stream + " running");
        return editor;
    }

    @AfterEach
    void close() throws Exception {
        onEdt(() -> {
            editor.dispose();
            return null;
        });
    }

    static List<TestResultItem> run(EventStreamTestViewModel test) throws Exception {
        onEdt(() -> {
            test.onRunClicked();
            return null;
        });
        // The run button becomes enabled again when the run ends, so that is the signal to read
        // the results.
        await(() -> test.runEnabled().lastEmission(), "the test run to end");
        return test.resultItems().lastEmission();
    }

    @Test
    void testRunShowsEachStageAndTheErrorsOfABadInput() throws Exception {
        var test = open("Checked").getTestViewModel();
        onEdt(() -> {
            test.setSelectedEncoderOption(EncoderOption.JSON_OBJECT);
            // A value of 150 passes the filter but makes the transform raise, so the Filter row is
            // GOOD and the Transform row is ERROR with the Python error text.
            test.setConfigData("{\"value\": 150}");
            return null;
        });

        var rows = run(test);
        assertEquals(List.of("Source", "Encoder 1", "Filter", "Transform", "Encoder 2", "Handler 1 : Logger", "OnError"),
            rows.stream().map(TestResultItem::key).toList());
        assertEquals("GOOD", rows.get(2).titleText());
        assertEquals("ERROR", rows.get(3).titleText());
        assertTrue(rows.get(3).expandableState().expandedText().contains("ValueError: speed too high"),
            rows.get(3).expandableState().expandedText());

        onEdt(() -> {
            // Input that is not JSON fails at the first row, before any stage runs.
            test.setConfigData("not json");
            return null;
        });
        rows = run(test);
        assertTrue(rows.getFirst().titleText().startsWith("FAULTED: Expected a com.garvozo.ignition.common.gson.JsonObject"),
            rows.getFirst().titleText());
    }

    @Test
    void testRunReplaysTheMostRecentEventOfTheRunningStreamUpToTheChosenStage() throws Exception {
        var test = open("Checked").getTestViewModel();
        tags.write("[default]Line/Speed", "150");
        // The test waits until the gateway's source has received at least one event, so that a
        // most recent event exists to replay.
        await(() -> sourceCount("Checked") > 0, "the event to reach the stream");
        onEdt(() -> {
            test.setSelectedSourceOption(SourceOption.MOST_RECENT);
            test.setSelectedStageOption(StageOption.RUN_UP_TO_TRANSFORM);
            return null;
        });

        var rows = run(test);
        // Stopping after the transform leaves out the handler row, but the OnError row is still
        // listed.
        assertEquals(List.of("Source", "Encoder 1", "Filter", "Transform", "Encoder 2", "OnError"),
            rows.stream().map(TestResultItem::key).toList());
        assertEquals("GOOD", rows.getFirst().titleText());
        assertEquals("ERROR", rows.get(3).titleText());
    }

    static long sourceCount(String stream) {
        var diagnostics = support.hook.getRpc().getDiagnostics("demo", stream);
        // The running stream's source-stage counter of received events, read through the hook's
        // RPC.
        return diagnostics.getStageDiagnostics("source").metrics().get("received.count").longValue();
    }

    @Test
    void statusSectionShowsTheRunningStreamsFiguresRatesAndErrors() throws Exception {
        var vm = open("Watched");
        var status = (StatusSectionPanelViewModel) vm.sectionList().lastEmission().stream()
            .filter(StatusSectionPanelViewModel.class::isInstance).findFirst().orElseThrow();
        var encoder = (SourceEncoderSectionPanelViewModel) vm.sectionList().lastEmission().stream()
            .filter(SourceEncoderSectionPanelViewModel.class::isInstance).findFirst().orElseThrow();
        onEdt(() -> {
            vm.setSelectedSection(status);
            return null;
        });
        tags.write("[default]Line/Watched", "50");
        // 50 passes the transform and 150 raises, so the status shows two events received, two
        // passed by the filter and one transform error.
        tags.write("[default]Line/Watched", "150");

        await(() -> status.errorItems().lastEmission().size() == 1, "the transform's error");
        await(() -> "2".equals(value(status, "Events Received")), "the received events");
        assertEquals("2 of 2 passed", value(status, "Events Filtered"));
        StatusErrorItem error = status.errorItems().lastEmission().getFirst();
        assertEquals("Transform", error.getStage());
        assertTrue(error.getText().startsWith("JythonExecException:") && error.getText().contains("speed too high"), error.getText());
        assertEquals("Error", status.flowCellData().lastEmission().errorText());
        // The rate is a number with two decimals followed by a per-second, per-minute or per-hour
        // unit, for example "0.50 evt/s".
        assertTrue(encoder.flowCellData().lastEmission().statusText().matches("\\d+\\.\\d\\d evt/[smh]"),
            encoder.flowCellData().lastEmission().statusText());
    }

    static String value(StatusSectionPanelViewModel status, String name) {
        // Returns null when no status item has the given name, which lets the await keep polling.
        return status.statusItems().lastEmission().stream().filter(item -> item.getName().equals(name))
            .map(StatusItem::getValue).findFirst().orElse(null);
    }

    @Test
    void stateFollowsTheGatewayWhenTheStreamFaultsIsDisabledAndStartsAgain() throws Exception {
        var vm = open("Live");
        var states = new CopyOnWriteArrayList<SubtextStateInfo.State>();
        // Records every state emission in order; the list is thread-safe because await reads it on
        // the event thread while emissions add to it.
        vm.stateInfo().subscribe(PropertySubscriber.create(null, info -> states.add(info.state())));
        // The filter code cannot compile, so writing this config must make the stream fail.
        var faulted = checked("[default]Line/Live", "\\treturn (((");

        writeStream(projects, "demo", "Live", faulted);
        await(() -> states.getLast() == SubtextStateInfo.State.FAILED, "FAILED, got " + states);
        // Disabled, with a filter that compiles, so the next state is DISABLED and not another
        // failure.
        var disabled = new EventStreamConfig(false, faulted.source(), faulted.sourceEncoder(), faulted.handlers(),
            faulted.batch(), new FilterConfig(true, "\treturn True"), faulted.transform(), faulted.transformEncoder(),
            faulted.onError());
        writeStream(projects, "demo", "Live", disabled);
        await(() -> states.getLast() == SubtextStateInfo.State.DISABLED, "DISABLED, got " + states);
        writeStream(projects, "demo", "Live", checked("[default]Line/Live", "\\treturn True"));
        await(() -> states.getLast() == SubtextStateInfo.State.RUNNING, "RUNNING, got " + states);

        // The full sequence: the reload with the broken filter stops the stream and then fails,
        // disabling it is reported once, and the valid config starts it again.
        assertEquals(List.of(SubtextStateInfo.State.RUNNING,
                SubtextStateInfo.State.SHUTTING_DOWN, SubtextStateInfo.State.STOPPED, SubtextStateInfo.State.STARTING_UP,
                SubtextStateInfo.State.FAILED, SubtextStateInfo.State.DISABLED,
                SubtextStateInfo.State.STARTING_UP, SubtextStateInfo.State.RUNNING),
            states);
    }

    @Test
    void anExpiredTrialShowsTheStreamStoppedWithItsReason() throws Exception {
        var vm = open("Expiring");

        // Delivers a TRIAL_EXPIRED status push as if it came from the gateway. The state is read
        // right afterwards without waiting, so the test relies on the notification being handled
        // before onNotification returns.
        GatewayConnectionManager.getInstance().onNotification(EventStreamModule.MODULE_ID, "status",
            ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationSerializer().apply(
                new EventStreamPushMessagePayload("demo", "Expiring", EventStreamState.TRIAL_EXPIRED, null)));

        var info = vm.stateInfo().lastEmission();
        assertEquals(SubtextStateInfo.State.STOPPED, info.state());
        assertEquals("Trial Expired", info.message());
    }
}
