package kd.epm.emr.business.analysis;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.TypeConversionUtils;

public class DataQueryResultHelper {

	public static void changeDisplayText(Long modelId,
			Long bizModelId, AnalysisDataResult rdResultSet, List<String> columnList, String displayStyle) {
		// An invalid model id or business model id leaves the result untouched rather than
		// throwing.
		if (!LongUtil.isvalidLong(modelId)) {
			return;
		}
		if (!LongUtil.isvalidLong(bizModelId)) {
			return;
		}
		BizModelBean bizModel = EpbsModelCacheHelper.get(modelId)
				.getBizModelById(bizModelId);
		if (bizModel == null) {
			return;
		}

		// Names with no matching dim in the business model are skipped. A name listed twice is
		// converted twice, and the second pass reads the text the first pass wrote.
		for (String fieldNumber : columnList) {
			IBizModelDim bizModelDim=bizModel.getBizModelDim(fieldNumber);
			if (bizModelDim == null) {
				continue;
			}
			// A valid dimension id takes precedence over the field's data type. Data types outside
			// the listed cases leave the column as it is.
			if(LongUtil.isvalidLong(bizModelDim.getDimensionId())) {
				DataQueryResultHelper.changeDisplayTextByDim(rdResultSet, bizModelDim, displayStyle);
			}else {
				switch(bizModelDim.getDataType()) {
				case STRING:
					DataQueryResultHelper.changeDisplayTextByString(rdResultSet, bizModelDim);
					break;
				case DATETIME:
					DataQueryResultHelper.changeDisplayTextByDateTime(rdResultSet, bizModelDim);
					break;
				case RATIO:
				case CURRENCY:
				case NUMBER:
					DataQueryResultHelper.changeDisplayTextByDecimal(rdResultSet, bizModelDim);
					break;
				case ENUMTP:
					DataQueryResultHelper.changeDisplayTextByEnum(rdResultSet, modelId, bizModelDim, displayStyle);
					break;
				default:
					break;
			}			
			}
		}

	}

	protected static void changeDisplayTextByEnum(AnalysisDataResult rdResultSet, Long modelId,
			IBizModelDim bizModelDim, String displayStyle) {
		if (rdResultSet == null)
			return;
		if (bizModelDim == null)
			return;
		if (!LongUtil.isvalidLong(bizModelDim.getEnumId())) {
			return;
		}
		// Only the NAME and NUMBERANDNAME styles cause a rewrite. Any other style, including null,
		// keeps the raw enum keys.
		if (!FloatMemberDisplayEnum.NAME.getNumber().equals(displayStyle)
				&& !FloatMemberDisplayEnum.NUMBERANDNAME.getNumber().equals(displayStyle)) {
			return;
		}
		int colIndex = getColIndex(rdResultSet, bizModelDim);
		if (colIndex < 0)
			return;
		if (rdResultSet.getRows().size() == 0)
			return;
		// The enum is fetched once per column, and only after the cheaper checks pass. An empty
		// result or a missing column therefore never touches the enum cache.
		EpbsEnumCache enumCache = EpbsEnumCacheHelper.get(modelId, bizModelDim.getEnumId());
		EnumBean enumBean = enumCache.getEnum();
		if (enumBean == null)
			return;
		for (int rowIndex = 0; rowIndex < rdResultSet.getRows().size(); rowIndex++) {

			Object valObj = rdResultSet.getRows().get(rowIndex).getValue(colIndex);
			if (valObj == null)
				continue;
			// Values are looked up by their string form. A value with no entry in the map keeps
			// its original content.
			EnumValueBean enumValueBean = enumBean.getEnumValueBeanMap().get(valObj.toString());
			if (enumValueBean == null)
				continue;
			String val = valObj == null ? "" : valObj.toString();
			if (FloatMemberDisplayEnum.NAME.getNumber().equals(displayStyle)) {
				val = enumValueBean.getNameString();
			} else if (FloatMemberDisplayEnum.NUMBERANDNAME.getNumber().equals(displayStyle)) {
				// For example, an entry with number "01" and name "Open" is shown as "01 Open".
				val = enumValueBean.getNumber() + " " + enumValueBean.getNameString();
			}
			// Writing through getValueList means later getValue calls on this row return the
			// replacement string.
			rdResultSet.getRows().get(rowIndex).getValueList().set(colIndex, val);

		}

	}

