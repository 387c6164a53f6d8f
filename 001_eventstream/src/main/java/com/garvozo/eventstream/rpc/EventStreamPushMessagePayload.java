/*
 * Serializable record pairing a project and a path with an EventStreamState and a list of status
 * message strings.
 */
package com.garvozo.eventstream.rpc;

import com.garvozo.eventstream.EventStreamState;

import java.io.Serializable;
import java.util.List;

public record EventStreamPushMessagePayload(
        String project,
        String path,
        EventStreamState state,
        List<String> statusMessages
) implements Serializable {}
