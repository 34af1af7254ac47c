// Stand-in for the host platform: base of F7 constant classes.
package kd.epm.epbs.common.constant;

public class F7Constant {
}
