// Stand-in for the host platform: kinds of dataset join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
