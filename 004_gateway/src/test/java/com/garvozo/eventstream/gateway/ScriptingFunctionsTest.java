/*
 * Checks the system.eventstream script functions by running one-line Python scripts through the
 * host's script manager against a gateway shared by every test. Two streams are set up before it
 * starts. demo/Events has a gateway event source and is built with the RpcDesignerCallsTest
 * helper; demo/Tags has a default tag event source. Results come back as script values, and most
 * are formatted to strings inside the script so they can be compared as text.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.ignition.common.BundleUtil;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.python.core.Py;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * system.eventstream as a line of gateway script reaches it through the host's script manager.
 */
class ScriptingFunctionsTest {

    @TempDir
    static Path projects;
    static GatewayTestSupport gateway;

    @BeforeAll
    static void start() throws Exception {
        var config = RpcDesignerCallsTest.stream(new SourceConfig("ignition.gatewayEvent", null), "\treturn True");
        GatewayTestSupport.writeStream(projects, "demo", "Events", config);
        // Tags is a running stream whose source is not a gateway event source, used to show that
        // such a publish is refused.
        GatewayTestSupport.writeStream(projects, "demo", "Tags", EventStreamConfig.createDefault("ignition.tagEvent"));
        gateway = new GatewayTestSupport(projects);
        gateway.awaitState("demo", "Events", EventStreamState.RUNNING);
        gateway.awaitState("demo", "Tags", EventStreamState.RUNNING);
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
    }

    private static String script(String code) throws Exception {
        // Each result is turned to a string. A script that assigns, such as r = ..., leaves its
        // variable for the next script, which the tests below rely on.
        return gateway.host.getScriptManager().runScript(code).toString();
    }

    @Test
    void listsTheStreamsOfAProject() throws Exception {
        // Sorting inside the script keeps the expected string independent of the order the streams
        // are listed in.
        assertEquals("Events:RUNNING:ignition.gatewayEvent,Tags:RUNNING:ignition.tagEvent", script(
            "','.join(sorted(s['path'] + ':' + s['state'] + ':' + s['sourceType'] for s in system.eventstream.listEventStreams('demo')))"));
        // An unknown project gives an empty list rather than an error.
        assertEquals("0", script("str(len(system.eventstream.listEventStreams('other')))"));
        // Checks that the description key resolves to text other than the key itself.
        assertNotEquals("GatewayEventStreamUtilities.publishEvent.desc", BundleUtil.i18n("GatewayEventStreamUtilities.publishEvent.desc"));
    }

    @Test
    void publishesIntoAGatewayEventStream() throws Exception {
        script("r = system.eventstream.publishEvent('demo', 'Events', 'hello', True)");
        // A handled publish names handler-1 as its stage and carries no error message (None).
        assertEquals("HANDLED handler-1 None", script("'%s %s %s' % (r['status'], r['stage'], r['errorMessage'])"));
        script("r = system.eventstream.publishEvent('demo', 'Nope', 'hello', acknowledge=True)");
        // acknowledge given by name works the same as positionally. An unknown stream reports
        // ERROR with stage 'unknown'.
        assertEquals("ERROR unknown True", script("'%s %s %s' % (r['status'], r['stage'], r['errorMessage'].startswith('No registered Event Stream.'))"));
        script("r = system.eventstream.publishEvent('demo', 'Tags', 'hello', True, None)");
        // The Tags stream takes the same call with an explicit None as the last argument, but
        // refuses it because its source is of another type.
        assertEquals("ERROR True", script("'%s %s' % (r['status'], r['errorMessage'].startswith('Target Event Stream Source must be GatewayEventSource'))"));
    }

    @Test
    void givesDiagnosticsOrNone() throws Exception {
        script("d = system.eventstream.getDiagnostics('demo', 'Events')");
        // The diagnostics come back as nested mappings keyed by stage name, with source and
        // handler-1 among the keys.
        assertEquals("RUNNING ignition.gatewayEvent GOOD handler-1", script(
            "'%s %s %s %s' % (d['state'], d['stages']['source']['typeId'], d['stages']['source']['state'], d['stages']['handler-1']['name'])"));
        // assertSame checks that an unknown stream gives the Python None itself, not a string or
        // wrapper.
        assertSame(Py.None, gateway.host.getScriptManager().runScript("system.eventstream.getDiagnostics('demo', 'Nope')"));
    }
}
