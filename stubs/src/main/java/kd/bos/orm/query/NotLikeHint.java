// Stand-in for the host platform: where a not-like pattern has its % wildcards.
package kd.bos.orm.query;

public class NotLikeHint implements QFilterHint {
    private final boolean appendLeftPercent;
    private final boolean appendRightPercent;

    public NotLikeHint(boolean appendLeftPercent, boolean appendRightPercent) {
        this.appendLeftPercent = appendLeftPercent;
        this.appendRightPercent = appendRightPercent;
    }

    public boolean isAppendLeftPercent() {
        return appendLeftPercent;
    }

    public boolean isAppendRightPercent() {
        return appendRightPercent;
    }
}
