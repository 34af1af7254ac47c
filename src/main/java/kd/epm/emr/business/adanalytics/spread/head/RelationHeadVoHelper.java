/*
 * Builds RelationHeadVo headers for field-based rows and columns of the analysis grid, and reads
 * values back out of them. Each builder sets the field number, source value, display field value
 * and metric flag, and wraps an inner MutilHeadVo. That inner header is a real member resolved
 * through MutilHeadVoHelper or SpreadMemberHelper, a placeholder built from the cell's values, or
 * an empty header. The field's relation type picks the path: dimension-library and model fields go
 * through a member lookup, NOTHING fields convert the value by data type, and basic-data fields
 * turn it into a string. getValueList and getFieldValueList turn the headers of one row and column
 * back into value lists and keep metric field numbers separate from ordinary values.
 */
package kd.epm.emr.business.adanalytics.spread.head;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.AdanalyticsHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRowColInfo;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TypeConversionUtils;

public class RelationHeadVoHelper {

    private static final Log log = LogFactory.getLog(RelationHeadVoHelper.class);

    /**
     * Builds a paging "more" header whose inner member takes its id and cell flag from moreId. The
     * parent cell flag and expand level come from the expand info, or "" and 0 when it is absent.
     * moreId and the cell's field value must be non-null because toString is called on both.
     */
    public static RelationHeadVo getRDHeaderVoByMore(Long moreId,CellMember cellMember) {
        RelationHeadVo vo = new RelationHeadVo();
        vo.setFieldNumber(cellMember.getFieldNumber());
        vo.setSourceVal(cellMember.getSourceVal());
        vo.setFieldVal(cellMember.getFieldVal());
        vo.setMetric(cellMember.isMetric());
        vo.setPage(true);
        MutilHeadVo expand = new MutilHeadVo();
        expand.setId(moreId);
        expand.setNumber("more");
        expand.setName(HeadVoHelper.getMoreMessage());
        expand.setCellFlag(moreId.toString());
        expand.setParentCellFlag(cellMember.getExpandInfo() == null ? "" : cellMember.getExpandInfo().getParentCellFlag());
        expand.setIsleaf(true);
        expand.setMsv(cellMember.getFieldVal().toString());
        expand.setStatus(0);
        expand.setTi(cellMember.getExpandInfo() == null ? 0 : cellMember.getExpandInfo().getExpandLevel());
        vo.setDimMember(expand);
        return vo;
    }

    public static RelationHeadVo getRDHeaderVo(CellMember cellMember) {
        RelationHeadVo vo = new RelationHeadVo();
        vo.setFieldNumber(cellMember.getFieldNumber());
        vo.setSourceVal(cellMember.getSourceVal());
        vo.setFieldVal(cellMember.getFieldVal());
        vo.setMetric(cellMember.isMetric());
        // When there is no member bean, a source value equal to the field value (including both
        // null) or a metric cell gets an empty inner header. Any other cell gets a placeholder
        // that uses the source value as number and the field value as name.
        if (cellMember.getMemberBean() != null) {
            MutilHeadVo mutilHeadVo = MutilHeadVoHelper.getHeadVo(cellMember.getMemberBean());
            vo.setDimMember(mutilHeadVo);
        }
        else if(Objects.equals(cellMember.getSourceVal(), cellMember.getFieldVal()) || cellMember.isMetric()){

            MutilHeadVo mutilHeadVo = new MutilHeadVo();
            vo.setDimMember(mutilHeadVo);
        }
        else {
            MutilHeadVo mutilHeadVo = MutilHeadVoHelper.getHeadVoByCellMember(cellMember);
            vo.setDimMember(mutilHeadVo);

        }
        return vo;
    }

