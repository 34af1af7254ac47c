/*
 * Supports the RPTINFO built-in function in two places: on the function's editing form it shows or
 * hides the attribute and date-format fields according to the chosen data item, and at calculation
 * time it turns that data item into text. changeControlStatus copies the formula parameters, sets
 * visibility and the mustinput flag, clears hidden values and stores the serialized parameters in
 * the page cache. calculate dispatches on the data item to a dimension attribute, the amount-unit
 * name or a formatted period end date. Members are resolved through the context's common
 * dimensions and the thread cache. getModifyTime relies on initPeriodEndDate to store the end
 * month and day on the context, so later calls on the same context reuse them.
 */
package kd.epm.emr.business.report.helper;

import com.google.common.collect.Sets;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.epm.emr.business.formula.model.RptInfoFormula;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.enums.SysPropEnum;
import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.business.model.formula.Formula;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PeriodBaseMemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;

/**
 * 内置用户函数 RPTINFO相关操作封装
 **/
public class RptInfoFormulaHelper {
	/**
	 * Field keys on the function's editing form, read and written through the base function and
	 * the view.
	 */
	public static final String KEY_PREFIX = "prefix";
	public static final String KEY_REPORTINFONEW = "reportinfonew";
	public static final String KEY_ATTRIBUTE = "attribute";
	public static final String KEY_DATEFORMAT = "dateformat";

	/**
	 * Data item values a formula can select; calculate matches these strings exactly, while
	 * changeControlStatus compares them ignoring case.
	 */
	public static final String ITEM_ENTITY = "fiscal.entity";
	public static final String ITEM_YEAR = "fiscal.year";
	public static final String ITEM_PERIOD = "fiscal.period";
	public static final String ITEM_CURRENCY = "fiscal.currency";
	public static final String ITEM_TEMPLATE_DATA = "template.data";
	public static final String ITEM_MODIFYTIME = "modifytime";

	/**
	 * ATT_MUSTINPUT is written into parameter maps; the CTX_ keys are properties read from and
	 * written to the calculation context.
	 */
	public static final String ATT_MUSTINPUT = "mustinput";
	public static final String CTX_TEMPLATE = "templateId";
	public static final String CTX_MAIN_DIM = "mainDimNum";
	public static final String CTX_YEAR_DIM = "yearDimNum";
	public static final String CTX_PERIOD_DIM = "periodDimNum";
	public static final String CTX_CURRENCY_DIM = "currencyDimNum";
	public static final String CTX_AMOUNT_UNIT = "AmountUnit";
	public static final String CTX_ENDMONTH = "endmonth";
	public static final String CTX_ENDDAY = "endday";

	/**
	 * Placeholder tokens that getModifyTime replaces inside the chosen date format.
	 */
	public static final String FORMAT_YYYY = "YYYY";
	public static final String FORMAT_MM = "MM";
	public static final String FORMAT_M = "M";
	public static final String FORMAT_EM = "EM";
	public static final String FORMAT_EFM = "EFM";
	public static final String FORMAT_DD = "DD";
    /**
     * Page cache key under which changeControlStatus stores the adjusted parameter list as
     * serialized bytes.
     */
    public static final String FORMULA_CACHE_PARAMS = "formula_cache_params";

	// 需要处理属性、日期粒度数据项
	public static final Set<String> visibleAttributeItems = Collections.unmodifiableSet(
			Sets.newHashSet(
					ITEM_ENTITY,
					ITEM_YEAR,
					ITEM_PERIOD,
					ITEM_CURRENCY));

	/**
	 * Reacts only to changes of the data item field, and passes flag true so the prefix is cleared
	 * as well.
	 */
	public static void propertyChanged(PropertyChangedArgs e, IFormView formView, Formula formula, EpbsBaseFunction baseFunction) {
		
		
		if(!KEY_REPORTINFONEW.equals(e.getProperty().getName()))
		{
			return;
		}
		changeControlStatus((String)formView.getFormShowParameter().getCustomParam("formula"),formView,true,formula,baseFunction);
	
	}

