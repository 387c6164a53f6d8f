/*
 * Holds the designer context, resource path and event stream RPC handed to editors when they are
 * initialized. Its helper methods query the gateway through the static PlatformRpcInstances RPC
 * objects or the stored event stream RPC. They reduce each result to a list of name strings for
 * editors to offer as choices.
 */
package com.garvozo.eventstream.designer.api;

import com.garvozo.eventstream.EventStreamDescription;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.project.ProjectsRpc;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc;
import com.garvozo.ignition.common.user.UserSourceMeta;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class EventStreamContext {
    private final DesignerContext designerContext;
    private final ResourcePath resourcePath;
    private final EventStreamRpc rpc;

    public EventStreamContext(DesignerContext designerContext, ResourcePath resourcePath, EventStreamRpc rpc) {
        this.designerContext = designerContext;
        this.resourcePath = resourcePath;
        this.rpc = rpc;
    }

    public FunctionFactory functionFactory() {
        // Looked up from the designer context on every call rather than stored.
        return designerContext.getExpressionFunctionFactory();
    }

    public DesignerContext designerContext() {
        return designerContext;
    }

    public ResourcePath resourcePath() {
        return resourcePath;
    }

    public EventStreamRpc rpc() {
        return rpc;
    }

    // -- helper 'gather data for editors' methods

    protected List<String> listProjects() {
        // Names come back in the order the RPC returns them, unsorted. Stream.toList gives an
        // unmodifiable list.
        return PlatformRpcInstances.PROJECTS_RPC.getProjectInfos()
            .stream()
            .map(ProjectsRpc.ProjectInfo::name)
            .toList();
    }

    public List<String> listProjectsOrdered() throws Exception {
        // Uses natural String order, which is case-sensitive: "beta", "alpha", "Alpha" become
        // "Alpha", "alpha", "beta".
        return listProjects().stream().sorted().toList();
    }

    public List<String> listEventStreams(String projectName) {
        // Sorts event stream paths with the same case-sensitive natural order for the given
        // project.
        return rpc.listEventStreams(projectName).stream()
            .map(EventStreamDescription::path)
            .sorted()
            .toList();
    }

    public List<String> listDatasources() throws Exception {
        // Datasource names come back in RPC order.
        return PlatformRpcInstances.DATASOURCE_RPC.getDatasources().stream()
            .map(DatasourceRpc.DatasourceMetaInfo::name)
            .toList();
    }

    public List<String> listTables(String datasourceName) throws Exception {
        // Returns the RPC's list as is, with no sorting or mapping.
        return PlatformRpcInstances.DATASOURCE_RPC.listTables(datasourceName);
    }

    public List<String> listTableColumns(String datasource, String tableName) throws Exception {
        // Collects into an ArrayList, so callers get a modifiable list, unlike the other helpers,
        // which return Stream.toList results.
        return PlatformRpcInstances.DATASOURCE_RPC.listColumns(datasource, tableName)
            .stream()
            .map(DatasourceRpc.ColumnMetaInfo::columnName)
            .collect(Collectors.toCollection(ArrayList::new));
    }

    @Nonnull
    public List<String> listUserSources() throws Exception {
        Collection<UserSourceMeta> userSources = PlatformRpcInstances.USERS_RPC.getUserSources();
        // Maps each user source to its name, in the order the RPC returns them.
        return userSources.stream()
            .map(UserSourceMeta::getName)
            .toList();
    }
}