    public static RelationHeadVo getRDHeaderVo(CellMember cellMember, TableRowColInfo rowColPageInfo) {
        RelationHeadVo vo = new RelationHeadVo();
        vo.setFieldNumber(cellMember.getFieldNumber());
        vo.setSourceVal(cellMember.getSourceVal());
        vo.setFieldVal(cellMember.getFieldVal());
        vo.setMetric(cellMember.isMetric());
       
        // Unlike the one-argument overload, a cell without a member bean gets a placeholder only
        // when rowColPageInfo exists and enables show type. That placeholder's showType is "0",
        // not number-and-name. Every other cell gets an empty inner header.
        if (cellMember.getMemberBean() != null) {
            MutilHeadVo mutilHeadVo = MutilHeadVoHelper.getHeadVo(cellMember.getMemberBean());
            vo.setDimMember(mutilHeadVo);
        }
        //前台缺失memberbean，生成对应memberbean的值
        else if(rowColPageInfo != null
                && rowColPageInfo.isEnableShowType()){
            MutilHeadVo mutilHeadVo = MutilHeadVoHelper.getHeadVoByCellMember(cellMember);
            mutilHeadVo.setShowType("0");
            vo.setDimMember(mutilHeadVo);
        }
        else{
            MutilHeadVo mutilHeadVo = new MutilHeadVo();
            vo.setDimMember(mutilHeadVo);
        }
        return vo;
    }

    /**
     * 层级中缺失成员时生成的关联头
     *
     * @param relationFieldBean
     *            字段对象
     * @param value
     *            字段值
     */
    public static RelationHeadVo getRDHeaderVoByNoMember(BizModelFieldBean relationFieldBean, Object value) {
        // Every type except basic data, including dimension-library and model fields, goes through
        // getNotingHeadVo here, so no member lookup is done.
        RelationHeadVo vo = null;
        if (relationFieldBean.getRelationType() == RelationTypeEnum.BASICDATA) {
            vo = getBasicdataHeadVo(relationFieldBean, value);
        } else {
            vo = getNotingHeadVo(relationFieldBean, value);
        }
        vo.setFieldNumber(relationFieldBean.getNumber());
        return vo;
    }

    /**
     * 根据成员生成的关联头
     */
    public static RelationHeadVo getRDHeaderVoByMember(BizModelFieldBean relationFieldBean, MemberBean memberBean) {
        // Only the member bean's number is used, and the member is looked up again by that number
        // in getDimHeadVo.
        RelationHeadVo vo = getDimHeadVo(relationFieldBean, memberBean.getNumber());
        vo.setFieldNumber(relationFieldBean.getNumber());
        return vo;
    }

    /***
     * 字段,映射的去重后字段值
     *
     * @param relationFieldBean
     * @param sourceVal
     * @return
     */
    public static RelationHeadVo getRDHeaderVo(BizModelFieldBean relationFieldBean, Object sourceVal, String fieldNum, boolean isMeasure) {
        // For a measure, the field value is the field's display name, the inner header is empty
        // and sourceVal is not set. For other fields, a null or blank source value, or a relation
        // type not listed in the switch, leaves an empty header that carries only the source value
        // and field number.
        RelationHeadVo vo = new RelationHeadVo();
        if(isMeasure){ //metric表头
            vo = new RelationHeadVo();
            vo.setFieldVal(relationFieldBean.getNameString());
            vo.setMetric(true);
            vo.setDimMember(new MutilHeadVo());
        }else{
            if (sourceVal != null && StringUtils.isNotBlank(sourceVal.toString())) {
                switch (relationFieldBean.getRelationType()) {
                    case DIMLIB: //维度库
                        vo = getDimHeadVo(relationFieldBean, sourceVal);
                        break;
                    case MODEL://模型层级
                        vo = getDimHeadVo(relationFieldBean, sourceVal);
                        break;
                    case NOTHING://无关系
                        vo = getNotingHeadVo(relationFieldBean, sourceVal);
                        break;
                    case BASICDATA://基础资料
                        vo = getBasicdataHeadVo(relationFieldBean, sourceVal);
                        break;
                    default:
                        break;
                }
            }
            // For NOTHING fields this replaces the converted sourceVal set by getNotingHeadVo with
            // the raw value, while fieldVal keeps the converted form.
            vo.setSourceVal(sourceVal);
        }
        if (vo != null) {
            vo.setFieldNumber(fieldNum);
        }
        return vo;
    }

