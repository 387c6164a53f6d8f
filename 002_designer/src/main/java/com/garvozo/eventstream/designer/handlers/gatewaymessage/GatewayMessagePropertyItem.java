/*
 * Mutable row object for one config property. The table model edits its key and value in place,
 * and getProperty copies the current pair into a new config property when the config is built.
 */
package com.garvozo.eventstream.designer.handlers.gatewaymessage;

import com.garvozo.eventstream.config.handler.GatewayMessageHandlerConfig;
import com.garvozo.ignition.common.expressions.ExpressionValue;

class GatewayMessagePropertyItem {

    private String key;
    private ExpressionValue value;

    public GatewayMessagePropertyItem(GatewayMessageHandlerConfig.Property property) {
        this.key = property.key();
        this.value = property.value();
    }

    public String key() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ExpressionValue value() {
        return value;
    }

    public void setValue(ExpressionValue value) {
        this.value = value;
    }

    public GatewayMessageHandlerConfig.Property getProperty() {
        return new GatewayMessageHandlerConfig.Property(key(), value());
    }

}
