/*
 * Turns the rows of an uploaded adjustment-data workbook into maps keyed by lower-case field
 * number, checking every cell on the way. transDataList walks the rows and calls toData for each
 * non-empty one. Any exception is recorded as a message under that row's sheet number, and a
 * single failure makes the whole result empty. toData runs each configured field through, in turn,
 * a dimension member lookup with storage-type and write-permission checks, a text length check, an
 * enum membership check and the scheme's data range check. It then stores the value as
 * convertValue types it.
 */
package kd.epm.emr.business.dataadjust;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.dataadjust.helper.DataAdjustRangeHelper;
import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @Description 数据调整数据导入 导入器
 */
public class AdjImportHandler extends ExcelImportHandler<AdjImportContext, Map<String, Object>> {

	/**
	 * Regex for a literal pipe. Cells may hold "code|name", and only the part before the first
	 * pipe is used as the code.
	 */
	public static final String SPLIT_SYMBOL = "\\|";

	public AdjImportHandler(AdjImportContext context) {
		super(context);
	}

	@Override
	protected List<Map<String, Object>> transDataList(
			WorkBookData workBookData,
			ValidResult<String> workValid) {
		// Parsed rows are appended to the list owned by the context, so the context holds them
		// too.
		List<Map<String, Object>> excelDataList = ((AdjImportContext) getContext()).getExcelDataList();
		List<Map<Integer, String>> rows = workBookData.getRows();
		Map<String, Integer> headIndexMap = workBookData.getHeadIndexMap();
		for (int i = 0; i < rows.size(); i++) {
			Map<Integer, String> row = rows.get(i);
			// Empty rows are skipped without a message and do not count as errors.
			if (row.isEmpty()) {
				continue;
			}
			// Converts the list position into the sheet's row number. For example, a header row
			// index of 0 and i = 0 give row 2.
			int rowIndex = i + ((AdjImportContext) getContext()).getHeaderRowIndex() + 2; // 从下标0开始，并且忽略编码行
			try {
				Map<String, Object> data = toData(row, headIndexMap);
				if (data != null) {
					excelDataList.add(data);
				}
			} catch (Exception e) {
				workValid.setOk(false);
				workValid.getValidResultMap().put(String.valueOf(rowIndex), e.getMessage());
			}
		}
		// Rows that passed are already in excelDataList, but they are dropped here if any row
		// failed.
		return workValid.isOk() ? excelDataList : Collections.emptyList();
	}

