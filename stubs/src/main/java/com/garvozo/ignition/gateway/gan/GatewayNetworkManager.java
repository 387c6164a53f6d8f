// Stand-in for the host platform's GatewayNetworkManager. The host stand-in has no gateway network
// connections: this gateway's own services are registered under its server id, and a service on
// any other server cannot be reached.
package com.garvozo.ignition.gateway.gan;

import com.garvozo.metro.api.ServerId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayNetworkManager {

    private final ServerId serverAddress;
    private final ServiceManager serviceManager = new ServiceManager();

    public GatewayNetworkManager(ServerId serverAddress) {
        this.serverAddress = serverAddress;
    }

    public ServerId getServerAddress() {
        return serverAddress;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public class ServiceManager {
        private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

        public <T> void registerService(Class<T> type, T service) {
            services.put(type, service);
        }

        public void unregisterService(Class<?> type) {
            services.remove(type);
        }

        public <T> ServiceResult<T> getService(ServerId server, Class<T> type) {
            Object service = serverAddress.equals(server) ? services.get(type) : null;
            String error = service != null ? null
                : serverAddress.equals(server) ? "Service %s is not registered".formatted(type.getSimpleName())
                : "Gateway '%s' is not connected to the gateway network".formatted(server);
            return new ServiceResult<>(type.cast(service), error);
        }
    }

    public record ServiceResult<T>(T service, String error) {
        public T getChecked() throws Exception {
            if (service == null) {
                throw new Exception(error);
            }
            return service;
        }
    }
}
