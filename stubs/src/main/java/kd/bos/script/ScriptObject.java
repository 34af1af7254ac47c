// Stand-in for the host platform: marks a Java object that scripts may use directly.
package kd.bos.script;

public interface ScriptObject {
}
