// Stand-in for the host platform: where a like pattern has its % wildcards.
package kd.bos.orm.query;

public class LikeHint implements QFilterHint {
    private final boolean appendLeftPercent;
    private final boolean appendRightPercent;

    public LikeHint(boolean appendLeftPercent, boolean appendRightPercent) {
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
