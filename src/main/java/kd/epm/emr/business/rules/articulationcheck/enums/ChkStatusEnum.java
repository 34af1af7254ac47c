/*
 * Check statuses with int codes from 1 to 5, a reverse lookup, and getText, which returns either a
 * label or a hex colour string for the status.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ChkStatusEnum {

    UNCHECK(1),

    PASS(2),

    UNPASS(3),

    /**
     * 可能勾稽公式在校验前被删除，而勾稽检查结果单据没同步状态，此时状态为无公式
     */
    NOFORMULA(4),

    /**
     * 正在校验
     */
    CHECKING(5);

    private int status;

    ChkStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns null for any code outside 1 to 5.
     */
    public static ChkStatusEnum getStatusEnum(int status) {
        for (ChkStatusEnum value : values()) {
            if (status == value.status) {
                return value;
            }
        }
        return null;
    }

    /**
     * PASS and NOFORMULA share the passed label and colour. UNCHECK, CHECKING and any other status
     * fall to the unchecked label and colour. A true isColor returns a hex colour string instead
     * of localized text.
     */
    public String getText(boolean isColor) {
        String text = "";
        switch (this.status) {
            case 2:
            case 4:
                text = isColor ? "#70B603" : ResManager.loadKDString("已通过", "ChkStatusEnum_1", "fi-bcm-common");
                break;
            case 3:
                text = isColor ? "#A30014" : ResManager.loadKDString("不通过", "ChkStatusEnum_2", "fi-bcm-common");
                break;
            default:
                text = isColor ? "#000000" : ResManager.loadKDString("未检查", "ChkStatusEnum_0", "fi-bcm-common");
                break;
        }
        return text;
    }
}
