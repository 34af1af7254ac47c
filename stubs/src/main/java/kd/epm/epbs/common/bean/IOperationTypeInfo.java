// Stand-in for the host platform: an operation as written to the operation log (key and display name).
package kd.epm.epbs.common.bean;

public interface IOperationTypeInfo {
    String getOpKey();

    String getOpName();
}
