/*
 * Rewrites one query result row into a DynamicObject for display. changeDisplayText first copies
 * each column's raw value from the AnalysisDataResultRow into the object by field number. It then
 * replaces that value with a display form chosen by the column's model field: member number or
 * name for dimension fields; string, date, decimal or enum text for other data types. Columns
 * without a model field get a money format only when they are the money field. The per-type
 * helpers read the value back from the DynamicObject, so they depend on that copy having been made
 * first.
 */
package kd.epm.emr.business.analysis;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfoEx;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.TypeConversionUtils;

/**
 * <p>数据查询辅助类
 */
public class DataQueryResultForDynamicHelper {

    /**
     * res是动态数据，转换名称
     */
    public static void changeDisplayText(AnalysisDataResultRow resultRow, DynamicObject row,
        List<DataQueryColumnInfoEx> columnList, String displayStyle) {
        // A null result row leaves the DynamicObject untouched.
        if (resultRow == null)
            return;
        for (DataQueryColumnInfoEx field : columnList) {
            DataQueryColumnInfo columnInfo = field.getColumn();
            if (columnInfo == null) {
                continue;
            }
            String fieldNumber = columnInfo.getNumber();
            // The raw value is copied before the model-field check, so columns with no model field
            // still carry their unformatted value.
            row.set(fieldNumber, resultRow.getValue(fieldNumber));
            IBizModelDim bizModelDim = field.getBizModelDim();
            if(bizModelDim == null){
                //默认值
                if(FacTabFieldDefEnum.FIELD_MONEY.getField().equalsIgnoreCase(fieldNumber)){
                    changeDisplayTextByFmoney(resultRow,row);
                }
                continue;
            }
            //将从业务模型取出的结果集中，dim值填充到DynamicObject中（目的为了应用已有的展现代码）
            row.set(fieldNumber, resultRow.getValue(fieldNumber));

            // A valid dimension id routes the field to a member lookup. Otherwise its data type
            // picks the formatter, and types not listed keep the raw value.
            if(LongUtil.isvalidLong(bizModelDim.getDimensionId())){
                //字段是维度
                changeDisplayTextByDim(row, fieldNumber, bizModelDim,displayStyle);

            }else{
                switch (bizModelDim.getDataType()) {
                    case STRING:
                        changeDisplayTextByString(row, fieldNumber);
                        break;
                    case DATETIME:
                        changeDisplayTextByDateTime(row, fieldNumber);
                        break;
                    case RATIO:
                    case CURRENCY:
                    case NUMBER:
                        changeDisplayTextByDecimal(row, fieldNumber);
                        break;
                    case ENUMTP:
                        changeDisplayTextByEnum(row, fieldNumber,field.getEnumBean(), displayStyle);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only the NAME and NUMBERANDNAME styles change the value. It is looked up in the enum map by
     * its string form, and unmatched values stay raw. NAME yields the enum value's name;
     * NUMBERANDNAME yields its number, a space, then its name.
     */
    protected static void changeDisplayTextByEnum(DynamicObject row, String fieldNumber,EnumBean enumBean, String displayStyle) {
        if(!(FloatMemberDisplayEnum.NAME.getNumber().equals(displayStyle) ||
                FloatMemberDisplayEnum.NUMBERANDNAME.getNumber().equals(displayStyle))){
            //非名称和名称+编码
            return;
        }
        if(enumBean == null)
            return;
        Object valObj = row.get(fieldNumber);
        if(valObj == null){
            return;
        }
        EnumValueBean enumValueBean = (EnumValueBean) enumBean.getEnumValueBeanMap().get(valObj.toString());
        if(enumValueBean != null){
            String val = valObj == null ? "" : valObj.toString();
            if(FloatMemberDisplayEnum.NAME.getNumber().equals(displayStyle)){
                val = enumValueBean.getNameString();
            }else if(FloatMemberDisplayEnum.NUMBERANDNAME.getNumber().equals(displayStyle)){
                val = enumValueBean.getNumber()+" "+enumValueBean.getNameString();
            }
            row.set(fieldNumber, val);
        }
    }

    /**
     * Replaces the value with TypeUtils' decimal conversion of its string form; null stays null.
     */
    private static void changeDisplayTextByDecimal(DynamicObject row, String fieldNumber) {
        Object valObj = row.get(fieldNumber);
        if(valObj == null){
            return;
        }
        row.set(fieldNumber, TypeUtils.convertValueToDecimal(valObj.toString()));
    }

    /**
     * Dates are rendered with AnalysisDateUtil's shared format. Unparseable values and any
     * exception leave the raw value in place.
     */
    protected static void changeDisplayTextByDateTime(DynamicObject row, String fieldNumber) {
        Object valObj = row.get(fieldNumber);
        if(valObj == null){
            return;
        }
        try {
            Date date = OlapDateUtils.getDate(valObj);
            if (date != null) {
                SimpleDateFormat sdf = AnalysisDateUtil.getSimpleDateFormat();
                String result = sdf.format(date);
                row.set(fieldNumber, result);
            }
        } catch (Exception e) {
        }
    }

    private static void changeDisplayTextByString(DynamicObject row, String fieldNumber) {
        Object valObj = row.get(fieldNumber);
        if(valObj == null){
            return;
        }
        String result = TypeConversionUtils.objToString(valObj);
        row.set(fieldNumber, result);
    }

    /**
     * The member is looked up by the value's string form, and an unknown member leaves the raw
     * value. The number is only a default, since both accepted styles overwrite it.
     */
    protected static void changeDisplayTextByDim(DynamicObject row, String fieldNumber,IBizModelDim bizModelDim,
        String displayStyle) {
        if(!(FloatMemberDisplayEnum.NAME.getNumber().equals(displayStyle)
                || FloatMemberDisplayEnum.NUMBERANDNAME.getNumber().equals(displayStyle))){
            //非名称和名称+编码
            return;
        }
        Object valObj = row.get(fieldNumber);
        if(valObj == null){
            return;
        }
        MemberBean memberBean =  bizModelDim.getMember(valObj.toString());
        if(memberBean == null)
            return ;
        String memberName = memberBean.getNumber();
        if(FloatMemberDisplayEnum.NAME.getNumber().equals(displayStyle)){
            memberName = memberBean.getNameString();
        }else if(FloatMemberDisplayEnum.NUMBERANDNAME.getNumber().equals(displayStyle)){
            memberName = memberBean.getNumber()+" "+memberBean.getNameString();
        }
        row.set(fieldNumber, memberName);
    }

    /**
     * Reads the raw value from the result row rather than from the DynamicObject.
     */
    protected static void changeDisplayTextByFmoney(AnalysisDataResultRow resultRow, DynamicObject row) {
        String fieldNumber = FacTabFieldDefEnum.FIELD_MONEY.getField();
        Object valObj = resultRow.getValue(fieldNumber);
        if(valObj == null){
            return;
        }
        //取默认值
        String formattedString = valObj.toString();// 转换后的结果
        //数字、金额类型
        if(TypeUtils.isNumber(valObj)){
            // Numbers are shown with grouping and two decimals, so 1234.5 becomes "1,234.50". A
            // numeric value whose string does not parse falls back to zero, giving "0.00". Dates
            // use the shared date format, and any other value is shown with toString.
            BigDecimal val = new BigDecimal(0);
            try{
                val = new BigDecimal(valObj.toString());
            }
            catch(Exception e){}
            DecimalFormat decimalFormat = new DecimalFormat("##,##0.00");
            formattedString = decimalFormat.format(val);
        }else if(valObj instanceof Date){
            try {
                Date date = OlapDateUtils.getDate(valObj);
                if (date != null) {
                    SimpleDateFormat sdf = AnalysisDateUtil.getSimpleDateFormat();
                    formattedString = sdf.format(date);
                }
            }catch (Exception ex){}
        }
        row.set(fieldNumber, formattedString);
    }
}