	/**
	 * 根据所选数据项显示或隐藏其他表单控件
	 *
	 * @param formulaStr
	 * @param view
	 * @param flag
	 * @param formula
	 * @param baseFunction
	 */
	public static void changeControlStatus(String formulaStr, IFormView view , boolean flag, Formula formula, EpbsBaseFunction baseFunction) {
		// Works on copies of the parameter maps, so setting mustinput below leaves the formula's
		// own parameter maps untouched.
		List<Map<String, Object>> params = new ArrayList<>(16);
		formula.getParam().forEach(m -> params.add(new HashMap<>(m)));

		// 数据项
		Object value = baseFunction.getValue(KEY_REPORTINFONEW);

		boolean hideAttribute = false,
				hideDateFormat = false;
		// With no data item chosen yet, the saved formula text is searched instead. template.data
		// is tested first, then modifytime, then the dimension items, so a formula containing
		// template.data hides both fields whatever else it contains.
		if(value == null) {
			// 数据项为空时，根据公式信息设置相应字段显隐
			if(formulaStr!=null)
			{
				// 选择模板，需要隐藏属性、日期粒度属性
				if(formulaStr.contains(ITEM_TEMPLATE_DATA)) {
					hideAttribute = true;
					hideDateFormat = true;
				}
				// 日期/时间 时间，隐藏属性
				else if(formulaStr.contains(ITEM_MODIFYTIME)) {
					hideAttribute = true;
				}
				// 维度，隐藏时间粒度
				else if(visibleAttributeItems.stream().anyMatch(e->formulaStr.contains(e))) {
					hideDateFormat = true;
				}
			}
		} else {
			// 选择模板，需要隐藏属性、日期粒度属性
			if(ITEM_TEMPLATE_DATA.equalsIgnoreCase(value.toString())) {
				hideAttribute = true;
				hideDateFormat = true;
			}
			// 日期/时间 时间，隐藏属性
			else if(ITEM_MODIFYTIME.equalsIgnoreCase(value.toString())) {
				hideAttribute = true;
			}
			// 维度，隐藏时间粒度
			else if(visibleAttributeItems.stream().anyMatch(e->e.equalsIgnoreCase(value.toString()))) {
				hideDateFormat = true;
			}
		}



		view.setVisible(!hideAttribute,KEY_ATTRIBUTE);
		view.setVisible(!hideDateFormat,KEY_DATEFORMAT);

		// Each parameter map is expected to carry a number entry; a map without one fails on
		// toString here.
		for(Map<String, Object> map : params) {
			// 日期粒度
			if(map.get("number").toString().equalsIgnoreCase(KEY_DATEFORMAT)) {
				map.put(ATT_MUSTINPUT, !hideDateFormat);
			}
			// 属性
			else if(map.get("number").toString().equalsIgnoreCase(KEY_ATTRIBUTE)) {
				map.put(ATT_MUSTINPUT, !hideAttribute);
			}
		}
		// 切换类型时，设置为空
		if(hideAttribute) {
			baseFunction.setValue(KEY_ATTRIBUTE, null);
		}
		if(hideDateFormat) {
			baseFunction.setValue(KEY_DATEFORMAT, null);
		}
		// 切换类型时，前缀设为空
		if(flag){
			baseFunction.setValue(KEY_PREFIX, null);
		}

		// 将公式参数缓存到页面缓存
        view.getPageCache().put(FORMULA_CACHE_PARAMS, ObjectSerialUtil.toByteSerialized(params));

	}

	/**
	 * 默认币不能作为区分维度-实体维度，在此校验
	 */
	public static boolean isAllowSetDefCurrency(Formula formula, List<String> valueList) {
		// Only a four-valued RPTINFO call is checked: when the third value is sys#defcurrency, the
		// second must be fiscal.entity. For example, values [x, fiscal.year, sys#defcurrency, y]
		// return false; every other case returns true.
		if (!"RPTINFO".equalsIgnoreCase(formula.getNumber())) {
			return true;
		}

		if (valueList.size() != 4) {
			return true;
		}

		if (StringUtils.isNotBlank(valueList.get(2)) && "sys#defcurrency".equals(valueList.get(2))) {
			return ITEM_ENTITY.equals(valueList.get(1));
		}

		return true;
	}

