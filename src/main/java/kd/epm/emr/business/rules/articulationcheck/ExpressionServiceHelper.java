/*
 * Tells whether a factor ending at an index is complete: true at the last character, or when the
 * next character is not an uppercase A–Z letter.
 */
package kd.epm.emr.business.rules.articulationcheck;

public class ExpressionServiceHelper {

    /**
     * 判断当前角标处的因子是否完整（下一位不是大写字母）
     *
     * @param index 当前角标
     */
    public static boolean checkFactorComplete(int index, String expression) {
        // 判断有否超出长度
        if (index == expression.length() - 1) {
            return true;
        }
        // 判断角标下一位
        return expression.charAt(index + 1) < 'A' || expression.charAt(index + 1) > 'Z';
    }
}