	private static void changeDisplayTextByDecimal(AnalysisDataResult rdResultSet, IBizModelDim bizModelDim) {
		if (rdResultSet == null)
			return;
		if (bizModelDim == null)
			return;
		int colIndex = getColIndex(rdResultSet, bizModelDim);
		if (colIndex < 0)
			return;
		if (rdResultSet.getRows().size() == 0)
			return;
		for (int rowIndex = 0; rowIndex < rdResultSet.getRows().size(); rowIndex++) {

			Object valObj = rdResultSet.getRows().get(rowIndex).getValue(colIndex);
			if (valObj == null)
				continue;
            Object resVal =null;
            BigDecimal val=new BigDecimal(0);
            try {
                val=new BigDecimal(valObj.toString());
                try {
                    // stripTrailingZeros followed by toPlainString removes trailing zeros without
                    // scientific notation. For example, "1.500" becomes 1.5. "100" strips to 1E+2,
                    // is printed as "100", and is re-parsed as 100 with scale 0.
                    resVal= new BigDecimal(val.stripTrailingZeros().toPlainString());
                }
                catch (Exception ex){
                    // If re-parsing fails, the plain string is stored instead of a BigDecimal.
                    resVal=val.stripTrailingZeros().toPlainString();
                }
                // The cell is written only when the first parse succeeds. Non-numeric text falls
                // into the outer catch unchanged.
                rdResultSet.getRows().get(rowIndex).getValueList().set(colIndex, resVal);
            }catch (Exception ignored){
                // non-numeric values keep their original text
            }
		}
	}

	protected static void changeDisplayTextByDateTime(AnalysisDataResult rdResultSet, IBizModelDim bizModelDim) {
		if (rdResultSet == null)
			return;
		if (bizModelDim == null)
			return;
		int colIndex = getColIndex(rdResultSet, bizModelDim);
		if (colIndex < 0)
			return;
		if (rdResultSet.getRows().size() == 0)
			return;
		for (int rowIndex = 0; rowIndex < rdResultSet.getRows().size(); rowIndex++) {

			Object valObj = rdResultSet.getRows().get(rowIndex).getValue(colIndex);
			if (valObj == null)
				continue;
			try {
				// A value that OlapDateUtils cannot turn into a Date, or that throws while being
				// converted or formatted, keeps its original content.
				Date date = OlapDateUtils.getDate(valObj);
				if (date == null)
					continue;
				// A formatter is requested from AnalysisDateUtil for every row, not shared across
				// the loop.
				SimpleDateFormat sdf = AnalysisDateUtil.getSimpleDateFormat();
				String result = sdf.format(date);
				rdResultSet.getRows().get(rowIndex).getValueList().set(colIndex, result);
			} catch (Exception e) {
			}

		}

	}

	private static void changeDisplayTextByString(AnalysisDataResult rdResultSet, IBizModelDim bizModelDim) {
		if (rdResultSet == null)
			return;
		if (bizModelDim == null)
			return;
		int colIndex = getColIndex(rdResultSet, bizModelDim);
		if (colIndex < 0)
			return;
		if (rdResultSet.getRows().size() == 0)
			return;
		for (int rowIndex = 0; rowIndex < rdResultSet.getRows().size(); rowIndex++) {

			Object valObj = rdResultSet.getRows().get(rowIndex).getValue(colIndex);
			if (valObj == null)
				continue;
			// The cell is replaced by its string conversion, so later consumers always see a
			// String in this column.
			String result = TypeConversionUtils.objToString(valObj);
			rdResultSet.getRows().get(rowIndex).getValueList().set(colIndex, result);

		}

	}

