/*
 * RPC contract for fetching source, handler and encoder descriptors, listing streams and reading
 * their diagnostics and state by project, running a stream with a given config, and validating an
 * expression. The shared SERIALIZER registers custom Gson adapters for the three argument and
 * result types that need their own JSON form: StageState, EventStreamConfig and
 * EventStreamRunConfig.
 */
package com.garvozo.eventstream.rpc;

import com.garvozo.eventstream.EventStreamDescription;
import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.EventStreamRunConfig;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.SourceDescriptor;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.eventstream.stage.StageState;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.util.List;

@RpcInterface(packageId = "EventStreamRpc")
public interface EventStreamRpc {

    /**
     * EventStreamConfigSerializer is reused through its INSTANCE because its constructor is
     * private; the other two adapters are created here.
     */
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
        .addGsonAdapter(StageState.class, new StageStateSerializer())
        .addGsonAdapter(EventStreamConfig.class, EventStreamConfigSerializer.INSTANCE)
        .addGsonAdapter(EventStreamRunConfig.class, new EventStreamRunConfigSerializer())
        .build();

    List<SourceDescriptor> getSourceDescriptors();

    List<HandlerDescriptor> getHandlerDescriptors();

    List<EventStreamEncoder.Descriptor> getEventStreamEncoders();

    List<EventStreamDescription> listEventStreams(String project);

    EventStreamDiagnostics getDiagnostics(String project, String eventStreamId);

    /**
     * Takes both a config and a separate run config and returns EventStreamDiagnostics, the same
     * result type as getDiagnostics.
     */
    EventStreamDiagnostics runEventStream(String project, String path, EventStreamConfig config, EventStreamRunConfig runConfig);

    EventStreamState getState(String project, String eventStreamId);

    /**
     * Declared to throw Exception, so callers must handle a thrown failure as well as a false
     * result.
     */
    boolean validateExpression(ExpressionValue expression) throws Exception;
}