    /**
     * The member is looked up by the value's string form. When it is found, its header becomes the
     * inner member. When it is not found, no inner member is set and only the string value is kept
     * as fieldVal. sourceVal is not set on either path.
     */
    private static RelationHeadVo getDimHeadVo(BizModelFieldBean relationFieldBean, Object value) {
        RelationHeadVo vo = new RelationHeadVo();
        Pair<String, MemberBean> pair = SpreadMemberHelper.getMemberBeanForRelation(null,
                relationFieldBean, relationFieldBean.getModeId(), value.toString());
        if (pair.p2 != null) {
            MutilHeadVo mutilHeadVo = MutilHeadVoHelper.getHeadVo(pair.p2);
            vo.setFieldVal(value.toString());
            vo.setMetric(false);
            vo.setDimMember(mutilHeadVo);
        } else {
            vo.setFieldVal(value.toString());
            vo.setMetric(false);
        }
        vo.setFieldNumber(relationFieldBean.getNumber());
        return vo;
    }

    /**
     * 无关联关系
     *
     * @param relationFieldBean
     * @param value
     * @return
     */
    protected static RelationHeadVo getNotingHeadVo(BizModelFieldBean relationFieldBean, Object value) {
        // The value is converted for display according to the field's data type, and any exception
        // is logged while exchangeVal keeps its earlier value. Because every assignment comes
        // after its conversion call returns, a failure leaves the raw value in place.
        Object exchangeVal = value;
        try{
            switch (relationFieldBean.getDataType()) {
                case STRING:
                    //暂不处理存量多语字段
                    exchangeVal = TypeConversionUtils.objToString(value);
                    break;

                case DATETIME:
                    exchangeVal = AdanalyticsHelper.getOADateForSpreadJs(value);
                    break;

                case RATIO:
                case CURRENCY:
                case NUMBER:
                    // Numbers lose trailing zeros, so 12.500 becomes 12.5. A null BigDecimal
                    // result keeps the raw value.
                    BigDecimal bigDecimal = SpreadDataModelUtil.objToBigDecimal(value);
                    if (bigDecimal != null) {
                        exchangeVal = bigDecimal.stripTrailingZeros();
                    }
                    break;

                case ENUMTP:
                    // An enum value shows its display name, and the raw value is kept when no
                    // matching enum entry is found.
                    EnumValueBean valueBean = AdanalyticsMemberHelper.getEnumValueBean(relationFieldBean,value);
                    if(valueBean!=null){
                        exchangeVal = valueBean.getNameString();
                    }else{
                        exchangeVal = value;
                    }
                    break;

                default:
                    break;
            }
        }catch (Exception ex){
            log.error("RelationHeadVoHelper getNotingHeadVo fail",ex);
        }

        // Only the field bean's metric flag decides the header's metric flag. The inner header is
        // always empty, and fieldVal and sourceVal both hold the converted value.
        boolean isMetric = false;
        if (relationFieldBean.isMetric()) {
            isMetric = true;
        }

        RelationHeadVo vo = new RelationHeadVo();
        vo.setFieldVal(exchangeVal);
        vo.setMetric(isMetric);
        vo.setDimMember(new MutilHeadVo());
        vo.setSourceVal(exchangeVal);
        return vo;
    }

    /**
     * 基础资料的
     *
     * @param relationFieldBean
     * @param value
     * @return
     */
    protected static RelationHeadVo getBasicdataHeadVo(BizModelFieldBean relationFieldBean, Object value) {
        // A basic-data value is kept only as its string form, is never marked as metric, and gets
        // an empty inner header with sourceVal left unset.
        Object exchangeVal = TypeConversionUtils.objToString(value);
        RelationHeadVo vo = new RelationHeadVo();
        vo.setFieldVal(exchangeVal);
        vo.setMetric(false);
        vo.setDimMember(new MutilHeadVo());

        return vo;
    }

