// Stand-in for the host platform's GatewayContext: the gateway's services as a module sees them.
package com.garvozo.ignition.gateway.model;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.web.WebResourceManager;

import java.util.concurrent.ScheduledExecutorService;

public interface GatewayContext extends CommonContext {

    ModuleManager getModuleManager();

    ProjectManager getProjectManager();

    @Override
    GatewayTagManager getTagManager();

    ScriptManager getScriptManager();

    MessageDispatchManager getMessageDispatchManager();

    GatewayNetworkManager getGatewayNetworkManager();

    RedundancyManager getRedundancyManager();

    GatewaySessionManager getGatewaySessionManager();

    WebResourceManager getWebResourceManager();

    MetricRegistry getMetricRegistry();

    ScheduledExecutorService getScheduledExecutorService();
}
