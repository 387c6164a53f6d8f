// Stand-in for the host platform's GatewayTagManager: the gateway's TagManager, which can also write.
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface GatewayTagManager extends TagManager {

    /**
     * Writes values.get(i), a QualifiedValue or a plain value, to paths.get(i); one result per path.
     */
    CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<?> values, SecurityContext securityContext);
}
