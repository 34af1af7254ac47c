// Stand-in for the host platform: supplies the global variables a script sees, by name.
package kd.bos.script;

import java.util.Set;

public interface VarProvider {
    Set<String> getVarNames();

    Object getVar(String name);
}
