// Stand-in for the host platform's MessageDispatchManager: runs a project's gateway message
// handler, the script <projects>/<project>/message-handlers/<handler>.py that defines
// "def handleMessage(payload):", read anew on every dispatch and run on the calling thread.
package com.garvozo.ignition.common.script.message;

import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.python.core.Py;
import org.python.core.PyDictionary;

public class MessageDispatchManager {

    /**
     * Runs a handler's source in a namespace of its own (which holds the mounted modules) and
     * calls its handleMessage with the payload.
     */
    private static final String RUNNER = """
        def runMessageHandler(source, filename, payload):
            namespace = {'__name__': '__main__'}
            namespace.update(dict((k, v) for k, v in globals().items() if not k.startswith('__')))
            exec compile(source, filename, 'exec') in namespace
            if not callable(namespace.get('handleMessage')):
                raise NameError("%s defines no function handleMessage(payload)" % filename)
            return namespace['handleMessage'](payload)
        """;

    private final Path projectsFolder;
    private final ScriptManager scriptManager;

    public MessageDispatchManager(Path projectsFolder, ScriptManager scriptManager) {
        this.projectsFolder = projectsFolder;
        this.scriptManager = scriptManager;
    }

    /**
     * Runs the handler with the payload and returns where the message went, as
     * "project/messageHandler". Only gateway handlers exist here, so the properties (the host's
     * delivery filters) are not read. An unknown project or handler, or a failing handler, throws.
     */
    public List<String> dispatch(String projectName, String messageHandler, PyDictionary payload, Properties properties) {
        Path projectFolder = projectsFolder.resolve(checkName("project", projectName));
        if (!Files.isDirectory(projectFolder)) {
            throw new IllegalArgumentException("Unknown project '%s'".formatted(projectName));
        }
        Path handlerFile = projectFolder.resolve("message-handlers").resolve(checkName("message handler", messageHandler) + ".py");
        if (!Files.isRegularFile(handlerFile)) {
            throw new IllegalArgumentException(
                "Project '%s' has no message handler '%s'".formatted(projectName, messageHandler));
        }
        try {
            String source = Files.readString(handlerFile);
            ScriptFunction runner = scriptManager.compileFunction(RUNNER);
            runner.invoke(Py.newUnicode(source), Py.newUnicode(handlerFile.toString()), payload);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (JythonExecException ex) {
            throw new IllegalStateException(
                "Message handler '%s' of project '%s' failed: %s".formatted(messageHandler, projectName, ex.getMessage()), ex);
        }
        return List.of(projectName + "/" + messageHandler);
    }

    /**
     * A name must be a single path element.
     */
    private static String checkName(String what, String name) {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) {
            throw new IllegalArgumentException("Invalid %s name '%s'".formatted(what, name));
        }
        return name;
    }
}
