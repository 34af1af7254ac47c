/*
 * Base for validators over a map from adjustment id to data bean. It prefixes messages with the
 * adjustment's number and name, and after validation removes every flagged adjustment from the
 * shared map, so later validators in the same run skip it.
 */
package kd.epm.emr.business.adjust.validator.dyna;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.epm.emr.business.adjust.validator.AbstractValidator;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.epbs.common.util.IDUtils;

public abstract class AbstractDynaValidator extends AbstractValidator<Map<Long, AdjustDataBean<IDynamicRow>>> {

    /**
     * Example: for a bean with number "J01" and name "Cash", the message becomes the localized
     * pattern filled with "J01", "Cash" and the content. If no bean exists for pkId, the content
     * is left unchanged.
     */
    protected void addMessageAutoJoinHead(long pkId, String content, ErrorLevel errorLevel) {
        AdjustDataBean<IDynamicRow> bean = getCheckData().get(pkId);
        if (bean != null) {
            content = String.format(ResManager.loadKDString("分录%1$s（%2$s）: %3$s", "AbstractDynaValidator_1", "epm-emr-business",
                    new Object[0]),
                    bean.getHead().getString("number"), bean.getHead().getString("name"), content);
        }
        addMessage(pkId, content, errorLevel);
    }

    /**
     * Scans every error info in the shared result, not only this validator's, and removes the
     * entry whose id matches each info's pk value. This narrows the map that the following
     * validators receive.
     */
    @Override
    public void afterValidate() {
        super.afterValidate();
        this.getOp().getAllErrorInfo().forEach(p -> {
            this.getCheckData().remove(IDUtils.toLong(p.getPkValue()));
        });
    }

    @Override
    protected String getValidatorKey() {
        // Empty default key, used as the message title unless a subclass overrides it.
        return "";
    }
}