    /**
     * The combined list is ordered as row values, then column values, then row metric field
     * numbers, then column metric field numbers, and the second list holds only the metric field
     * numbers. For example, rows [a, m] with m a metric and cols [b] give all = [val(a), val(b),
     * fieldNumber(m)] and money = [fieldNumber(m)].
     */
    public static Tuple<List<Object>, List<String>> getFieldValueList(List<String> rows, List<String> cols,
                                                                      HeadObject rHeadObject, HeadObject cHeadObject, BizModelBean bizModelBean) {
        // 存放表头的横向指标信息
        List<String> moneyFieldVals = new ArrayList<>(16);
        // 存放表头的横纵向指标信息
        List<Object> allFieldVals = new ArrayList<>(16);

        Tuple<List<Object>, List<String>> rowResult = getValueList(rHeadObject, rows, bizModelBean);
        if (rowResult.item1.size() > 0) {
            allFieldVals.addAll(rowResult.item1);
        }

        Tuple<List<Object>, List<String>> colResult = getValueList(cHeadObject, cols, bizModelBean);
        if (colResult.item1.size() > 0) {
            allFieldVals.addAll(colResult.item1);
        }


        if (rowResult.item2.size() > 0) {
            allFieldVals.addAll(rowResult.item2);
            moneyFieldVals.addAll(rowResult.item2);
        }

        if (colResult.item2.size() > 0) {
            allFieldVals.addAll(colResult.item2);
            moneyFieldVals.addAll(colResult.item2);
        }
        return new Tuple(allFieldVals, moneyFieldVals);
    }

    /**
     * This returns the key of the first relation header marked as metric, in the map's iteration
     * order, or null when there is none.
     */
    public static String getMetricFieldNum(HeadObject headObject) {
        for (Map.Entry<String, IHeadVo> entry : headObject.getAllMemberMap().entrySet()) {
            if (entry.getValue() instanceof RelationHeadVo) {
                RelationHeadVo relationHeadVo = (RelationHeadVo) entry.getValue();
                if (relationHeadVo.isMetric()) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * The metric list gets the field number of each metric header, and those headers add nothing
     * to vals, so vals can be shorter than fields. A field whose header is missing or is not a
     * relation header adds null.
     */
    protected static Tuple<List<Object>, List<String>> getValueList(HeadObject headObject, List<String> fields, BizModelBean bizModelBean) {
        List<Object> vals = new ArrayList<>(16);
        List<String> metricVals = new ArrayList<>(16);
        for (String field : fields) {
            Object val = null;
            IHeadVo headVo = headObject.getSingleDimMember(field);
            if (headVo instanceof RelationHeadVo) {
                RelationHeadVo relationHeadVo = (RelationHeadVo) headVo;
                // A member with a valid id is identified by its number instead of the raw source
                // value.
                if (relationHeadVo.getDimMember() != null && LongUtil.isvalidLong(relationHeadVo.getDimMember().getId())) {
                    val = relationHeadVo.getDimMember().getNumber();
                } else {
                    val = relationHeadVo.getSourceVal();
                    if (relationHeadVo.isMetric()) {
                        //指标全程使用字段编码，更底层方法处理真正的模型&编码
                        val = relationHeadVo.getFieldNumber();
                        metricVals.add(val.toString());
                        continue;
                    }
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field);
                    // null -> 数据类型默认值
                    if(val==null && !bizModelBean.isExtMultiModel()){
                        val = bizModelDim.getDataType().getDefValue();
                    }
                    //空值处理
                    if(val== null|| StringUtils.isBlank(val.toString())) {
                        val = null;
                    }
                    if(val ==null) {
                        val="";
                    }
                }
            }
            vals.add(val);
        }
        return new Tuple<>(vals, metricVals);
    }

    public static Object getShowValue(HeadObject headObject, FloatMemberDisplayEnum typeEnum, String fieldNum){
        // The result is null when there is no relation header. A header whose inner member has a
        // non-empty number is formatted by MutilHeadVoHelper, which looks it up by the header's
        // own field number. Any other header returns the raw fieldVal unformatted.
        RelationHeadVo vo = getMember(headObject, fieldNum, false);
        if(vo==null){
            return null;
        }
        if(vo.getDimMember()!=null&&StringUtils.isNotEmpty(vo.getDimMember().getNumber())){
            return MutilHeadVoHelper.getShowValue(headObject, typeEnum, vo.getFieldNumber());
        }else{
            return vo.getFieldVal();
        }
    }

    /**
     * Only relation headers are returned, so a MutilHeadVo stored under this key is treated as
     * missing.
     */
    public static RelationHeadVo getMember(HeadObject headObject, String fieldNum, boolean isNullCreate) {
        IHeadVo member = headObject.getSingleDimMember(fieldNum);
        if (member instanceof RelationHeadVo) {
            return (RelationHeadVo) member;
        } else {
            if(isNullCreate){
                return new RelationHeadVo();
            }else {
                return null;
            }
        }
    }
}
