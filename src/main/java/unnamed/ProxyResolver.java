/*
 * Wraps a compiled JavaScript proxy auto-configuration script and turns its answer for an address
 * into a ProxyAddress, or null for a direct connection. load compiles the file's text with a
 * FindProxyForURL call on two globals appended. findProxy binds those globals to the address's
 * string form and host before each evaluation, so one compiled script serves every lookup.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

public final class ProxyResolver {
    private CompiledScript script;
    private SimpleBindings bindings;
    private ScriptContext context;

    private static final String URL_NAME = "mm3URL", HOST_NAME = "mm3Host";

    /** Compiles a proxy auto-configuration script so that its value is its answer for the bound URL. */
    static ProxyResolver load(File file) throws IOException, ScriptException {
        // getEngineByName returns null when no engine is registered under "js", and the compile
        // call then fails.
        Compilable engine = (Compilable) new ScriptEngineManager().getEngineByName("js");
        return new ProxyResolver(engine.compile(Files.readString(file.toPath())
            + "\nFindProxyForURL(" + URL_NAME + ", " + HOST_NAME + ");"));
    }

    ProxyResolver(CompiledScript script) {
        this.script = script;
        this.bindings = new SimpleBindings();
        this.context = new SimpleScriptContext();
        // In the engine scope the bindings are visible to the script as globals.
        this.context.setBindings(this.bindings, ScriptContext.ENGINE_SCOPE);
    }

    /**
     * Synchronized because every call writes the same bindings and context. A "PROXY" result is
     * cut after six characters and split at the last ':'. "PROXY h:3128" gives host h and port
     * 3128, while "PROXY h" keeps the address's own port. Any other result, or an exception,
     * prints a message and returns null.
     */
    public final synchronized ProxyAddress findProxy(HostInfo hostInfo) {
        String result;
        try {
            this.bindings.put(URL_NAME, hostInfo.toString());
            this.bindings.put(HOST_NAME, hostInfo.host);
            if ((result = this.script.eval(this.context).toString()).startsWith("DIRECT")) {
                return null;
            } else if (result.startsWith("PROXY")) {
                int index;
                if ((index = result.lastIndexOf(':')) != -1) {
                    String host = result.substring(6, index).trim();
                    int port = Integer.parseInt(result.substring(index + 1).trim());
                    return new ProxyAddress(host, port);
                } else {
                    return new ProxyAddress(result.substring(6).trim(), hostInfo.port);
                }
            } else if (result.startsWith("SOCKS")) {
                System.err.println(new StringBuilder("WebAssistant not support SOCKS: ").append(result).toString());
            } else {
                System.err.println(new StringBuilder("Unknown proxy srcipt result: ").append(result).toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
