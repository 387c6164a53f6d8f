// Stand-in for the host platform's TagFunction: tag(path) is the value of the tag at the path,
// read through the context's tag manager each time the expression is evaluated.
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.util.List;

public class TagFunction implements Function {

    /**
     * @param readMode true to read the tag on each evaluation; the host's other mode, a
     *                 subscription, is not served by the stand-in
     */
    public TagFunction(boolean readMode) {
        if (!readMode) {
            throw new IllegalArgumentException("The stand-in's tag() function reads tags only");
        }
    }

    @Override
    public QualifiedValue execute(CommonContext context, Object[] args) throws Exception {
        if (args.length != 1 || args[0] == null) {
            throw new IllegalArgumentException("tag() takes one tag path");
        }
        if (context == null) {
            throw new IllegalStateException("tag() needs an expression connected to a context");
        }
        TagPath path = TagPathParser.parse(args[0].toString());
        List<QualifiedValue> values = context.getTagManager().readAsync(List.of(path)).get();
        return values.getFirst();
    }
}
