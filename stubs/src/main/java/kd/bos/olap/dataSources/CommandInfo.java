// Stand-in for the host platform: a command run against a cube.
package kd.bos.olap.dataSources;

public abstract class CommandInfo {
}
