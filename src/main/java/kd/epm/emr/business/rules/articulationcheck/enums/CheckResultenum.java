/*
 * Six check outcomes with int indexes from 1 to 6 and localized text.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description :检查结果
 *
 */
public enum CheckResultenum {

    SUCCESS(getSuccess(), 1),
    REMIND(getRemind(), 2),
    FAIL(getFail(), 3),
    NOFORMULA(getNoFormula(), 4),
    ERROR(getError(), 5),
    COMPLETE(getComplete(), 6);

    /**
     * Text captured when the constants are created; getName reloads instead for every constant.
     */
    private String name;

    private int index;

    CheckResultenum(String name, int index) {

        this.name = name;

        this.index = index;

    }

    public String getName() {
        // Reloads on each call so the text follows the current language. The default branch is
        // reached by none of the six constants.
        switch (index) {
            case 1:
                return getSuccess();
            case 2:
                return getRemind();
            case 3:
                return getFail();
            case 4:
                return getNoFormula();
            case 5:
                return getError();
            case 6:
                return getComplete();
            default:
                return name;
        }
    }

    public int getIndex() {

        return index;

    }


    private static String getSuccess() {
        return ResManager.loadKDString("成功", "CheckResultenum_1", "fi-bcm-common");
    }

    private static String getRemind() {
        return ResManager.loadKDString("提示", "CheckResultenum_2", "fi-bcm-common");
    }

    private static String getFail() {
        return ResManager.loadKDString("失败", "CheckResultenum_3", "fi-bcm-common");
    }

    private static String getNoFormula() {
        return ResManager.loadKDString("请设置勾稽检查公式。", "CheckResultenum_4", "fi-bcm-common");
    }

    private static String getError() {
        return ResManager.loadKDString("校验异常", "CheckResultenum_5", "fi-bcm-common");
    }

    private static String getComplete() {
        return ResManager.loadKDString("校验完成", "CheckResultenum_6", "fi-bcm-common");
    }
}
