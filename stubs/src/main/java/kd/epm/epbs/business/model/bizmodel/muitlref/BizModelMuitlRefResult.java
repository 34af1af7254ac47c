// Stand-in for the host platform: the outcome of the work done when a business model is enabled.
package kd.epm.epbs.business.model.bizmodel.muitlref;

public class BizModelMuitlRefResult {
    private final boolean result;
    private final String errorMsg;

    private BizModelMuitlRefResult(boolean result, String errorMsg) {
        this.result = result;
        this.errorMsg = errorMsg;
    }

    public static BizModelMuitlRefResult success() {
        return new BizModelMuitlRefResult(true, null);
    }

    public static BizModelMuitlRefResult fail(String errorMsg) {
        return new BizModelMuitlRefResult(false, errorMsg);
    }

    public boolean isResult() {
        return result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
