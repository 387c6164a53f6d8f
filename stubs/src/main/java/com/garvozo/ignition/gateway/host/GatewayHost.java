// Stand-in for the host gateway program: it builds the gateway's services on a projects folder,
// registers one module's hook and calls it as the gateway would (setup, startup, script manager,
// RPC, routes, and shutdown at the end). It runs unlicensed, in trial mode: two hours after it
// starts the trial runs out and the module is told so. Its console takes the host's commands:
// "tag read <path>", "tag write <path> <value>", "script <line>" and "quit".
package com.garvozo.ignition.gateway.host;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.expressions.BasicFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.tags.model.MemoryTagProvider;
import com.garvozo.ignition.gateway.web.WebResourceManager;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.utils.NamedThreadFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GatewayHost implements GatewayContext, AutoCloseable {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build(GatewayHost.class);
    public static final Duration TRIAL_PERIOD = Duration.ofHours(2);

    private final ModuleManager moduleManager = new ModuleManager();
    private final ProjectManager projectManager;
    private final MemoryTagProvider tagManager = new MemoryTagProvider();
    private final ScriptManager scriptManager = new ScriptManager();
    private final MessageDispatchManager messageDispatchManager;
    private final GatewayNetworkManager networkManager;
    private final RedundancyManager redundancyManager = new RedundancyManager();
    private final GatewaySessionManager sessionManager = new GatewaySessionManager();
    private final WebResourceManager webResourceManager = new WebResourceManager();
    private final MetricRegistry metricRegistry = new MetricRegistry();
    private final ScheduledExecutorService scheduler =
        Executors.newScheduledThreadPool(2, new NamedThreadFactory("gateway-scheduler"));
    private final FunctionFactory functionFactory = new BasicFunctionFactory(null);
    private final RouteGroup routes = new RouteGroup();
    private AbstractGatewayModuleHook hook;
    private GatewayRpcImplementation rpcImplementation;
    private ScheduledFuture<?> trialEnd;
    private WebServer webServer;

    public GatewayHost(Path projectsFolder, ServerId serverId) {
        this.projectManager = new ProjectManager(projectsFolder);
        this.networkManager = new GatewayNetworkManager(serverId);
        this.messageDispatchManager = new MessageDispatchManager(projectsFolder, scriptManager);
    }

    /**
     * Registers the module's hook and runs it through the gateway's start.
     */
    public void start(String moduleId, AbstractGatewayModuleHook hook) throws Exception {
        this.hook = hook;
        moduleManager.register(new GatewayModule(moduleId, hook));
        hook.setup(this);
        hook.startup(new LicenseState(false));
        trialEnd = scheduler.schedule(() -> {
            LOG.warn("The trial period has run out.");
            hook.notifyLicenseStateChanged(new LicenseState(true));
        }, TRIAL_PERIOD.toMillis(), TimeUnit.MILLISECONDS);
        hook.initializeScriptManager(scriptManager);
        rpcImplementation = hook.getRpcImplementation().orElse(null);
        hook.mountRouteHandlers(routes);
        webServer = new WebServer(Integer.getInteger("gateway.http.port", 8088), hook, routes, webResourceManager);
        webServer.start();
    }

    @Override
    public void close() throws Exception {
        trialEnd.cancel(false);
        webServer.stop();
        hook.shutdown();
        scheduler.shutdownNow();
    }

    public WebServer getWebServer() {
        return webServer;
    }

    public GatewayRpcImplementation getRpcImplementation() {
        return rpcImplementation;
    }

    /**
     * Runs one console command; false for "quit".
     */
    public boolean command(String line) {
        String[] words = line.trim().split("\\s+", 4);
        try {
            switch (words[0]) {
                case "quit" -> {
                    return false;
                }
                case "tag" -> System.out.println(words[1].equals("read")
                    ? tagManager.read(words[2])
                    : tagManager.write(words[2], words.length > 3 ? words[3] : ""));
                case "script" -> scriptManager.runScript(line.trim().substring("script".length()).trim());
                case "" -> { }
                default -> System.out.println("Commands: tag read <path>, tag write <path> <value>, script <code>, quit");
            }
        } catch (Exception ex) {
            System.out.println("Error: " + ex);
        }
        return true;
    }

    /**
     * Arguments: the module id, its gateway hook class and the projects folder. The settings
     * gateway.name and gateway.http.port give this gateway's server id in the gateway network and
     * its web port (0: any free port).
     */
    public static void main(String[] args) throws Exception {
        var hook = (AbstractGatewayModuleHook) Class.forName(args[1]).getDeclaredConstructor().newInstance();
        var host = new GatewayHost(Path.of(args[2]), ServerId.fromString(System.getProperty("gateway.name", "gateway")));
        host.start(args[0], hook);
        LOG.info("Gateway started on %s, web server on http://localhost:%d".formatted(
            Path.of(args[2]).toAbsolutePath(), host.getWebServer().getPort()));
        try (host; var console = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = console.readLine()) != null && host.command(line)) {
                System.out.flush();
            }
        } catch (IOException ex) {
            LOG.error("Console closed", ex);
        }
    }

    @Override public ModuleManager getModuleManager() { return moduleManager; }
    @Override public ProjectManager getProjectManager() { return projectManager; }
    @Override public MemoryTagProvider getTagManager() { return tagManager; }
    @Override public ScriptManager getScriptManager() { return scriptManager; }
    @Override public MessageDispatchManager getMessageDispatchManager() { return messageDispatchManager; }
    @Override public GatewayNetworkManager getGatewayNetworkManager() { return networkManager; }
    @Override public RedundancyManager getRedundancyManager() { return redundancyManager; }
    @Override public GatewaySessionManager getGatewaySessionManager() { return sessionManager; }
    @Override public WebResourceManager getWebResourceManager() { return webResourceManager; }
    @Override public MetricRegistry getMetricRegistry() { return metricRegistry; }
    @Override public ScheduledExecutorService getScheduledExecutorService() { return scheduler; }
    @Override public FunctionFactory getExpressionFunctionFactory() { return functionFactory; }
}
