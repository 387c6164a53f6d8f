// Stand-in for the host gateway's web server, on Jetty: serves a module's routes under
// /data/<alias>/, its mounted resource folder under /res/<alias>/, and for each page the module
// adds to the navigation a bare page at /app followed by its mount path that loads its JS module.
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.web.WebResourceManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLConnection;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class WebServer extends HttpServlet {

    private final AbstractGatewayModuleHook hook;
    private final RouteGroup routes;
    private final WebResourceManager web;
    private final Server server;

    public WebServer(int port, AbstractGatewayModuleHook hook, RouteGroup routes, WebResourceManager web) {
        this.hook = hook;
        this.routes = routes;
        this.web = web;
        server = new Server();
        var connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        var context = new ServletContextHandler();
        context.addServlet(new ServletHolder(this), "/*");
        server.setHandler(context);
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        String alias = hook.getMountPathAlias().orElse("");
        if (path.startsWith("/data/" + alias + "/")) {
            if (!routes.service(path.substring(("/data/" + alias).length()), request, response)) {
                response.sendError(404);
            }
        } else if (path.startsWith("/res/" + alias + "/") && hook.getMountedResourceFolder().isPresent()) {
            var name = hook.getMountedResourceFolder().get() + path.substring(("/res/" + alias).length());
            try (var in = hook.getClass().getClassLoader().getResourceAsStream(name)) {
                if (in == null || name.contains("..")) {
                    response.sendError(404);
                    return;
                }
                String type = name.endsWith(".js") ? "text/javascript" : URLConnection.guessContentTypeFromName(name);
                response.setContentType(type != null ? type : "application/octet-stream");
                in.transferTo(response.getOutputStream());
            }
        } else {
            var page = web.getNavigationModel().getServices().getCategories().stream()
                .filter(category -> path.equals("/app" + category.getMountPath()))
                .findFirst();
            if (page.isEmpty()) {
                response.sendError(404);
                return;
            }
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write("""
                <!DOCTYPE html>
                <html><head><meta charset="utf-8"><title>%s</title></head>
                <body><div id="%s"></div><script type="module" src="%s"></script></body></html>
                """.formatted(page.get().getLabel(), page.get().getPageName(), page.get().getJsModule().path()));
        }
    }
}