	/**
	 * An unrecognized data item leaves the result empty, so only the prefix is returned. Double
	 * quotes are stripped from the computed value but not from the prefix.
	 */
	public static String calculate(ICalContext ctx, RptInfoFormula formula) {
		String result = "";
		String prefix = formula.getPrefix();
		String reportInfo = formula.getReportInfo();
		switch (reportInfo) {
			case ITEM_ENTITY:
				result = getDimAttribute((String) ctx.getProperty(CTX_MAIN_DIM), false, ctx, formula.getAttribute());
				break;
			case ITEM_YEAR:
				result = getDimAttribute((String) ctx.getProperty(CTX_YEAR_DIM), false, ctx, formula.getAttribute());
				break;
			case ITEM_PERIOD:
				result = getDimAttribute((String) ctx.getProperty(CTX_PERIOD_DIM), false, ctx, formula.getAttribute());
				break;
			case ITEM_CURRENCY:
				result = getDimAttribute((String) ctx.getProperty(CTX_CURRENCY_DIM), true, ctx, formula.getAttribute());
				break;
			case ITEM_TEMPLATE_DATA:
				result = getAmountUnitName(ctx);
				break;
			case ITEM_MODIFYTIME:
				result = getModifyTime(ctx, formula.getDateFormat());
				break;
			default:
				break;
		}
		if (StringUtils.isNotEmpty(result)) {
			result = result.replace("\"", "");
		}
		return prefix + result;
	}

	/**
	 * Takes the first common dimension in the context whose number equals dim, then loads the full
	 * member by model, dimension and member id from the thread cache. Returns null when dim is
	 * null or no common dimension matches.
	 */
	public static MemberBean getMemberBeanByDim(String dim, ICalContext ctx) {
		MemberBean memberBean = null;
		if (dim != null) {
			Optional<CalCommonDim> optional = ctx.getCalCommonDims().stream().filter(e -> dim.equals(e.getDimNum())).findFirst();
			if(optional.isPresent()) {
				memberBean = EpbsThreadCache.findMemberBeanById(ctx.getModelId(), dim, optional.get().getMember().getId());
			}
		}
		return memberBean;
	}

	/**
	 * 获取维度成员的属性值
	 * @param dim
	 * @param isDefaultCur
	 * @param ctx
	 * @param attributeRule
	 * @return
	 */
	public static String getDimAttribute(String dim, boolean isDefaultCur, ICalContext ctx, String attributeRule) {
		// For the currency item, a missing member or one numbered DC falls back to the default
		// currency of the main-dimension member.
		MemberBean memberBean = getMemberBeanByDim(dim, ctx);
		if (isDefaultCur && (memberBean == null || "DC".equals(memberBean.getNumber()))) {
			memberBean = getMemberBeanByDim((String) ctx.getProperty(CTX_MAIN_DIM), ctx);
			if (memberBean != null) {
				memberBean = memberBean.getDefCurrencyBean();
			}
		}
		// A null or unrecognized attribute rule yields an empty string, as does DEFCURRENCY when
		// the member has no default currency.
		if (memberBean != null && attributeRule != null) {
			if (SysPropEnum.NAME.getValue().equals(attributeRule)) {
				return memberBean.getNameString();
			} else if (SysPropEnum.NUMBER.getValue().equals(attributeRule)) {
				return memberBean.getNumber();
			} else if (SysPropEnum.SHORTNAME.getValue().equals(attributeRule)) {
				return memberBean.getBaseMemberBean().getShortName();
			} else if (SysPropEnum.DEFCURRENCY.getValue().equals(attributeRule) && memberBean.getDefCurrencyBean() != null) {
				return memberBean.getDefCurrencyBean().getNameString();
			}
		}
		return "";
	}

	/**
	 * 获取报告单位名称
	 *
	 * @param ctx
	 * @return
	 */
	public static String getAmountUnitName(ICalContext ctx) {
		// Uses the same DC fallback as getDimAttribute, then lets the amount unit enum build the
		// text from the currency name. The result is empty if no currency can be resolved.
		AmountUnitEnum unitEnum = (AmountUnitEnum) ctx.getProperty(CTX_AMOUNT_UNIT);
		MemberBean currencyMemberBean = getMemberBeanByDim((String) ctx.getProperty(CTX_CURRENCY_DIM), ctx);
		if (currencyMemberBean == null || "DC".equals(currencyMemberBean.getNumber())) {
			MemberBean memberBean = getMemberBeanByDim((String) ctx.getProperty(CTX_MAIN_DIM), ctx);
			if (memberBean != null) {
				currencyMemberBean = memberBean.getDefCurrencyBean();
			}
		}
		String result = "";
		if (currencyMemberBean != null) {
			result = unitEnum.getReportData(currencyMemberBean.getNameString());
		}
		return result;
	}

