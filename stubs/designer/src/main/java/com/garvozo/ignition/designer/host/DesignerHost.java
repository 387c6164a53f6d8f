// Stand-in for the host designer program: it opens one project of a gateway and runs one module's
// designer hook on it. The gateway is the host stand-in (GatewayHost), started in the same process
// on the projects folder with the module's gateway hook; the designer's connection carries RPC
// calls to it as JSON and receives its push notifications. The platform's own RPC ("platform")
// is answered here: the projects of the folder, and no datasources or user sources. The project's
// resources are held in memory; File > Save commits the open editors and writes the resources
// created or modified since the last save into the projects folder. Like the gateway, it runs
// with the host's trial licence. Its console takes the gateway's commands ("tag write ...",
// "script ...") and "quit".
package com.garvozo.ignition.designer.host;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.expressions.BasicFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.project.ProjectsRpc;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.user.UserSourceMeta;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.SaveContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.host.GatewayHost;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.metro.api.ServerId;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class DesignerHost implements DesignerContext, GatewayConnection, AutoCloseable {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build(DesignerHost.class);

    private final GatewayHost gateway;
    private final DesignableProject project;
    private final ScriptManager scriptManager = new ScriptManager();
    private final FunctionFactory functionFactory = new BasicFunctionFactory(null);
    private final JTabbedPane workspaces = new JTabbedPane();
    private final PlatformRpc platformRpc = new PlatformRpc();
    private final GatewaySessionManager.SessionListener session = GatewayConnectionManager.getInstance()::onNotification;
    /**
     * The resources created or modified since the last save.
     */
    private final Set<ResourcePath> unsaved = new LinkedHashSet<>();
    private String moduleId;
    private AbstractDesignerModuleHook hook;
    private JFrame frame;

    /**
     * Opens the project of the gateway's projects folder.
     *
     * @throws IllegalArgumentException when the folder has no such project
     */
    public DesignerHost(GatewayHost gateway, String projectName) {
        this.gateway = gateway;
        RuntimeResourceCollection resources = gateway.getProjectManager().getProjects().stream()
            .filter(p -> p.getName().equals(projectName))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No project '%s' in %s; its projects: %s".formatted(
                projectName, gateway.getProjectManager().getFolder(), gateway.getProjectManager().getProjectNames())));
        Map<ResourcePath, Instant> loaded = new HashMap<>();
        resources.getResources().forEach(resource -> gateway.getProjectManager().getLastModified(resource)
            .ifPresent(time -> loaded.put(resource.getResourcePath(), time)));
        project = new DesignableProject(projectName, resources.getResources(), loaded);
        project.addResourceListener(resource -> {
            synchronized (unsaved) {
                unsaved.add(resource.getResourcePath());
            }
        });
    }

    /**
     * Connects to the gateway and starts the module's designer hook.
     */
    public void start(String moduleId, AbstractDesignerModuleHook hook) throws Exception {
        this.moduleId = moduleId;
        this.hook = hook;
        GatewayConnectionManager.getInstance().setConnection(this);
        gateway.getGatewaySessionManager().addSession(session);
        hook.startup(this, new LicenseState(false));
    }

    /**
     * The main window: the workspaces and the File menu.
     */
    public JFrame show() {
        frame = new JFrame("Designer - " + project.getName());
        var save = new JMenuItem("Save");
        save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        save.addActionListener(e -> {
            try {
                save();
            } catch (Exception ex) {
                LOG.error("Unable to save project " + project.getName(), ex);
                ErrorUtil.showError(ex);
            }
        });
        var file = new JMenu("File");
        file.add(save);
        var menuBar = new JMenuBar();
        menuBar.add(file);
        frame.setJMenuBar(menuBar);
        frame.setContentPane(workspaces);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setSize(1280, 800);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        return frame;
    }

    /**
     * Tells the hook the project is being saved, then writes the resources created or modified
     * since the last save into the projects folder, where the gateway picks them up.
     */
    public void save() throws Exception {
        hook.notifyProjectSaveStart(new SaveContext(project));
        List<ResourcePath> paths;
        synchronized (unsaved) {
            paths = List.copyOf(unsaved);
        }
        for (ResourcePath path : paths) {
            Resource resource = project.getResource(path).orElseThrow();
            gateway.getProjectManager().writeResource(resource);
            project.markSaved(path);
            synchronized (unsaved) {
                unsaved.remove(path);
            }
        }
        LOG.info("Saved project %s: %d resources written".formatted(project.getName(), paths.size()));
    }

    @Override
    public void close() throws Exception {
        try {
            hook.shutdown();
        } finally {
            gateway.getGatewaySessionManager().removeSession(session);
            GatewayConnectionManager.getInstance().setConnection(null);
            gateway.close();
        }
    }

    @Override public Frame getFrame() { return frame; }
    @Override public DesignableProject getProject() { return project; }
    @Override public ScriptManager getScriptManager() { return scriptManager; }
    @Override public FunctionFactory getExpressionFunctionFactory() { return functionFactory; }
    @Override public TagManager getTagManager() { return gateway.getTagManager(); }

    @Override
    public Object getModule(String moduleId) {
        return moduleId.equals(this.moduleId) ? hook : null;
    }

    @Override
    public void registerResourceWorkspace(TabbedResourceWorkspace workspace) {
        workspaces.addTab(workspace.getRootNode().toString(), workspace);
    }

    public JTabbedPane getWorkspaces() {
        return workspaces;
    }

    @Override public boolean isConnectionUp() { return true; }
    @Override public boolean isSessionValid() { return true; }

    @Override
    public <T> T getModuleRpc(ProtoRpcSerializer serializer, String moduleId, Class<T> rpcInterface) {
        if (moduleId.equals("platform")) {
            return GatewayRpcImplementation.of(serializer, platformRpc).proxy(rpcInterface);
        }
        GatewayRpcImplementation rpc = moduleId.equals(this.moduleId) ? gateway.getRpcImplementation() : null;
        if (rpc == null) {
            throw new IllegalArgumentException("The gateway has no RPC of module " + moduleId);
        }
        return rpc.proxy(rpcInterface);
    }

    /**
     * The platform's RPC as the gateway answers it.
     */
    private class PlatformRpc implements ProjectsRpc, DatasourceRpc, PlatformRpcInstances.UsersRpc {

        @Override
        public List<ProjectInfo> getProjectInfos() {
            return gateway.getProjectManager().getProjectNames().stream().map(ProjectInfo::new).toList();
        }

        @Override
        public List<DatasourceMetaInfo> getDatasources() {
            return List.of();
        }

        @Override
        public List<String> listTables(String datasourceName) {
            throw new IllegalArgumentException("No datasource named " + datasourceName);
        }

        @Override
        public List<ColumnMetaInfo> listColumns(String datasourceName, String tableName) {
            throw new IllegalArgumentException("No datasource named " + datasourceName);
        }

        @Override
        public Collection<UserSourceMeta> getUserSources() {
            return List.of();
        }
    }

    /**
     * Arguments: the module id, its designer hook class, its gateway hook class, the projects
     * folder and the project to open. The settings gateway.name and gateway.http.port are the
     * gateway's, as for GatewayHost.
     */
    public static void main(String[] args) throws Exception {
        var designerHook = (AbstractDesignerModuleHook) Class.forName(args[1]).getDeclaredConstructor().newInstance();
        var gatewayHook = (AbstractGatewayModuleHook) Class.forName(args[2]).getDeclaredConstructor().newInstance();
        Path projects = Path.of(args[3]);
        var gateway = new GatewayHost(projects, ServerId.fromString(System.getProperty("gateway.name", "gateway")));
        gateway.start(args[0], gatewayHook);
        LOG.info("Gateway started on %s, web server on http://localhost:%d".formatted(
            projects.toAbsolutePath(), gateway.getWebServer().getPort()));
        DesignerHost designer;
        try {
            designer = new DesignerHost(gateway, args[4]);
        } catch (IllegalArgumentException ex) {
            gateway.close();
            throw ex;
        }
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    designer.start(args[0], designerHook);
                } catch (Exception ex) {
                    throw new IllegalStateException("The designer hook failed to start", ex);
                }
                designer.show().addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        exit(designer);
                    }
                });
            });
        } catch (Exception ex) {
            gateway.close();
            throw ex;
        }
        LOG.info("Designer opened project " + args[4]);
        try (var console = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = console.readLine()) != null) {
                if (!gateway.command(line)) {
                    SwingUtilities.invokeLater(() -> designer.frame.dispose());
                    break;
                }
                System.out.flush();
            }
        }
    }

    private static void exit(DesignerHost designer) {
        try {
            designer.close();
        } catch (Exception ex) {
            LOG.error("Error closing the designer", ex);
        }
        System.exit(0);
    }
}
