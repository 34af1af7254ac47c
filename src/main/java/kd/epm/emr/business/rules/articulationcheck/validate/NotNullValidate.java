/*
 * Rejects empty values for a ticket and raises a business exception whose message names the
 * ticket's tips.
 */
package kd.epm.emr.business.rules.articulationcheck.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class NotNullValidate<T> implements IValidate<T> {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(T value, FTicket<T> ticket) {
        // Both a null value and a value whose toString() is empty fail; the tips fill the %s of
        // the localized message.
        if(value == null || StringUtils.isEmpty(value.toString())){
            throw new KDBizException(String.format(
                    ResManager.loadKDString("请检查公式，维度【%s】不允许为空。", "NotNullValidate_0",
                            "fi-bcm-formplugin", new Object[0]), ticket.getTips()));
        }
    }
}
