// Stand-in for the host platform: a script held as plain text.
package kd.bos.script.util;

import kd.bos.script.ScriptInfo;

public class SimpleScriptInfo implements ScriptInfo {
    private final String name;
    private final String script;

    public SimpleScriptInfo(String name, String script) {
        this.name = name;
        this.script = script;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getScript() {
        return script;
    }
}
