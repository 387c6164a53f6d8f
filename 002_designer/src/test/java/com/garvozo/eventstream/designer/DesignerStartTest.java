/*
 * Drives a designer started on a temporary projects folder and checks what it does with streams
 * the gateway then runs. Streams are written to disk before DesignerTestSupport starts on project
 * "demo". Tests then open or create streams on the Swing event thread, save through the designer,
 * and check the files and the state pushes from the gateway. Further tests check the RPC context
 * answers, status rows, tag browsing and the type registries. The folder and support are shared by
 * all tests, so each test works on a stream of its own name.
 */
package com.garvozo.eventstream.designer;

import com.garvozo.eventstream.EventStreamResource;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.FilterConfig;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.source.EventStreamSourceDesignDelegate;
import com.garvozo.eventstream.designer.api.source.SourceEditor;
import com.garvozo.eventstream.designer.api.source.SourceRegistry;
import com.garvozo.eventstream.designer.sources.tageventsource.TagEventSourceDesignDelegate;
import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusItem;
import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusSectionDiagnosticsCreator;
import com.garvozo.eventstream.designer.workspace.CreateNewEventStreamPanelViewModel.CreateContext;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.workspacewelcome.RecentlyModifiedTablePanel;
import com.garvozo.ignition.gateway.tags.model.MemoryTagProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.eventstream.designer.DesignerTestSupport.await;
import static com.garvozo.eventstream.designer.DesignerTestSupport.configFile;
import static com.garvozo.eventstream.designer.DesignerTestSupport.find;
import static com.garvozo.eventstream.designer.DesignerTestSupport.onEdt;
import static com.garvozo.eventstream.designer.DesignerTestSupport.path;
import static com.garvozo.eventstream.designer.DesignerTestSupport.readStream;
import static com.garvozo.eventstream.designer.DesignerTestSupport.writeStream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The designer start's jobs: editing, creating and saving streams that the gateway then runs, the
 * gateway's answers to the designer, and browsing its tags from the designer.
 */
class DesignerStartTest {

    /**
     * A stream of gateway events whose filter passes them all.
     */
    static final EventStreamConfig FILTERED;

    static {
        // FILTERED keeps every section of the default gateway-event stream but enables it and uses
        // an enabled filter whose script returns True.
        var defaults = EventStreamConfig.createDefault("ignition.gatewayEvent");
        FILTERED = new EventStreamConfig(true, defaults.source(), defaults.sourceEncoder(), defaults.handlers(),
            defaults.batch(), new FilterConfig(true, "\treturn True"), defaults.transform(), defaults.transformEncoder(),
            defaults.onError());
    }

    /**
     * The fixed instant lets the home tab's time column be checked exactly.
     */
    static final Instant COUNTED_SAVED = Instant.parse("2026-01-02T03:04:05Z");

    /**
     * A static TempDir is made once for the whole class and shared by every test.
     */
    @TempDir
    static Path projects;
    static DesignerTestSupport support;

    @BeforeAll
    static void start() throws Exception {
        // Both streams are written before the support starts, so they are loaded at startup.
        // Counted's file time is set to COUNTED_SAVED, and the empty "other" folder counts as a
        // second project.
        writeStream(projects, "demo", "Events", EventStreamConfig.createDefault("ignition.gatewayEvent"));
        writeStream(projects, "demo", "Counted", FILTERED);
        Files.setLastModifiedTime(configFile(projects, "demo", "Counted"), FileTime.from(COUNTED_SAVED));
        Files.createDirectories(projects.resolve("other"));
        support = new DesignerTestSupport(projects, "demo");
    }

    @AfterAll
    static void stop() throws Exception {
        support.close();
    }

