// Stand-in for the host platform's ResourceDescriptor: describes the resources a tabbed workspace
// edits: their type, icons, the root folder's text, the bundle key of their noun and their
// application scope.
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import javax.swing.Icon;

public record ResourceDescriptor(ResourceType resourceType, Icon rootIcon, Icon icon, Icon openIcon,
                                 String rootFolderText, String nounKey, int scope) {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ResourceType resourceType;
        private Icon rootIcon;
        private Icon icon;
        private Icon openIcon;
        private String rootFolderText;
        private String nounKey;
        private int scope;

        public Builder resourceType(ResourceType resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder rootIcon(Icon rootIcon) {
            this.rootIcon = rootIcon;
            return this;
        }

        public Builder icon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public Builder openIcon(Icon openIcon) {
            this.openIcon = openIcon;
            return this;
        }

        public Builder rootFolderText(String rootFolderText) {
            this.rootFolderText = rootFolderText;
            return this;
        }

        public Builder nounKey(String nounKey) {
            this.nounKey = nounKey;
            return this;
        }

        public Builder scope(int scope) {
            this.scope = scope;
            return this;
        }

        public ResourceDescriptor build() {
            return new ResourceDescriptor(resourceType, rootIcon, icon, openIcon, rootFolderText, nounKey, scope);
        }
    }
}