	protected static void changeDisplayTextByDim(AnalysisDataResult rdResultSet, IBizModelDim bizModelDim,
			String displayStyle) {
		if (rdResultSet == null)
			return;
		if (bizModelDim == null)
			return;
		if (!FloatMemberDisplayEnum.NAME.getNumber().equals(displayStyle)
				&& !FloatMemberDisplayEnum.NUMBERANDNAME.getNumber().equals(displayStyle)) {
			return;
		}
		int colIndex = getColIndex(rdResultSet, bizModelDim);
		if (colIndex < 0)
			return;
		if (rdResultSet.getRows().size() == 0)
			return;

		for (int rowIndex = 0; rowIndex < rdResultSet.getRows().size(); rowIndex++) {

			Object valObj = rdResultSet.getRows().get(rowIndex).getValue(colIndex);
			if (valObj == null)
				continue;
			// The member is resolved by the value's string form. Unknown keys keep their original
			// content.
			MemberBean memberBean = bizModelDim.getMember(valObj.toString());
			if (memberBean == null)
				continue;
			// The value starts as the member number. The style check then replaces it with the
			// name, or with the number and name joined by a space.
			String memberName = memberBean.getNumber();
			if (FloatMemberDisplayEnum.NAME.getNumber().equals(displayStyle)) {
				memberName = memberBean.getNameString();
			} else if (FloatMemberDisplayEnum.NUMBERANDNAME.getNumber().equals(displayStyle)) {
				memberName = memberBean.getNumber() + " " + memberBean.getNameString();
			}
			rdResultSet.getRows().get(rowIndex).getValueList().set(colIndex, memberName);

		}

	}

	/**
	 * Returns the index of the first select field equal to the dim's number, ignoring case, or -1
	 * when none matches. Callers treat -1 as "skip this column".
	 */
	protected static int getColIndex(AnalysisDataResult rdResultSet, IBizModelDim bizModelDim) {
		if (rdResultSet == null)
			return -1;
		if (bizModelDim == null)
			return -1;
		for (int i = 0; i < rdResultSet.getSelectFields().size(); i++) {
			String columnNumber = rdResultSet.getSelectFields().get(i);
			if (bizModelDim.getNumber().equalsIgnoreCase(columnNumber)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same lookup keyed by a raw field name. An empty name returns -1 without scanning the fields.
	 */
	protected static int getColIndex(AnalysisDataResult rdResultSet, String fieldNumber) {
		if (rdResultSet == null)
			return -1;
		if (StringUtils.isEmpty(fieldNumber))
			return -1;
		for (int i = 0; i < rdResultSet.getSelectFields().size(); i++) {
			String columnNumber = rdResultSet.getSelectFields().get(i);
			if (fieldNumber.equalsIgnoreCase(columnNumber)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Formats the money field column; the row count is not checked, so an empty result simply
	 * skips the loop.
	 */
	public static void changeDisplayTextByFmoney(AnalysisDataResult rdResultSet) {
		if (rdResultSet == null)
			return;
		int colIndex = getColIndex(rdResultSet, FacTabFieldDefEnum.FIELD_MONEY.getField());
		if (colIndex < 0)
			return;
		for (int rowIndex = 0; rowIndex < rdResultSet.getRows().size(); rowIndex++) {

			Object valObj = rdResultSet.getRows().get(rowIndex).getValue(colIndex);
			if (valObj == null)
				continue;
			String formattedString=valObj.toString(); 
			// Values that TypeUtils treats as numbers but BigDecimal cannot parse skip the row and
			// keep their original content.
			if(TypeUtils.isNumber(valObj)) {
				BigDecimal val=new BigDecimal(0);
				try {
					val=new BigDecimal(valObj.toString());
				}catch (Exception ex){
					continue;
				}
				// The pattern groups thousands and forces two decimals. For example, 1234567.5
				// becomes "1,234,567.50". DecimalFormat's default HALF_EVEN rounding turns 0.125
				// into "0.12".
				DecimalFormat decimalFormat = new DecimalFormat("##,##0.00");  
				formattedString = decimalFormat.format(val);
			}else if(valObj instanceof Date){
				try {
					Date date = OlapDateUtils.getDate(valObj);
					if (date != null) {
						SimpleDateFormat sdf = AnalysisDateUtil.getSimpleDateFormat();
						formattedString = sdf.format(date); 
					}
				} catch (Exception e) {
				}
			} 
			// Every non-null cell is written back as a String. Values that are neither numbers nor
			// dates get their toString form.
			rdResultSet.getRows().get(rowIndex).getValueList().set(colIndex, formattedString);

		}

	}
}