	private Map<String, Object> toData(Map<Integer, String> rowData, Map<String, Integer> headMap) {
		if (rowData == null) {
			return null;
		}
		Map<String, Object> data = new HashMap<>(16);
		//初始化导入上下文
		boolean isMultiModel = ((AdjImportContext) getContext()).getBizModel().isMultiModel();
		Long modelId = ((ModelBean) ((AdjImportContext) getContext()).getEmrModelCache().getModel()).getId();
		// Member permissions are checked for write access in this model.
		PermContext ctx = new EpbsPermContext(modelId, DataPermTypeEnum.WRITE);
		// The scheme's range config is reloaded from DataAdjustRangeHelper for every row, not
		// taken from the context.
		Map<String, DataAdjRangeDetail> schemeDataRangeConfig = DataAdjustRangeHelper
				.getSchemeDataRange(modelId, ((AdjImportContext) getContext()).getBizModel().getId(),
						((AdjImportContext) getContext()).getSchemeId());

		for (FieldInfo field : ((AdjImportContext) getContext()).getFields()) {

			String value = rowData.get(headMap.get(field.getNumber()));
			// splitValue keeps the bare code for the range check, while value may later become the
			// "code|name" display form.
			String splitValue = value;

			// 1. 维度成员封装校验
			if (IDUtils.isNotNull(field.getDimId()) && StringUtils.isNotBlank(value)) {

				// For example, "1001|Cash" is reduced to "1001" before the member lookup.
				value = value.split(SPLIT_SYMBOL)[0];
				splitValue = value;

				MemberBean memberBean = DataAdjustHelper
						.getMemberBean(((AdjImportContext) getContext()).getEmrModelCache(),
								((AdjImportContext) getContext()).getBizModel().getId(), field.getNumber(),
								value);
				if (memberBean == null) {
					throw new KDBizException(ResManager.loadKDString("系统中找不到编码为“%1$s”的“%2$s”（区分大小写），请检查数据。",
							"AdjustDataImportHandler_3", "epm-emr-business", value, field.getName())
					);
				}

				// Only stored members are accepted. A member of any other storage type fails the
				// row.
				if (!MemberStorageTypeEnum.STORED.getValue().equals(memberBean.getStorageType())) {
					throw new KDBizException(ResManager.loadKDString("%1$s：“%2$s”不是存储成员，请检查数据。",
							"AdjustDataImportHandler_4", "epm-emr-business", field.getName(), value)
					);
				}

				if (!DimPermFactory.getInstance().check(ctx, field.getNumber(), memberBean.getId())) {
					throw new KDBizException(
							ResManager.loadKDString("没有编码为“%1$s”的“%2$s”成员权限，请检查数据。",
									"AdjImportHandler_1", "epm-emr-business", value,
									field.getName())

					);
				}

				// 维度类型转化编码|名称
				if (isConvertToNumberAndName()) {
					// From here on, value is the combined code and name, so the text length check
					// below measures that combined string.
					value = DataAdjustHelper.getDisplayNameStr(memberBean.getNumber(),
							memberBean.getNameString());
				}

			}

			// 2. 文本长度校验
			if (BizModelErDataTypeEnum.STRING == field.getType() && value != null
					&& value.length() > field.getFieldLength()) {
				throw new KDBizException(ResManager.loadKDString(
						"“%1$s”值的长度超过了模型字段设置的最大长度“%2$s”，请检查数据。",
						"AdjustDataImportHandler_10", "epm-emr-business",
						field.getName(),
						field.getFieldLength()));
			}

			// 3. 枚举值校验
			if (BizModelErDataTypeEnum.ENUMTP == field.getType() && value != null) {
				// Enum cells are also cut at the first pipe, so either a bare code or "code|name"
				// matches the enum set.
				value = value.split(SPLIT_SYMBOL)[0];
				splitValue = value;
				if (!field.getEunmSets().contains(value)) {
					throw new KDBizException(
							ResManager.loadKDString(
									"系统中找不到编码为“%1$s”的“%2$s”枚举（区分大小写），请检查数据。",
									"AdjustDataImportHandler_5", "epm-emr-business",
									value, field.getName()
							)
					);
				}
				// 枚举类型转化编码|名称
				if (isConvertToNumberAndName()) {
					// A copy is needed because the lambda needs a variable that is effectively
					// final, and value is reassigned.
					String finalValue = value;
					Optional<Pair<String, Object>> eunmItem = field.getEunmItems().stream()
							.filter(e -> e.p1.equals(finalValue)).findFirst();
					// If no item has this code, value stays as the bare code.
					if (eunmItem.isPresent()) {
						value = DataAdjustHelper.getDisplayNameStr(eunmItem.get().p1,
								eunmItem.get().p2.toString());
					}

				}
			}

			//4. 业务数据配置范围校验
			if (!DataAdjustRangeHelper
					.checkDataRange(schemeDataRangeConfig, field,
							convertValue(isMultiModel, field, splitValue))) {
				// The range check is done on the typed bare code (splitValue), not on the display
				// string that is stored.
				throw new KDBizException(
						ResManager.loadKDString("“%1$s”的“%2$s”不在方案规定的数据范围内，请检查数据。",
								"AdjImportHandler_2", "epm-emr-business",
								field.getName(), value)

				);
			}

			// 5.数据格式校验和加载
			data.put(field.getLowerCaseNumber(), convertValue(isMultiModel, field, value));
		}
		return data;
	}

	/**
	 * Parses a cell into the field's Java type. In a multi-model, blank or null values pass
	 * through unchanged. Otherwise blanks get type defaults: 0L for LONG and a single space for
	 * text-like types. Any parse failure, such as "12.5" for an INTEGER field, is rethrown as a
	 * message naming the field and its type.
	 */
	private Object convertValue(boolean isMultiModel, FieldInfo field, String value) {
		if (isMultiModel && StringUtils.isBlank(value)) {
			return value;
		}

		try {
			switch (field.getType()) {
				case INTEGER:
					return StringUtils.isBlank(value) ? BizModelErDataTypeEnum.INTEGER.getDefValue()
							: Integer.parseInt(value);
				case NUMBER:
				case CURRENCY:
				case RATIO:
					return StringUtils.isBlank(value) ? BizModelErDataTypeEnum.NUMBER.getDefValue()
							: new BigDecimal(value);
				case LONG:
					return StringUtils.isBlank(value) ? 0L : Long.parseLong(value);
				case DATETIME:
					return StringUtils.isBlank(value) ? BizModelErDataTypeEnum.DATETIME.getDefValue()
							: DateTimeUtils.parseStrDate2(value);
				default:
					return StringUtils.isBlank(value) ? " " : value;
			}
		} catch (Exception e) {
			throw new KDBizException(
					ResManager.loadKDString("“%1$s”的类型是“%2$s”，请检查数据的正确性。",
							"AdjustDataImportHandler_6", "epm-emr-business",
							field.getName(),
							field.getType().getDesc().loadKDString())
			);
		}
	}

	/**
	 * Returning true makes dimension and enum values be stored in their "code|name" display form.
	 */
	public boolean isConvertToNumberAndName() {
		return true;
	}

	@Override
	public void save(List<Map<String, Object>> maps) {
	}


}
