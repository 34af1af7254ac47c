// Stand-in for the host platform: extra information about how a filter's value is meant.
package kd.bos.orm.query;

public interface QFilterHint {
}
