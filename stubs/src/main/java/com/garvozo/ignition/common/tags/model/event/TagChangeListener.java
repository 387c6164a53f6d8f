// Stand-in for the host platform's TagChangeListener: receives a subscription's tag changes.
package com.garvozo.ignition.common.tags.model.event;

import com.garvozo.ignition.common.tags.model.SecurityContext;

public interface TagChangeListener {

    void tagChanged(TagChangeEvent event);

    default SecurityContext getSecurityContext() {
        return SecurityContext.systemContext();
    }
}
