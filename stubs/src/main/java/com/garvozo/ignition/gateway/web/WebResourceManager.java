// Stand-in for the host platform's WebResourceManager: the gateway web page's navigation, where
// modules add pages.
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class WebResourceManager {

    private final NavigationModel navigationModel = new NavigationModel();

    public NavigationModel getNavigationModel() {
        return navigationModel;
    }

    public static class NavigationModel {
        private final Section services = new Section();

        public Section getServices() {
            return services;
        }
    }

    public static class Section {
        private final List<Category> categories = new CopyOnWriteArrayList<>();

        public Section addCategory(String id, Consumer<Category> configure) {
            var category = new Category(id);
            configure.accept(category);
            categories.add(category);
            return this;
        }

        public List<Category> getCategories() {
            return categories;
        }
    }

    public static class Category {
        private final String id;
        private String label;
        private String mountPath;
        private String pageName;
        private SystemJsModule jsModule;
        private int position;
        private final List<ResourceType> resourceTypes = new CopyOnWriteArrayList<>();

        Category(String id) {
            this.id = id;
        }

        public Category label(String label) {
            this.label = label;
            return this;
        }

        public Category mount(String path, String pageName, SystemJsModule jsModule) {
            this.mountPath = path;
            this.pageName = pageName;
            this.jsModule = jsModule;
            return this;
        }

        public Category position(int position) {
            this.position = position;
            return this;
        }

        public Category addAssociatedResourceType(ResourceType type) {
            resourceTypes.add(type);
            return this;
        }

        public String getLabel() {
            return label;
        }

        public String getMountPath() {
            return mountPath;
        }

        public String getPageName() {
            return pageName;
        }

        public SystemJsModule getJsModule() {
            return jsModule;
        }
    }
}
