/*
 * Checks every detail row of each adjustment document against the dimension members it references,
 * and reports errors per document head. For each row it walks all entry dimension fields and runs
 * checkDimMem on every member id that is set. The same ids, keyed by dimension number, form a map
 * that decides the row's member data type, and a row whose type is not dynamically calculated gets
 * an extra message. A row's messages are prefixed with its group number and sequence and ended
 * with ";". All failing rows of one document become a single error on its head id.
 */
package kd.epm.emr.business.adjust.validator.dyna;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;
import kd.epm.epbs.common.model.bean.AccountBaseMemberBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 校验明细行的维度成员，包括组织节点、行数据类型以及科目的借贷算法
 */
public class AdjustCheckDimMemValidator extends AbstractDynaValidator {
    @Override
    public void validate() {
        // Built once per validate call and reused for the data-type lookup of every row in every
        // document.
        BizModelMemberServiceHelper modelMemberServiceHelper = new BizModelMemberServiceHelper(_ctx().getModelId(), _ctx().getBizModelId());
        // Shared by all rows and cleared at the start of each one, so members from the previous
        // row never reach this row's data-type lookup.
        Map<String, Object> spreadDimMemMap = new HashMap<>(16);
        // Collects the messages of all rows in the current document and is emptied after that
        // document is reported.
        StringBuilder sb = new StringBuilder();
        for (AdjustDataBean<IDynamicRow> bean : getCheckData().values()) {
            List<IDynamicRow> entries = bean.getEntries();
            // Lives for the whole document but is emptied after each row that had errors, and rows
            // without errors add nothing, so it is always empty when a row starts.
            StringBuilder rowMsgBuilder = new StringBuilder();
            for (IDynamicRow entry : entries) {
                spreadDimMemMap.clear();
                AdjustMainDimProvider.forEachAllEntryDimField(_ctx().getModelId(), _ctx().getBizModelId(), (pk, fieldBean) -> {
                    DimensionBean dimensionBean = fieldBean.getDimensionBean();
                    String formKey = AdjustDDLServiceHelper.convertFormName(dimensionBean.getNumber());
                    Long membId = entry.getBaseDataId(formKey);
                    // Empty dimension fields are skipped completely: there is no member check and
                    // no map entry, so the data type is derived only from the dimensions that are
                    // filled.
                    if (IDUtils.isNotNull(membId)) {
                        String errormsg = checkDimMem(dimensionBean, bean.getHead(), membId);
                        if (StringUtils.isNotEmpty(errormsg)) {
                            // The trailing space separates several dimension messages within the
                            // same row.
                            rowMsgBuilder.append(errormsg).append(" ");
                        }
                        spreadDimMemMap.put(dimensionBean.getNumber(), membId);
                    }
                });
                // The data type depends on the combination of filled members, so it has to run
                // after the field loop above has filled the map.
                MemberDataType memberDataType = modelMemberServiceHelper.getMemberDataTypeById(spreadDimMemMap);
                if (!MemberDataTypeEnum.isDyCalc(memberDataType.getMemberDataTypeEnum().getCode())) {
                    rowMsgBuilder.append(ResManager.loadKDString("本行数据类型应为数值类型。", "AdjustCheckDimMemValidator_1", "epm-emr-business", new Object[0]));
                }
                // The prefix is added only to rows with errors. For example, group 2, sequence 5
                // with one account message gives the formatted row label for 2 and 5, then the
                // message, and sb then appends ";".
                if (rowMsgBuilder.length() != 0) {
                    rowMsgBuilder.insert(0, String.format(ResManager.loadKDString("%1$s（%2$s）行", "AdjustCheckDimMemValidator_2", "epm-emr-business",
                                    new Object[0]), entry.getString("groupnum"),
                            entry.getString("dseq")));
                    sb.append(rowMsgBuilder).append(";");
                    // Resetting here keeps the next row's messages apart, because the builder is
                    // shared across the document's rows.
                    rowMsgBuilder.setLength(0);
                }
            }
            // Produces one error per document that combines all its failing rows; sb is emptied so
            // the next document starts with nothing.
            if (sb.length() != 0) {
                addMessageAutoJoinHead(bean.getHead().getLong("id"), sb.toString(), ErrorLevel.Error);
                sb.setLength(0);
            }
        }
    }

    /**
     * 校验成员：组织维按过程校验是否明细节点，科目维校验是否存在借贷算法
     *
     * @param dimensionBean 维度
     * @param head          单据头
     * @param membId        成员
     * @return 错误消息，无错误时为null
     */
    private String checkDimMem(DimensionBean dimensionBean, IDynamicRow head, Long membId) {
        // A null id or a member that is not found in the thread cache produces no message.
        MemberBean memberBean = membId == null ? null : EpbsThreadCache.findMemberBeanById(_ctx().getModelId(), dimensionBean.getNumber(), membId);
        if (memberBean == null) {
            return null;
        }
        // 校验组织维是否满足处理逻辑
        if (head.getBaseDataId("subjecttype") == dimensionBean.getId()) {
            // This branch is reached only when the dimension is the head's subject type. The rule
            // depends on the head's process member, and no check is made if the model has no main
            // process dimension or the process member is not found.
            DimensionBean processBean = AdjustMainDimProvider.getMainDimByDimType(_ctx().getModelId(), _ctx().getBizModelId(), DimTypeEnum.Process);
            MemberBean processMemberBean;
            if (processBean != null && (processMemberBean =
                    EpbsThreadCache.findMemberBeanById(_ctx().getModelId(), processBean.getNumber(), head.getBaseDataId("process"))) != null) {
                // Related processes are exempt. CADJ requires a non-leaf member, ERADJ and RADJ
                // require a leaf member, and any other process passes.
                if (!AdjustMainDimProvider.isRelaProcess(processMemberBean)) {
                    if ("CADJ".equals(processMemberBean.getNumber())) {
                        if (memberBean.isLeaf()) {
                            return ResManager.loadKDString("组织节点需为非明细节点", "AdjustCheckDimMemValidator_4", "epm-emr-business",
                                    new Object[0]);
                        }
                    } else if ("ERADJ".equals(processMemberBean.getNumber()) || "RADJ".equals(processMemberBean.getNumber())) {
                        if (!memberBean.isLeaf()) {
                            return ResManager.loadKDString("组织节点需为明细节点", "AdjustCheckDimMemValidator_5", "epm-emr-business",
                                    new Object[0]);
                        }
                    }
                }
            }

        } else {
            // 不是组织维校验科目维需要检验是否有借贷算法
            if (dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Account) {
                // This runs only for account dimensions that are not the subject dimension. It
                // casts the base member to AccountBaseMemberBean and rejects a member whose
                // debit/credit direction equals the NONE index.
                if (DrCRDirectEnum.NONE.getIndex().equals(((AccountBaseMemberBean) memberBean.getBaseMemberBean()).getDrcrDirect())) {
                    return ResManager.loadKDString("请检查科目是否存在借贷算法。", "AdjustCheckDimMemValidator_6",
                            "epm-emr-business", new Object[0]);
                }
            }
        }
        return null;
    }

    @Override
    protected String getValidatorKey() {
        return "dimMemCheck#AdjustCheckDimMemValidator";
    }
}
