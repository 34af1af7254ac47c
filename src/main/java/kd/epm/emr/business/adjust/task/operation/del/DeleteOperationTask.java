/*
 * Deletes the selected adjustment records and then writes one detail trace log per deleted entry
 * row on a pool thread. Head and entry rows are loaded as dataset rows, and the flow-status and
 * permission validators are added after the parent's validators. dispose collects the ids and
 * deletes the heads from emr_rptadjust and their entries from the model's detail entity inside one
 * executeWithTX callback. It then passes the same in-memory beans to the logger. The log pairs
 * each row's dimension members, placed by dimension order, with its amount.
 */
package kd.epm.emr.business.adjust.task.operation.del;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.emr.business.adjust.factory.TraceLogFactory;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustThreadPoolHelper;
import kd.epm.emr.business.adjust.model.param.AdjustOperQueryParam;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.adjust.task.operation.AbstractBatchLoadOperationTask;
import kd.epm.emr.business.adjust.trace.loginfo.DetailDataTraceLogInfo;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckPermValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustFlowStatusValidator;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.enums.MessageTraceLogEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class DeleteOperationTask extends AbstractBatchLoadOperationTask {

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);
        // Both heads and entries come back as dataset rows, which the logging code reads through
        // getString, getLong and getBigDecimal.
        queryParam.setAdjustLoadType(AdjustLoadTypeEnum.DataSetRow);
        queryParam.setEntryLoadType(AdjustLoadTypeEnum.DataSetRow);
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicRow>>> e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustFlowStatusValidator());
        e.addValidator(new AdjustCheckPermValidator());
    }

    @Override
    protected void dispose(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {
        //删除
        List<Long> pks = new ArrayList<>(adjustDataBeans.size());
        // Every key is counted as a success here, so the success count equals the number of
        // records handed to dispose.
        for (long pkId : adjustDataBeans.keySet()) {
            pks.add(pkId);
            addSuccessCount();
        }
        // The detail entity name depends on the model and business model, so it is resolved before
        // the transaction; its rows point at their head through the "adjust" field.
        String detailEntityName = AdjustDDLServiceHelper.queryEntryFormNum(_ctx().getModelId(), _ctx().getBizModelId());
        PlatUtil.executeWithTX(tx -> {
            DeleteServiceHelper.delete("emr_rptadjust", new QFilter("id", "in", pks).toArray());
            DeleteServiceHelper.delete(detailEntityName, new QFilter("adjust", "in", pks).toArray());
        });

        //记录操作日志
        logDeleteTraceLog(adjustDataBeans);
    }

    private void logDeleteTraceLog(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {

        // Taken once on the calling thread, so every log written for this call carries the same
        // operation date.
        final Date now = new Date();
        //异步添加日志
        RequestContext requestContext = RequestContext.getOrCreate();
        AdjustThreadPoolHelper.commonExecute(()->{
            // Maps each dimension number to its position; the positions index the members array
            // built for each row, and the key set becomes the dimension key.
            Map<String /** 维度编码 **/, Integer /** 维度序号 **/ > dimensionOrderMap = AdjustMainDimProvider.buildDimensionOrderMap(_ctx().getModelId(), _ctx().getBizModelId());

            DetailDataTraceLogInfo detailDataTraceLogInfo = new DetailDataTraceLogInfo();
            detailDataTraceLogInfo.setModel(_ctx().getModelNumber());
            // Any of these context beans may be null, and Optional then leaves the log field null
            // instead of throwing.
            detailDataTraceLogInfo.setScenario(Optional.ofNullable(_ctx().getSceneMemberBean()).map(BaseBean::getNumber).orElse(null));
            detailDataTraceLogInfo.setYear(Optional.ofNullable(_ctx().getFyMemberBean()).map(BaseBean::getNumber).orElse(null));
            detailDataTraceLogInfo.setPeriod(Optional.ofNullable(_ctx().getPeriodMemberBean()).map(BaseBean::getNumber).orElse(null));
            detailDataTraceLogInfo.setBizmodel(Optional.ofNullable(_ctx().getBizModelBean()).map(BaseBean::getNumber).orElse(null));
            detailDataTraceLogInfo.setSubject(Optional.ofNullable(EpbsModelCacheHelper.get(_ctx().getModelId()).getDimensionById(_ctx().getEntityDimId())).map(BaseBean::getNumber).orElse(null));
            detailDataTraceLogInfo.setOperationType(AdjustOperationTypeEnum.DELETEOPERATION.getValue());
            detailDataTraceLogInfo.setUserName(requestContext.getUserName());
            detailDataTraceLogInfo.setOpdate(now);
            detailDataTraceLogInfo.setSign(_ctx().getSpecialSign());
            detailDataTraceLogInfo.setTraceId(requestContext.getTraceId());
            detailDataTraceLogInfo.setDimensionKey(String.join("|", dimensionOrderMap.keySet()));
            for (AdjustDataBean<IDynamicRow> bean : adjustDataBeans.values()) {

                // The head's subjecttype is a dimension id and belongsubject a member id in that
                // dimension; if the dimension is not found, both values stay null.
                DimensionBean belongSubject = EpbsModelCacheHelper.get(_ctx().getModelId()).getDimensionById(bean.getHead().getLong("subjecttype"));
                MemberBean mergeBean = belongSubject == null ? null : EpbsMemberCacheHelper.get(_ctx().getModelId(), belongSubject.getNumber()).getMember(bean.getHead().getLong("belongsubject"));
                // For example, number ADJ1, name Q, subject dimension ENT and member E01 give
                // "ADJ1（Q），主体:(ENT)，主体成员:(E01)".
                String opDes = String.format(ResManager.loadKDString("%1$s（%2$s），主体:(%3$s)，主体成员:(%4$s)", "DeleteOperationTask_2", "epm-emr-business"), bean.getHead().getString("number"), bean.getHead().getString("name"),
                        belongSubject == null ? null : belongSubject.getNumber()
                        , mergeBean == null ? null : mergeBean.getNumber());

                // One tag is added per entry row, so a head with no entries produces no detail
                // log.
                for (IDynamicRow row : bean.getEntries()) {
                    String logDescription = String.format(ResManager.loadKDString("%1$s 分组号:(%2$s)，序号:(%3$s)", "DeleteOperationTask_1", "epm-emr-business"), opDes, row.getString("groupnum"),
                            row.getString("dseq"));
                    // The shared info object holds the current row's description, and each tag
                    // builds its result from a clone of it.
                    detailDataTraceLogInfo.setOpDescription(logDescription);

                    TraceLogFactory.getLogger(MessageTraceLogEnum.DetailDataLog).addTag(() -> {
                        // Cloning keeps one row's detail log from overwriting another's on the
                        // shared object.
                        DetailDataTraceLogInfo detailLogInfo = detailDataTraceLogInfo.clone();

                        String[] members = new String[dimensionOrderMap.size()];
                        dimensionOrderMap.forEach((dimNumber, order) -> {
                            MemberBean memberBean;
                            // For the head's subject dimension, the member comes from the head
                            // rather than from the entry row.
                            if (belongSubject != null && belongSubject.getNumber().equals(dimNumber)) {
                                memberBean = mergeBean;
                            }
                            //其它维度取得是body
                            else {
                                // Other dimensions read a member id from the entry field whose
                                // name is derived from the dimension number.
                                memberBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), dimNumber).getMember(row.getLong(AdjustDDLServiceHelper.convertFormName(dimNumber)));
                            }
                            // A missing member is written as the text "null", so every position in
                            // the array is still filled.
                            members[order] = memberBean == null ? "null" : memberBean.getNumber();
                        });
                        // The detail is the members joined by "|", then "=", then the amount; for
                        // members E01 and A1 and an amount of 5.50, stripping trailing zeros gives
                        // "E01|A1=5.5", and toPlainString keeps the number out of exponent
                        // notation.
                        detailLogInfo.setDetailLog(String.format("%s=%s", String.join("|", members), AdjustCommonUtil.stripTrailingZeros(row.getBigDecimal("summoney")).toPlainString()));

                        return detailLogInfo;
                    });

                }
            }
            // flush what this pool thread buffered (addTag publishes only past 1000 tags)
            TraceLogFactory.getLogger(MessageTraceLogEnum.DetailDataLog).publish();

        });
    }
}
