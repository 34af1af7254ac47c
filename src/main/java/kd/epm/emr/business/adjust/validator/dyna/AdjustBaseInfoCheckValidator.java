/*
 * Checks the header of each adjustment in order: name present and at most 50 characters; number
 * present, at most 50 characters and in a valid format; number unique within the batch and among
 * stored adjustments of the same model and business model; and at least one entry. The stored
 * numbers are fetched with a single query before the per-bean loop.
 */
package kd.epm.emr.business.adjust.validator.dyna;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustQueryServiceHelper;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

public class AdjustBaseInfoCheckValidator extends AbstractDynaValidator {
    @Override
    public void validate() {
        super.validate();
        // Returns before any query when there is nothing to check.
        if (this.getCheckData() == null || CollectionUtils.isEmpty(this.getCheckData().entrySet())) {
            return;
        }
        // Maps each number to the ids that carry it in this batch. For example, two beans numbered
        // "J1" give "J1" → [id1, id2], and both are later flagged as duplicates. Null numbers are
        // left out, but they are rejected before the lookup anyway.
        Map<String, List<Long>> numberMap = this.getCheckData().values().stream()
                .filter(e -> e.getHead().getString("number") != null)
                .collect(Collectors.groupingBy(e -> e.getHead().getString("number"),
                        Collectors.mapping(e -> e.getHead().getLong("id"), Collectors.toList())));
        // Finds stored adjustments with any batch number in the same model and business model. Ids
        // in the batch are excluded so that a record being saved again does not collide with
        // itself.
        QFBuilder qfBuilder = new QFBuilder("model", "=", this._ctx().getModelId());
        qfBuilder.and("bizmodel", "=", this._ctx().getBizModelId());
        qfBuilder.add("number", "in", numberMap.keySet());
        qfBuilder.add("id", "not in", this.getCheckData().keySet());
        Set<String> dbNumbers = AdjustQueryServiceHelper
                .loadByStrategy(AdjustLoadTypeEnum.DataSetRow, "emr_rptadjust",
                        Sets.newHashSet("id", "number"), qfBuilder.toArray(), null)
                .stream().map(d -> d.getString("number")).collect(Collectors.toSet());
        // Each of the first five failures returns from the lambda, so only the first of them is
        // reported per bean.
        this.getCheckData().values().forEach(adjustDataBean -> {
            long adjustId = adjustDataBean.getHead().getBaseDataId("id");
            String name = adjustDataBean.getHead().getString("name");
            String number = adjustDataBean.getHead().getString("number");
            if (StringUtils.isEmpty(name)) {
                addMessageAutoJoinHead(adjustId, ResManager.loadKDString("分录名称不能为空。", "AdjustBaseInfoCheckValidator_1",
                        "epm-emr-business", new Object[0]), ErrorLevel.Error);
                return;
            }
            // String.length counts UTF-16 code units, so the 50 limit is on units rather than on
            // displayed characters.
            if (name.length() > 50) {
                addMessageAutoJoinHead(adjustId, ResManager.loadKDString("分录名称长度不能超过50字符。", "AdjustBaseInfoCheckValidator_2",
                        "epm-emr-business", new Object[0]), ErrorLevel.Error);
                return;
            }
            if (StringUtils.isEmpty(number)) {
                addMessageAutoJoinHead(adjustId, ResManager.loadKDString("分录编码不能为空。", "AdjustBaseInfoCheckValidator_3",
                        "epm-emr-business", new Object[0]), ErrorLevel.Error);
                return;
            }
            if (number.length() > 50) {
                addMessageAutoJoinHead(adjustId,
                        ResManager.loadKDString("分录编码长度不能超过50字符。", "AdjustBaseInfoCheckValidator_4",
                                "epm-emr-business", new Object[0]),
                        ErrorLevel.Error);
                return;
            }
            // The format rule itself lives in AdjustCommonServiceHelper.checkNumber; the message
            // spells out the characters and patterns it rejects.
            if (!AdjustCommonServiceHelper.checkNumber(number)) {
                addMessageAutoJoinHead(adjustId,
                        ResManager.loadKDString(
                                "分录模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                                "AdjustBaseInfoCheckValidator_5", "epm-emr-business", new Object[0]),
                        ErrorLevel.Error);

                return;
            }
            // numberMap.get cannot be null here, because a non-empty number was grouped above.
            // There is no return after this check, so a bean can also receive the empty-entries
            // message.
            if (numberMap.get(number).size() > 1 || dbNumbers.contains(number)) {
                addMessageAutoJoinHead(adjustId, ResManager.loadKDString("分录编码已存在。", "AdjustBaseInfoCheckValidator_6",
                        "epm-emr-business", new Object[0]), ErrorLevel.Error);
            }
            if (CollectionUtils.isEmpty(adjustDataBean.getEntries())) {
                addMessageAutoJoinHead(adjustId, ResManager.loadKDString("分录无有效明细数据。", "AdjustBaseInfoCheckValidator_7",
                        "epm-emr-business", new Object[0]), ErrorLevel.Error);
            }
        });
    }

    @Override
    protected String getValidatorKey() {
        return "baseInfoCheck#AdjustBaseInfoCheckValidator";
    }
}
