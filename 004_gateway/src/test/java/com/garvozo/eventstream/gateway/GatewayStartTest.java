/*
 * Tests gateway startup by writing stream configs as config.json files in the project folder,
 * before or after the gateway starts, and polling the manager until each stream reaches the
 * expected EventStreamState. The tests cover folder tracking (adding, disabling and deleting
 * streams, and an unparseable config), FAULTED and TRIAL_EXPIRED states, a second hook whose setup
 * leaves the registered manager in place, and a node that is not active, which leaves its streams
 * INACTIVE.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.eventstream.config.source.FileSourceConfig;
import com.garvozo.eventstream.EventStreamModule;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.host.GatewayHost;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.metro.api.ServerId;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.eventstream.gateway.GatewayTestSupport.writeStream;
import static com.garvozo.eventstream.gateway.GatewayTestSupport.writeText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class GatewayStartTest {

    @TempDir
    Path projects;

    /**
     * Builds the default gatewayEvent config and rebuilds it with all nine components, changing
     * only the enabled flag.
     */
    private static EventStreamConfig stream(boolean enabled) {
        var config = EventStreamConfig.createDefault("ignition.gatewayEvent");
        return new EventStreamConfig(enabled, config.source(), config.sourceEncoder(), config.handlers(), config.batch(),
            config.filter(), config.transform(), config.transformEncoder(), config.onError());
    }

    @Test
    void streamsFollowTheProjectFolder() throws Exception {
        writeStream(projects, "demo", "running", stream(true));
        // A nested path such as "folder/off" is tracked as a stream path of its own.
        writeStream(projects, "demo", "folder/off", stream(false));
        // The config is not valid JSON, so the manager registers no stream for it and getState
        // returns null.
        writeText(GatewayTestSupport.folder(projects, "demo", "broken").resolve("config.json"), "{broken");

        try (var gateway = new GatewayTestSupport(projects)) {
            gateway.awaitState("demo", "running", EventStreamState.RUNNING);
            gateway.awaitState("demo", "folder/off", EventStreamState.DISABLED);
            assertNull(gateway.manager().getState("demo", "broken"));

            writeStream(projects, "demo", "added", stream(true));
            gateway.awaitState("demo", "added", EventStreamState.RUNNING);
            // Rewriting the same folder with enabled set to false moves a running stream to
            // DISABLED without a restart of the gateway.
            writeStream(projects, "demo", "added", stream(false));
            gateway.awaitState("demo", "added", EventStreamState.DISABLED);
            GatewayTestSupport.deleteFolder(GatewayTestSupport.folder(projects, "demo", "added"));
            GatewayTestSupport.await(() -> gateway.manager().getState("demo", "added") == null, "the removed stream to stop");
            // Once "added" is removed, only "running" and "folder/off" are listed; "broken" was
            // never registered.
            assertEquals(2, gateway.manager().listEventStreams("demo").size());
        }
    }

    @Test
    void cellStatesFollowTrialAndFaults() throws Exception {
        writeStream(projects, "demo", "running", stream(true));
        var missingFile = stream(true);
        // A file source pointing at a file that does not exist in the temp folder makes this
        // stream start as FAULTED.
        missingFile = new EventStreamConfig(true, new SourceConfig("file", new FileSourceConfig(projects.resolve("none.txt").toString(), 10).toJson()),
            missingFile.sourceEncoder(), missingFile.handlers(), missingFile.batch(), missingFile.filter(), missingFile.transform(),
            missingFile.transformEncoder(), missingFile.onError());
        writeStream(projects, "demo", "faulted", missingFile);

        try (var gateway = new GatewayTestSupport(projects)) {
            gateway.awaitState("demo", "running", EventStreamState.RUNNING);
            gateway.awaitState("demo", "faulted", EventStreamState.FAULTED);

            // The license change is pushed straight into the module's hook, and the running stream
            // then reports TRIAL_EXPIRED.
            gateway.hook.notifyLicenseStateChanged(new LicenseState(true));
            gateway.awaitState("demo", "running", EventStreamState.TRIAL_EXPIRED);
        }
    }

    @Test
    void aHookThatIsNotTheModulesSkipsItsSetup() throws Exception {
        writeStream(projects, "demo", "running", stream(true));
        try (var gateway = new GatewayTestSupport(projects)) {
            var manager = gateway.manager();
            // A second hook instance set up on the same host must leave the first hook's manager
            // registered, and the stream keeps running.
            new EventStreamGatewayHook().setup(gateway.host);
            assertSame(manager, EventStreamManager.get(gateway.host));
            gateway.awaitState("demo", "running", EventStreamState.RUNNING);
        }
    }

    @Test
    void aNodeThatIsNotActiveRunsNoStream() throws Exception {
        writeStream(projects, "demo", "running", stream(true));
        // A redundancy manager that always reports the node as not active.
        var standby = new RedundancyManager() {
            @Override
            public boolean isActive() {
                return false;
            }
        };
        // Set before the host is built; port 0 lets the system pick a free port.
        System.setProperty("gateway.http.port", "0");
        // The host is built directly instead of through GatewayTestSupport, so that
        // getRedundancyManager can be overridden.
        try (var host = new GatewayHost(projects, ServerId.fromString("gateway")) {
            @Override
            public RedundancyManager getRedundancyManager() {
                return standby;
            }
        }) {
            host.start(EventStreamModule.MODULE_ID, new EventStreamGatewayHook());
            // On a node that is not active, an enabled stream settles at INACTIVE instead of
            // RUNNING.
            GatewayTestSupport.await(() -> EventStreamManager.get(host).getState("demo", "running") == EventStreamState.INACTIVE,
                "the stream to be inactive");
        }
    }
}
