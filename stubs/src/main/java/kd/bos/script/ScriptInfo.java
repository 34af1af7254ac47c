// Stand-in for the host platform: a named piece of script handed to the script engine.
package kd.bos.script;

public interface ScriptInfo {
    String getName();

    String getScript();
}
