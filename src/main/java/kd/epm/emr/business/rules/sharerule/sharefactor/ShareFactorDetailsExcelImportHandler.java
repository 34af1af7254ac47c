/*
 * Turns the rows of an imported share-factor detail sheet into ShareFactorStaticEntryDataVO
 * objects and appends them to the list held by the import context. transDataList walks the rows
 * and calls toData for each non-empty one. toData validates every configured field and the value
 * column, converting text through convertValue. A row that fails records its message in the
 * validation result under its file row number, and later rows are still processed. transDataList
 * returns an empty list and save does nothing, so the context list is the only output.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareFactorValueTypeEnum;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.BizRequire;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class ShareFactorDetailsExcelImportHandler extends ExcelImportHandler<ShareFactorDetailsImportContext, Map<String, Object>> {
	
	/**
	 * Field number of the factor value column. The export helper uses the same key to append and
	 * fill that column, so import and export must agree on it.
	 */
	public static final String NUMBERVALUE = "xhgbsharefactor_val";

	public static final Log log = LogFactory.getLog(ShareFactorDetailsExcelImportHandler.class);

	public ShareFactorDetailsExcelImportHandler(ShareFactorDetailsImportContext context) {
		super(context);
	}

	@Override
	protected List<Map<String, Object>> transDataList(WorkBookData workBookData, ValidResult<String> workValid) {
		List<Map<Integer, String>> rows = workBookData.getRows();
		Map<String, Integer> headIndexMap = workBookData.getHeadIndexMap();
		List<ShareFactorStaticEntryDataVO> factorEntryDataVOList = getContext().getFactorEntryDataVOList();
		// 当前业务模型id
		Long bizModelId = getContext().getBizModelId();
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(getContext().getModelId());
		BizModelBean bizModel = emrModelCache.getBizModelMap().get(bizModelId);
		String type = getContext().getType();
		for (int i = 0; i < rows.size(); i++) {
			Map<Integer, String> row = rows.get(i);
			// 校验 不能大于末行。先防护着点
			if(i > getContext().getLimit()){
				break;
			}
			if (row.isEmpty()) {
				continue;
			}
			//文件中的第几行
			int rowIndex = i + getContext().getHeaderRowIndex() + 2;
			try {
				ShareFactorStaticEntryDataVO shareFactorStaticEntryDataVO = toData(emrModelCache, bizModel, row, headIndexMap, type);
				factorEntryDataVOList.add(shareFactorStaticEntryDataVO);
			} catch (Exception e) {
				// A failing row marks the whole workbook invalid, but the loop continues so every
				// bad row gets its own message.
				workValid.setOk(false);
				workValid.getValidResultMap().put(String.valueOf(rowIndex), e.getMessage());
			}
		}
		return Collections.emptyList();
	}

	/**
	 * 将Excel当前行的数据转化成分摊因子明细数据
	 *
	 * @param rowData     当前行的数据
	 * @param headMap     当前excel导入的字段头
	 * @return 将对应的value 的代码和显示值都拿了出来
	 */
	public ShareFactorStaticEntryDataVO toData(EmrModelCache emrModelCache, BizModelBean bizModel, Map<Integer, String> rowData, Map<String, Integer> headMap, String type) {
		List<FieldInfo> fieldInfoList = getContext().getFieldInfoList();
		ShareFactorStaticEntryDataVO shareFactorStaticEntryDataVO = new ShareFactorStaticEntryDataVO();
		List<ShareFactorStaticEntryDataVO.ColData> colDataList = new ArrayList<>(fieldInfoList.size());

		for (FieldInfo fieldInfo : fieldInfoList) {
			Long dimId = fieldInfo.getDimId();
			ShareFactorStaticEntryDataVO.ColData colData = new ShareFactorStaticEntryDataVO.ColData();
			String fieldVal = rowData.get(headMap.get(fieldInfo.getNumber()));
			BizRequire.isFalse(StringUtils.isEmpty(fieldVal),
					() -> String.format(ResManager.loadKDString("“%s”为空，或不是文本内容。", "ShareFactorDetailsExcelImportHandler_0", "epm-emr-business"), fieldInfo.getName()));
			if (IDUtils.isNotNull(dimId)) {
				//维度型
				MemberBean memberBean = DataAdjustHelper.getMemberBean(bizModel, fieldInfo.getId(), dimId, fieldVal);
				BizRequire.isFalse(memberBean == null, () -> String.format(ResManager.loadKDString("%s不存在。", "ShareFactorDetailsExcelImportHandler_1", "epm-emr-business"), fieldInfo.getName()));
				colData.setMemberId(memberBean.getId());
				// A dimension value is stored as the cell text, a bar, then the member name, for
				// example "A01|Name". The member id and number are kept separately.
				colData.setVal(fieldVal + "|" + memberBean.getNameString());
				colData.setMemberNum(memberBean.getNumber());
			} else {
				// 元素类型是文本则要校验输入的值的长度是不是超过设定的长度
				if (BizModelErDataTypeEnum.STRING == fieldInfo.getType() && fieldVal.length() > fieldInfo.getFieldLength()) {
					throw new KDBizException(ResManager.loadKDString("“%1$s”值的长度超过了模型字段设置的最大长度“%2$s”，请检查数据。", "ShareFactorDetailsExcelImportHandler_8", "epm-emr-business", fieldInfo.getName(), fieldInfo.getFieldLength()));
				}
				if (fieldInfo.getType() == BizModelErDataTypeEnum.DATETIME) {
					Object date = convertValue(fieldInfo.getNumber(), fieldInfo.getName(), fieldInfo.getType(), fieldVal);
					// Dates are parsed and then formatted back to text, so only a parsed Date
					// result is stored.
					if (date instanceof Date) {
						colData.setVal(DateTimeUtils.format((Date) date));
					}
				} else {
					colData.setVal(convertValue(fieldInfo.getNumber(), fieldInfo.getName(), fieldInfo.getType(), fieldVal));
				}
			}
			colData.setBeanId(fieldInfo.getId());
			colData.setNumber(fieldInfo.getNumber());
			colDataList.add(colData);
		}
		String fieldVal = rowData.get(headMap.get(NUMBERVALUE));
		boolean isPrecent = ShareFactorValueTypeEnum.PERCENT.getCode().equals(getContext().getValueType());
		String valName = isPrecent ? ResManager.loadKDString("数值%", "ShareFactorDetailsExcelImportHandler_7", "epm-emr-business") : ResManager.loadKDString("数值", "ShareFactorDetailsExcelImportHandler_2", "epm-emr-business");
		// The value is converted before the empty check, so malformed text is reported as a type
		// error first. Blank text converts to zero and is then rejected by the empty check.
		BigDecimal resultVal = (BigDecimal)convertValue(NUMBERVALUE, valName, BizModelErDataTypeEnum.NUMBER, fieldVal);
		BizRequire.isFalse(StringUtils.isEmpty(fieldVal), () -> String.format(ResManager.loadKDString("%s为空", "ShareFactorDetailsExcelImportHandler_4", "epm-emr-business"), valName));
		if (Objects.nonNull(resultVal)){
			if (isPrecent) {
				// Percent values must lie in the range above 0 up to 100: 0 and 100.5 fail, 100
				// passes.
				BizRequire.isTrue(resultVal.compareTo(BigDecimal.ZERO) > 0 && resultVal.compareTo(new BigDecimal(100)) <= 0, () -> String.format(ResManager.loadKDString("“%1$s”应大于0且小于或等于100。","ShareFactorDetailsExcelImportHandler_6", "epm-emr-business"), valName));
			}
			// The stored text keeps the converted scale, so a percent input of 12.34565 is stored
			// as "12.3456".
			shareFactorStaticEntryDataVO.setValue(resultVal.toString());
		}
		shareFactorStaticEntryDataVO.setColDataList(colDataList);
		return shareFactorStaticEntryDataVO;
	}

	@Override
	protected EpbsModelCache getModelCache() {
		return getContext().getModelCache();
	}

	@Override
	protected Long getModelId() {
		return getModelCache().getModel().getId();
	}

	@Override
	public void save(List<Map<String, Object>> mapData) {
	}

	/**
	 * 将excel导入的字符串值转化成模型字段实际类型的值
	 *
	 * @param type     字段数据类型
	 * @param value    值
	 * @return 转换后的值
	 */
	private Object convertValue(String number, String name, BizModelErDataTypeEnum type, String value) {
		// Blank input becomes a default: 0 for INTEGER, 0L for LONG, zero for the decimal types
		// and null for DATETIME. Any parse failure is rethrown as a KDBizException naming the
		// field and its type description.
		try {
			Object originValue;
			switch (type) {
				case INTEGER:
					originValue = StringUtils.isBlank(value) ? 0 : Integer.parseInt(value);
					break;
				case LONG:
					originValue = StringUtils.isBlank(value) ? 0L : Long.parseLong(value);
					break;
				case NUMBER:
				case CURRENCY:
				case RATIO:
					BigDecimal valueDecimal = StringUtils.isBlank(value) ? BigDecimal.ZERO : new BigDecimal(value);
					if (ShareFactorValueTypeEnum.PERCENT.getCode().equals(getContext().getValueType()) && NUMBERVALUE.equals(number)) {
						// Only the percent value column is rounded to four decimals with
						// HALF_DOWN, so an exact half rounds down: 12.34565 becomes 12.3456.
						valueDecimal = valueDecimal.setScale(4, RoundingMode.HALF_DOWN);
					}
					originValue = valueDecimal;
					break;
				case DATETIME:
					originValue = StringUtils.isBlank(value) ? null : DateTimeUtils.parseDate(value);
					break;
				case STRING:
				default:
					originValue = value;
			}
			return originValue;
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("“%1$s”的类型是“%2$s”，请检查数据的正确性。", "ShareFactorDetailsExcelImportHandler_5", "epm-emr-business", name, type.getDesc().loadKDString()));
		}
	}

	private List<FieldInfo> getFieldInfos() {
		return getContext().getFieldInfoList();
	}

}