	/**
	 * 获取修改时间
	 *
	 * @param ctx
	 * @param dateFormat
	 * @return
	 */
	public static String getModifyTime(ICalContext ctx, String dateFormat) {
		// Only a standard year member produces a date, and its number is parsed as the numeric
		// year.
		MemberBean memberBean = getMemberBeanByDim((String) ctx.getProperty(CTX_YEAR_DIM), ctx);
		if (!(memberBean instanceof YearMemberBean && ((YearMemberBean) memberBean).isStandardYear())) {
			return "";
		}
		YearMemberBean yearMemberBean = (YearMemberBean) memberBean;
		initPeriodEndDate(ctx);

		// Returns empty when the period supplies no end month or day, or when no date format was
		// chosen.
		if (ctx.getProperty(CTX_ENDMONTH) == null || ctx.getProperty(CTX_ENDDAY) == null || dateFormat == null) {
			return "";
		}

		int year = Integer.parseInt(yearMemberBean.getNumber());
		int month = Integer.parseInt((String) ctx.getProperty(CTX_ENDMONTH));
		int day = Integer.parseInt((String) ctx.getProperty(CTX_ENDDAY));
		// 2月最多取28日
		if (month == 2) {
			day = (day > 28 ? 28 : day);
		}
		// For month 3, M gives 3 and MM gives 03; the day is never zero-padded.
		String m = month + "";
		String mm = m;
		if (month < 10) {
			mm = "0" + month;
		}
		String yyyy = year + "";
		String dd = day + "";
		// YYYY and DD are replaced first, and then at most one month token.
		if (dateFormat.contains(FORMAT_YYYY)) {
			dateFormat = dateFormat.replace(FORMAT_YYYY, yyyy);
		}
		if (dateFormat.contains(FORMAT_DD)) {
			dateFormat = dateFormat.replace(FORMAT_DD, dd);
		}
		// The branch order matters because shorter tokens sit inside longer ones: MM is tried
		// before M, and EFM before EM. For month 3, EM gives Mar and EFM gives March.
		if (dateFormat.contains(FORMAT_MM)) {
			dateFormat = dateFormat.replace(FORMAT_MM, mm);
		} else if (dateFormat.contains(FORMAT_EFM)) {
			// EFM为完整英文月份名
			String displayName = Month.of(month).getDisplayName(TextStyle.FULL, Locale.ENGLISH);
			dateFormat = dateFormat.replace(FORMAT_EFM, displayName);
		} else if (dateFormat.contains(FORMAT_EM)) {
			// 月份首字母大写英文缩写,此处添加 EM为英文缩写
			String displayName = Month.of(month).getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
			dateFormat = dateFormat.replace(FORMAT_EM, displayName);
		} else if (dateFormat.contains(FORMAT_M)) {
			dateFormat = dateFormat.replace(FORMAT_M, m);
		}
		return dateFormat;
	}

	/**
	 * 设置期间的月末月、月末日
	 *
	 * @param ctx
	 */
	public static void initPeriodEndDate(ICalContext ctx) {
		// Returns early once both values are on the context, so the period lookup runs once per
		// context. If the period's base member is not a PeriodBaseMemberBean, nothing is stored
		// and getModifyTime returns empty.
		if (ctx.getProperty(CTX_ENDMONTH) != null && ctx.getProperty(CTX_ENDDAY) != null) {
			return;
		}

		MemberBean periodMemberBean = getMemberBeanByDim((String) ctx.getProperty(CTX_PERIOD_DIM), ctx);
		if (periodMemberBean != null && periodMemberBean.getBaseMemberBean() instanceof PeriodBaseMemberBean) {
			PeriodBaseMemberBean periodBaseMemberBean = (PeriodBaseMemberBean) periodMemberBean.getBaseMemberBean();
			ctx.setProperty(CTX_ENDMONTH, periodBaseMemberBean.getEndMonth());
			ctx.setProperty(CTX_ENDDAY, periodBaseMemberBean.getEndDay());
		}
	}
}