    @Test
    void editsAnOpenStreamAndSavesItForTheGateway() throws Exception {
        // State pushes arrive on another thread while await reads the list, hence a copy-on-write
        // list.
        var states = new CopyOnWriteArrayList<EventStreamState>();
        // The listener is registered before the editor opens or anything is saved, so no push is
        // missed.
        support.workspace.getPushReceiver().registerListener("demo", "Events", states::add);
        // The editor is picked by resource path from all open editors, because other tests may
        // have left editors open.
        var editor = onEdt(() -> {
            support.workspace.open(path("Events"));
            return find(support.workspace, EventStreamResourceEditor.class).stream()
                .filter(open -> open.getResourcePath().equals(path("Events"))).findFirst().orElseThrow();
        });
        // A "Running" label in the editor shows that the gateway's state has reached it.
        await(() -> find(editor, JLabel.class).stream().anyMatch(label -> "Running".equals(label.getText())),
            "the editor to show the stream running");

        onEdt(() -> {
            // Clicking the "Disabled" toggle changes only the editor. The save then writes
            // enabled=false to disk, and the gateway answers with a DISABLED push.
            find(editor, JToggleButton.class).stream().filter(button -> "Disabled".equals(button.getText()))
                .findFirst().orElseThrow().doClick();
            return null;
        });
        support.designer.save();

        assertFalse(readStream(projects, "demo", "Events").enabled());
        await(() -> states.contains(EventStreamState.DISABLED), "a DISABLED push, got " + states);
    }

    @Test
    void createsAStreamThatRunsOnceSaved() throws Exception {
        var states = new CopyOnWriteArrayList<EventStreamState>();
        support.workspace.getPushReceiver().registerListener("demo", "Created", states::add);
        // create adds the resource to the project in memory only: its file does not exist until
        // the save below.
        onEdt(() -> {
            support.workspace.create(new CreateContext("Created", support.workspace.getRootNode(),
                EventStreamConfig.createDefault("ignition.gatewayEvent")));
            return null;
        });
        assertTrue(support.designer.getProject().getResource(path("Created")).isPresent());
        assertFalse(Files.exists(configFile(projects, "demo", "Created")));

        support.designer.save();

        // After the save, the file exists with the stream enabled, and the gateway starts it and
        // pushes RUNNING.
        assertTrue(readStream(projects, "demo", "Created").enabled());
        await(() -> states.contains(EventStreamState.RUNNING), "a RUNNING push, got " + states);
    }

    @Test
    void aSavedStreamOpensAgainWithNoPendingSave() throws Exception {
        // The resource is created through the project and saved before any editor opens, so the
        // editor starts with nothing left to save.
        var builder = Resource.newBuilder().setResourceCollectionName("demo").setResourcePath(path("Reopened"));
        EventStreamResource.configToResource(builder, EventStreamConfig.createDefault("ignition.gatewayEvent"));
        support.designer.getProject().createResource(builder.build());
        support.designer.save();

        var editor = onEdt(() -> {
            support.workspace.open(path("Reopened"));
            return find(support.workspace, EventStreamResourceEditor.class).stream()
                .filter(open -> open.getResourcePath().equals(path("Reopened"))).findFirst().orElseThrow();
        });
        // The flow cells show the gateway's figures only while no save is pending.
        await(() -> find(editor, JLabel.class).stream().anyMatch(label -> "0 / ∞".equals(label.getText())),
            "the reopened editor to show the buffer's figures");
    }

