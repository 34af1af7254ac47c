// Stand-in for the host platform: a script function handed to Java code, called with its arguments.
package kd.bos.script;

public interface ScriptFunction {
    Object call(Object[] args);
}