    @Test
    void homeTabListsTheLoadedStreamsNewestFirstWithTheirFilesTimes() throws Exception {
        var rows = onEdt(() -> {
            // the home tab is made when the workspace is shown
            support.workspace.addNotify();
            // Columns 1 and 2 of the recently-modified table hold each stream's name and time,
            // joined into one string per row.
            var table = find(find(support.workspace, RecentlyModifiedTablePanel.class).getFirst(), JTable.class).getFirst();
            return IntStream.range(0, table.getRowCount())
                .mapToObj(row -> table.getValueAt(row, 1) + " " + table.getValueAt(row, 2)).toList();
        });
        // The expected time is formatted with the same pattern in the system zone. Counted must
        // come last, so its file time is older than the other streams' files.
        String counted = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault()).format(COUNTED_SAVED);
        assertEquals("Counted " + counted, rows.getLast());
        // No row has an empty time.
        assertTrue(rows.stream().noneMatch(row -> row.endsWith(" ")), rows.toString());
    }

    @Test
    void answersThePlatformCallsFromTheHost() throws Exception {
        // The context is built from the designer, a stream path and the hook's RPC.
        var context = new EventStreamContext(support.designer, path("Events"), support.hook.getRpc());
        // Projects are listed in name order, including the empty "other" folder. There are no
        // datasources or user sources, and asking for the tables of "db" is refused.
        assertEquals(List.of("demo", "other"), context.listProjectsOrdered());
        assertEquals(List.of(), context.listDatasources());
        assertEquals(List.of(), context.listUserSources());
        assertThrows(IllegalArgumentException.class, () -> context.listTables("db"));
    }

    @Test
    void statusRowsReadTheFiguresTheGatewaySends() throws Exception {
        // Counted's diagnostics come from the gateway over RPC, and its rows are made with the
        // handler registry and the FILTERED config.
        var diagnostics = support.hook.getRpc().getDiagnostics("demo", "Counted");
        var rows = new StatusSectionDiagnosticsCreator(support.hook.getEventStreamManager().getHandlerRegistry(), FILTERED)
            .createStatusItemList(diagnostics);
        assertEquals(List.of("Events Received", "Events Filtered", "Filter Execution", "Transform Execution"),
            rows.stream().map(StatusItem::getName).toList());
        // The rows come in a fixed order. Nothing has been received, so the first count is "0".
        // The filter execution row holds three millisecond figures, which may use thousands
        // separators.
        assertEquals("0", rows.getFirst().getValue());
        assertTrue(rows.get(2).getValue().matches("[\\d,]+ ms / [\\d,]+ ms / [\\d,]+ ms"), rows.get(2).getValue());
    }

    @Test
    void tagTreeBrowsesTheGatewaysTags() throws Exception {
        var tags = support.designer.getTagManager();
        // The test's tag manager is an in-memory provider, and writing nested paths also creates
        // their folders.
        var gatewayTags = (MemoryTagProvider) tags;
        gatewayTags.write("[default]Line/Speed", "12");
        gatewayTags.write("[default]Line/State", "running");
        gatewayTags.write("[default]Plant", "1");

        // A path with no provider and no parts lists the providers. Each level lists only its
        // direct children, sorted, and a leaf tag lists none.
        assertEquals(List.of("[default]"), names(tags.browseAsync(new BasicTagPath(null, List.of())).get()));
        assertEquals(List.of("[default]Line", "[default]Plant"), names(tags.browseAsync(TagPathParser.parse("[default]")).get()));
        assertEquals(List.of("[default]Line/Speed", "[default]Line/State"), names(tags.browseAsync(TagPathParser.parse("[default]Line")).get()));
        assertEquals(List.of(), names(tags.browseAsync(TagPathParser.parse("[default]Line/Speed")).get()));
    }

    private static List<String> names(List<TagPath> paths) {
        // Paths are compared as their full strings, provider included.
        return paths.stream().map(TagPath::toStringFull).toList();
    }

    @Test
    void registriesHoldTheGatewaysTypesOnce() throws Exception {
        var manager = support.hook.getEventStreamManager();
        // Lookups by type id return each type's display name.
        assertEquals("Gateway Event", manager.getSourceRegistry().get("ignition.gatewayEvent").getName());
        assertEquals("Logger", manager.getHandlerRegistry().get("ignition.logger").getName());

        // A registry built from an empty map refuses the tag event delegate, and it also refuses a
        // delegate whose type is blank.
        var sources = new SourceRegistry(Map.of());
        assertThrows(IllegalArgumentException.class, () -> sources.register(new TagEventSourceDesignDelegate()));
        assertThrows(IllegalArgumentException.class, () -> sources.register(new EventStreamSourceDesignDelegate() {
            @Override
            public String getType() {
                return " ";
            }

            @Override
            public SourceEditor getEditor(EventStreamContext context) {
                return null;
            }
        }));
    }

    @Test
    @Timeout(30)
    void aStreamOfAnUnknownTypeOpensNoTab() throws Exception {
        // "example.unknown" matches no registered source type. The stream is written to disk and
        // added to the project with its config.json data, and opening it must give no editor.
        var unknown = EventStreamConfig.createDefault("example.unknown");
        writeStream(projects, "demo", "Unknown", unknown);
        support.designer.getProject().createResource(com.garvozo.ignition.common.resourcecollection.Resource.newBuilder()
            .setResourceCollectionName("demo").setResourcePath(path("Unknown"))
            .putData("config.json", Files.readAllBytes(configFile(projects, "demo", "Unknown"))).build());
        var opened = onEdt(() -> {
            support.workspace.open(path("Unknown"));
            return find(support.workspace, EventStreamResourceEditor.class).stream()
                .anyMatch(editor -> editor.getResourcePath().equals(path("Unknown")));
        });
        assertFalse(opened);
    }
}
