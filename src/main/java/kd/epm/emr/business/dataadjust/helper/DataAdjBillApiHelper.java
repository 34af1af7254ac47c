/*
 * Creates an adjustment bill from an external parameter object. It first validates the input, then
 * writes the bill header, its ownership members, its data rows and a save record, and submits the
 * bill when asked to. The public entry runs checkParameter before saveBillData, and that order
 * matters: validation rewrites the caller's row maps in place, replacing scheme-configured fields
 * with the scheme's values, and the conversion step later reads those same maps. Each failed check
 * throws a KDBizException with a localized message, which the entry logs together with the
 * parameter serialized to JSON before rethrowing it.
 */
package kd.epm.emr.business.dataadjust.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.emr.common.dataadjust.enums.DataAdjustMarkEnum;
import kd.epm.emr.common.dataadjust.enums.DataAdjustVisibleControlEnum;
import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.emr.common.dataadjust.model.DataInputAdjustScheme;
import kd.epm.emr.common.dataadjust.model.DataSchemeDimFieldConfig;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.util.CodeRuleUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.sdk.epm.emr.model.EmrAdjBillParameter;

/**
 * 补录调整单业务助手类。根据传入的参数创建补录调整单数据， 并处理相关的校验、数据转换等操作。
 * */

public class DataAdjBillApiHelper {
	private static final Log log = LogFactory.getLog(DataAdjBillApiHelper.class);
	/**
	 * Upper bound on adjustment rows per call, enforced in validateAdjustmentData.
	 */
	private static final int MAX_DATA_SIZE = 2000;
	/**
	 * Limit applied to both the bill name and the description.
	 */
	private static final int MAX_DESCRIPTION_LENGTH = 255;
	//提交
    public static final String COMMIT_TYPE = "2";
    //保存
	public static final String SAVE_STATUS = "A";
	
	/**
	 * Returns the generated bill number. Any failure in validation, saving or submit is logged
	 * with the whole parameter as JSON and then rethrown unchanged, so callers see the original
	 * exception. The operation log entry is written only after the bill was created, and also
	 * submitted when that was requested.
	 */
	public static String createBillByApi(EmrAdjBillParameter parameter) {
		try {
			// Must run first: besides rejecting bad input, it writes scheme-configured values into
			// the row maps that convertData later reads.
			checkParameter(parameter);
			String billNo = saveBillData(parameter);
			//记录操作日志
			OperationLogUtil.writeLog("emr_datadbill", OperationTypeEnum.ADD,
					new MultiLangEnumBridge("调整单“%s”，新增成功。", "DataAdjBillApiHelper_8", "epm-emr-business", new Object[] {billNo}));
			return billNo;
		} catch (Throwable e) {
			log.error("创建补录调整单失败, parameter=" + JSONUtils.toString(parameter),e);
			throw e;
		}
	}
	
	/**
	 * Relies on checkParameter having passed, so the model, business model, scheme and member
	 * lookups here resolve without null checks. It builds the header on the model's head form and
	 * saves it with its owners, rows and op record inside one transactional block. It then runs
	 * the submit operation when operType equals COMMIT_TYPE.
	 */
	private static String saveBillData(EmrAdjBillParameter parameter) {
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(parameter.getModelNumber());
		BizModelBean bizModelCache = emrModelCache.getBizModelByNum(parameter.getBizModelNumber());
		// The header entity number is resolved from the model and business model ids, and the bill
		// object is created on that form.
		String headFormNum = DataAdjustCustomFormHelper.getHeadFormNum(emrModelCache.getModel().getId(),
				bizModelCache.getId());

		//单据编号
		String billNo = CodeRuleUtil.getCodeRuleNumber("emr_datadbill", "createtime");
		//单据归属
		Map<Long, Long> billOwnerMap = getBillOwnerMember(bizModelCache, parameter);
		//调整数据
		List<Pair<String, Map<String, Object>>> dataList = convertData(emrModelCache,
				bizModelCache, parameter.getAdjDataList());
		
		DynamicObject billDyn = BusinessDataServiceHelper.newDynamicObject(headFormNum);
		billDyn.set("billno", billNo);
		billDyn.set("name", parameter.getBillName());
		billDyn.set("model", emrModelCache.getModel().getId());
		billDyn.set("bizmodel", bizModelCache.getId());
		// Bills created here are always visible only to their creator and start in the saved
		// status; submitting, if requested, happens afterwards as a separate operation.
		billDyn.set("visiblecontrol", DataAdjustVisibleControlEnum.ONLY_SELF.getValue());
		billDyn.set("billstatus", 	SAVE_STATUS);
		// The scheme was already checked in checkParameter; this second call repeats those checks
		// and resolves its id for the header.
		Long schemeId = validateSchemeCode(emrModelCache.getModel().getId(),
				bizModelCache.getId(),parameter.getSchemeNumber());
		billDyn.set("scheme", schemeId);
		billDyn.set("description", parameter.getDescription());
		// The creator is the current request user, the same user whose model permissions
		// checkParameter verified.
		billDyn.set("creator", RequestContext.get().getCurrUserId());
		
		// The header is saved first because its generated id is what ties the ownership members,
		// the data rows and the op record to the bill.
		PlatUtil.executeWithTX(tx -> {
			SaveServiceHelper.save(new DynamicObject[] {billDyn});

			// Read after the save, once the header object carries its id.
			long billId = billDyn.getLong("id");
			DataAdjustBillHelper.saveBillOwnerMemberSelected(emrModelCache.getModel().getId(),
					bizModelCache.getId(), billId, billOwnerMap);
			
			// Row objects are built from the converted pairs and linked to billId before being
			// saved in one batch.
			List<DynamicObject> adjustDataObjects = DataAdjustBillHelper.getAdjustDataObjects(
					emrModelCache.getModel().getId(), bizModelCache.getId(), billId, dataList);
			SaveServiceHelper.save(adjustDataObjects.toArray(new DynamicObject[0]));

			// 添加保存记录,状态是保存
			DataAdjustBillOpRecordHelper.saveOpRecord(emrModelCache.getModel().getId(),
					bizModelCache.getId(), Lists.newArrayList(billId), "save");
		});
		
		// 处理提交操作
		if (COMMIT_TYPE.equals(parameter.getOperType())) {
			// Submit runs only after the transactional block has returned, as its own operation on
			// the stored bill id. The submit permission for COMMIT_TYPE was already checked in
			// checkParameter, and the option passes ishasright as true.
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			OperationResult operationResult = OperationServiceHelper.executeOperate(
					"submit", "emr_datadbill", new Object[] { billDyn.getLong("id") },
					option);
			// A failed submit is turned into an exception, which createBillByApi logs and
			// rethrows.
			if (!operationResult.isSuccess()) {
				OperationResultUtil.throwOperationResult(operationResult);
			}
		}
		return billNo;
	}
	
	/**
	 * Builds a map from dimension id to member id for each ownership entry. There are no null
	 * checks, because validateBillOwnership has already required each key to be a dimension field
	 * whose value is an existing member. If two keys resolve to the same dimension, the entry
	 * iterated later overwrites the earlier one.
	 */
	private static Map<Long, Long> getBillOwnerMember(BizModelBean bizModelCache, EmrAdjBillParameter parameter) {
		Map<Long, Long> result = new HashMap<>(parameter.getBillBelongs().size());
		for (Map.Entry<String, String> kv : parameter.getBillBelongs().entrySet()) {
			IBizModelDim dim = bizModelCache.getBizModelDim(kv.getKey());
			result.put(dim.getDimensionId(), dim.getMember(kv.getValue()).getId());
		}
		return result;
	}
	
	/**
	 * Turns each validated row into a pair of the ADJUST mark and a map keyed by lower-cased field
	 * number. Rows are keyed by field numbers as the caller wrote them, and a field the row lacks
	 * is passed to the converter as null.
	 */
	private static List<Pair<String, Map<String, Object>>> convertData(EmrModelCache emrModelCache,
			BizModelBean bizModelCache, List<Map<String, String>> adjDataList) {
		List<Pair<String, Map<String, Object>>> result = new ArrayList<>(adjDataList.size());
		
		List<FieldInfo> fields =
				DataAdjustHelper.getFields(emrModelCache.getModel().getId(),bizModelCache.getId());
		for (Map<String, String> data : adjDataList) {
			Map<String, Object> item = new HashMap<>(fields.size());
			for (FieldInfo field : fields) {
				// Route fields are never read from the row; they always get the route dimension's
				// none member, which is why validation skips them when looking for missing fields.
				if(field.getDimType() == DimTypeEnum.Route) {
					DimensionBean routeDim = (DimensionBean) emrModelCache.getDimensionById(field.getDimId());
					if(routeDim == null) {
						throw new KDBizException(ResManager.loadKDString(
								"找不到主体路径维度，字段编码：%1$s，字段维度ID：%2$s",
								"EmrDataAdjBillHelper_27", "epm-emr-business", new Object[] {field.getNumber(),field.getDimId()}));
					}
					item.put(field.getLowerCaseNumber(),routeDim.getNoneMemberNumber());
				}else if(field.getDimType() == DimTypeEnum.From) {
					// From fields take the value the row holds under the linked entity dimension's
					// number, not under the field's own number.
					IBizModelDim entityDim = bizModelCache.getEntityDimension(field.getDimId());
					if(entityDim == null) {
						throw new KDBizException(ResManager.loadKDString(
								"找不到来源主体对应的主体维度，字段编码：%1$s，字段维度ID：%2$s",
								"EmrDataAdjBillHelper_28", "epm-emr-business", new Object[] {field.getNumber(),field.getDimId()}));						
					}
					item.put(field.getLowerCaseNumber(),data.get(entityDim.getNumber()));
				}else {
					// Ordinary fields are converted from their string form to a value of the
					// field's type.
					item.put(field.getLowerCaseNumber(), TypeUtils
							.convert2OriginalValue(field.getType(), data.get(field.getNumber()), true));
				}
			}
			result.add(Pair.onePair(DataAdjustMarkEnum.ADJUST.getValue(), item));
		}
		return result;
	}
	
	/**
	 * 校验参数
	 * @param parameter 补录调整单参数
	 */
	private static void checkParameter(EmrAdjBillParameter parameter) {
		// Checks run in a fixed order: model existence and permissions, then business model state,
		// bill name, scheme, ownership, rows and description. The first failure ends the chain.
		if (parameter == null) {
			throw new KDBizException(ResManager.loadKDString("参数不能为空", "DataAdjBillApiHelper_1", "epm-emr-business", new Object[0]));
		}
		
		// 校验体系
		if (StringUtils.isBlank(parameter.getModelNumber())) {
			throw new KDBizException(ResManager.loadKDString("体系编码不能为空", "EmrDataAdjBillHelper_1", "epm-emr-business", new Object[0]));
		}

		//emr体系缓存
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(parameter.getModelNumber());
		if (emrModelCache == null) {
			throw new KDBizException(
					ResManager.loadKDString("体系编码不存在：%s", "EmrDataAdjBillHelper_2", "epm-emr-business", new Object[] {parameter.getModelNumber()}));
		}
		
		// 校验体系权限
		Long modelId = emrModelCache.getModel().getId();
		// Two permission layers: general use of the model, then edit rights on the data adjustment
		// list. Submit rights are required only when operType asks to commit.
		if (!ModelPermHelper.hasModelPerm(AppTypeEnum.EMR, modelId)) {
			throw new KDBizException(
					ResManager.loadKDString("当前用户没有体系“%s”的使用权限", "DataAdjBillApiHelper_5",
							"epm-emr-business", new Object[] {parameter.getModelNumber()}));
		}
		if (!ModelPermHelper.checkPermission(modelId, AppTypeEnum.EMR.getAppNum(), "emr_dataadjustlist",
				"0AQ3YJ2LET+U")) {
			throw new KDBizException(ResManager.loadKDString("当前用户没有体系“%s”数据调整功能的编辑权限",
					"DataAdjBillApiHelper_6", "epm-emr-business",
					new Object[] {parameter.getModelNumber()}));
		}
		if (COMMIT_TYPE.equals(parameter.getOperType())) {
			if (!ModelPermHelper.checkPermission(modelId, AppTypeEnum.EMR.getAppNum(), "emr_dataadjustlist",
					"4W/ANWYAG+UN")) {
				throw new KDBizException(ResManager.loadKDString("当前用户没有体系“%s”数据调整功能的单据提交权限",
						"DataAdjBillApiHelper_7", "epm-emr-business",
						new Object[] {parameter.getModelNumber()}));
			}
		}
		
		// 校验模型
		if (StringUtils.isBlank(parameter.getBizModelNumber())) {
			throw new KDBizException(ResManager.loadKDString("模型编码不能为空", "EmrDataAdjBillHelper_3", "epm-emr-business", new Object[0]));
		}
		BizModelBean bizModelCache = emrModelCache.getBizModelByNum(parameter.getBizModelNumber());
		if (bizModelCache == null) {
			throw new KDBizException(
					ResManager.loadKDString("模型编码不存在：%s", "EmrDataAdjBillHelper_4", "epm-emr-business", new Object[] {parameter.getBizModelNumber()}));
		}
		if (!bizModelCache.isEnable()) {
			throw new KDBizException(
					ResManager.loadKDString("模型编码未启用：%s", "EmrDataAdjBillHelper_5", "epm-emr-business", new Object[] {parameter.getBizModelNumber()}));
		}
		if(!bizModelCache.isMultiModel()){
			throw new KDBizException(
					ResManager.loadKDString("仅支持多维模型：%s", "EmrDataAdjBillHelper_20", "epm-emr-business", new Object[] {parameter.getBizModelNumber()}));
		}

		validateBillName(parameter.getBillName());
		// The scheme's field configuration and data range are loaded once here and reused for
		// every row check.
		Long schemeId = validateSchemeCode(modelId, bizModelCache.getId(), parameter.getSchemeNumber());
		DataInputAdjustScheme scheme = DataAdjustSchemeHelper.getScheme(modelId, bizModelCache.getId(), schemeId);
		Map<String, DataAdjRangeDetail> schemeDataRange = DataAdjustRangeHelper.getSchemeDataRange(modelId,
				bizModelCache.getId(), schemeId);
		
		// Field metadata keyed by field number in its original case; if two fields share a number,
		// the later one wins. Row and ownership keys must match these numbers exactly, while
		// scheme configuration lookups lower-case the key first.
		Map<String, FieldInfo> fieldInfoMap  = DataAdjustHelper.getFields(modelId, bizModelCache.getId()).stream().collect(Collectors.toMap(FieldInfo::getNumber, v -> v, (e1, e2) -> e2));
		validateBillOwnership(emrModelCache, bizModelCache, fieldInfoMap, parameter.getBillBelongs());
		
		validateAdjustmentData(emrModelCache, bizModelCache, fieldInfoMap, scheme,schemeDataRange, parameter.getAdjDataList());
		validateDescription(parameter.getDescription());
	}
	
	/**
	 * 验证方案编码是否有效，并获取其ID。
	 *
	 * @param modelId       模型ID
	 * @param bizModelId    业务模型ID
	 * @param schemeNumber  方案编码
	 * @return 方案ID
	 */
	private static Long validateSchemeCode(Long modelId, Long bizModelId, String schemeNumber) {
		// A scheme is accepted only if it exists, is enabled, and has both schememodel and adjtype
		// equal to "2". Each failure has its own message.
		if (StringUtils.isBlank(schemeNumber)) {
			throw new KDBizException(ResManager.loadKDString("方案编码不能为空", "EmrDataAdjBillHelper_7", "epm-emr-business", new Object[0]));
		}
		DynamicObject scheme = DataAdjustSchemeHelper.getScheme(modelId, bizModelId, schemeNumber);
		if (scheme == null) {
			throw new KDBizException(
					ResManager.loadKDString("方案编码不存在：%s", "EmrDataAdjBillHelper_8", "epm-emr-business", new Object[] {schemeNumber}));
		}
		// 检查方案是否启用
		if (!scheme.getBoolean("status")) {
			throw new KDBizException(
					ResManager.loadKDString("方案未启用：%s", "EmrDataAdjBillHelper_9", "epm-emr-business", new Object[] {schemeNumber})); 
		}
		// 检查方案是否为调整方案
		if (!"2".equals(scheme.getString("schememodel"))) {
			throw new KDBizException(
					ResManager.loadKDString("不是调整方案：%s", "EmrDataAdjBillHelper_10", "epm-emr-business", new Object[] {schemeNumber}));
		}
		// 检查方案的调整方式是否为新增方式
		if (!"2".equals(scheme.getString("adjtype"))) {
			throw new KDBizException(
					ResManager.loadKDString("仅支持新增调整方式的方案：%s", "DataAdjBillApiHelper_2", "epm-emr-business", new Object[] {schemeNumber}));
		}
		return scheme.getLong("id");
	}
	
	/**
	 * 验证单据名称有效性
	 * @param billName 单据名称
	 */
	private static void validateBillName(String billName) {
		if (StringUtils.isBlank(billName)) {
			throw new KDBizException(ResManager.loadKDString("单据名称不能为空", "EmrDataAdjBillHelper_6", "epm-emr-business", new Object[0]));
		}
		// The bill name shares the 255-character limit used for the description.
		if (billName.length() > MAX_DESCRIPTION_LENGTH) {
			throw new KDBizException(
					ResManager.loadKDString("单据名称长度不能超过255个字符",  "EmrDataAdjBillHelper_11", "epm-emr-business", new Object[0]));
		}
	}
	
	private static void validateBillOwnership(EmrModelCache emrModelCache, BizModelBean bizModelCache,
			Map<String, FieldInfo> fieldInfoMap,Map<String,String> billOwnership) {
		// Ownership must name at least one field; a null or empty map is rejected.
		if (MapUtils.isEmpty(billOwnership)) {
			throw new KDBizException(ResManager.loadKDString("单据归属不能为空", "EmrDataAdjBillHelper_12", "epm-emr-business", new Object[0]));
		}
		for (Map.Entry<String, String> kv : billOwnership.entrySet()) {
			// Each key must be a field number of the business model. Through checkDim with
			// isAllDim true, it must also be a dimension field whose value is an existing member.
			// Any checkDim failure is rewrapped with the ownership prefix and its original
			// message.
			FieldInfo field = fieldInfoMap.get(kv.getKey());
			if(field == null) {
				throw new KDBizException(
                        ResManager.loadKDString("单据归属在业务模型“%1$s”中找不到名为“%2$s”的字段", "EmrDataAdjBillHelper_29",
                        		"epm-emr-business", new Object[] { bizModelCache.getNumber() , kv.getKey() }));
			}
			
			try {
				checkDim(emrModelCache,bizModelCache,field,kv,true,false);
			}catch (Exception e) {
				throw new KDBizException(
						ResManager.loadKDString("单据归属校验不通过：%s", "DataAdjBillApiHelper_3", "epm-emr-business", new Object[] {e.getMessage()}));
			}
		}
	}
	
	/**
	 * Dimension check shared by ownership and row values. isAllDim turns a field without a
	 * dimension into an error, and isStorageMember requires the member's storage type to be
	 * STORED. For a field without a dimension and isAllDim false, a missing member is not an
	 * error, so plain value fields pass through.
	 */
	private static void checkDim(EmrModelCache emrModelCache,BizModelBean bizModelCache,FieldInfo field,Map.Entry<String, String> kv,
			boolean isAllDim,boolean isStorageMember) {

		if(field == null) {
			throw new KDBizException(
                    ResManager.loadKDString("业务模型“%1$s”找不到名为“%2$s”的字段", "EmrDataAdjBillHelper_13",
                    		"epm-emr-business", new Object[] { bizModelCache.getNumber(),kv.getKey() }));
		}
		
		Long dimensionId = field.getDimId();
		if(isAllDim && IDUtils.isNull(dimensionId)) {
			throw new KDBizException(ResManager.loadKDString("字段名为“%s”的维度不存在", "EmrDataAdjBillHelper_14", "epm-emr-business", new Object[] {kv.getKey()}));
		}
		
		// The member is looked up by field number and the given value, so the value must be a
		// member number.
		MemberBean memberBean = DataAdjustHelper.getMemberBean(emrModelCache,bizModelCache.getId(),kv.getKey(),kv.getValue());
		
		if (IDUtils.isNotNull(dimensionId) && memberBean == null) {
			throw new KDBizException(
					ResManager.loadKDString("字段名为“%1$s”的维度不存在成员“%2$s”", "EmrDataAdjBillHelper_15", "epm-emr-business", new Object[] {kv.getKey(),kv.getValue()}));
		}
		
		if (isStorageMember && memberBean != null && !MemberStorageTypeEnum.STORED.getValue().equals(memberBean.getStorageType())) {
			throw new KDBizException(
					ResManager.loadKDString("字段名为“%1$s”的维度成员“%2$s”不是存储成员", "EmrDataAdjBillHelper_23", "epm-emr-business", new Object[] {kv.getKey(),kv.getValue()}));
		}		
	}

	/**
	 * Validates rows in order, with a 1-based counter used in messages. It mutates each row map:
	 * missing scheme-configured fields are added, and scheme values replace whatever the caller
	 * sent. Example: a scheme value of 12.500 for amount and a row sending amount 99 leave the row
	 * with amount "12.5", and that value is what is checked and later saved.
	 */
	private static void validateAdjustmentData(EmrModelCache emrModelCache,BizModelBean bizModelCache,Map<String, FieldInfo> fieldInfoMap,
			DataInputAdjustScheme scheme, Map<String, DataAdjRangeDetail> schemeDataRange, List<Map<String, String>> adjustDataList) {
		if (CollectionUtils.isEmpty(adjustDataList)) {
			throw new KDBizException(ResManager.loadKDString("调整数据不能为空", "EmrDataAdjBillHelper_17", "epm-emr-business", new Object[0]));
		}
		// With the limit of 2000, a list of 2001 rows is rejected and 2000 rows are accepted.
		if (adjustDataList.size() > MAX_DATA_SIZE) {
			throw new KDBizException(
					ResManager.loadKDString("调整数据数量超出上限，最多允许%s条数据", "EmrDataAdjBillHelper_18", "epm-emr-business",
							new Object[] {MAX_DATA_SIZE}));
		}
		
		int i = 1;
		for (Map<String, String> data : adjustDataList) {
			// Fields the row leaves out: a scheme-configured one gets a placeholder that the loop
			// below fills with the scheme value, and a required one is rejected.
			for (FieldInfo field : fieldInfoMap.values()) {
				// Route and From fields are skipped because convertData fills them without reading
				// the field's own key from the row.
				if (data.containsKey(field.getNumber()) || field.getDimType() == DimTypeEnum.Route
						|| field.getDimType() == DimTypeEnum.From) {
					continue;
				}
				if (scheme.getSchemeConfig().containsKey(field.getNumber().toLowerCase(Locale.ENGLISH))) {
					data.put(field.getNumber(), null);
				} else if (field.isRequest()) {
					throw new KDBizException(
							ResManager.loadKDString("调整数据第%1$s行的数据校验不通过：%2$s", "EmrDataAdjBillHelper_22", "epm-emr-business", new Object[] {i,
									ResManager.loadKDString("字段名为“%1$s”的值不能为空", "EmrDataAdjBillHelper_24", "epm-emr-business", new Object[] {field.getNumber()})}));
				}
			}
			// Every key in the row is checked, so a key that is not a field number fails in
			// checkDim with a field-not-found message.
			for(Map.Entry<String, String> kv : data.entrySet()) {
				DataSchemeDimFieldConfig fieldConfig = scheme.getSchemeConfig().get(kv.getKey().toLowerCase(Locale.ENGLISH));
				if(fieldConfig != null) {
					// Scheme values are turned into strings in the form the later checks expect:
					// dates through DateTimeUtils.format so they parse again, and decimals without
					// trailing zeros or an exponent, e.g. 100.00 becomes "100".
					String defaultValue = fieldConfig.getDimFieldValue().toString();
				    if (fieldConfig.getDimFieldValue() instanceof Date) {
				        defaultValue = DateTimeUtils.format((Date) fieldConfig.getDimFieldValue());
				    }
				    if (fieldConfig.getDimFieldValue() instanceof BigDecimal) {
				        defaultValue = ((BigDecimal) fieldConfig.getDimFieldValue()).stripTrailingZeros().toPlainString();
				    }
				    data.put(kv.getKey(),defaultValue);
				}
				
				// Any exception from the field check is reported with the row number prefix and
				// its original message.
				try {
					checkFieldAndValue(emrModelCache,bizModelCache,fieldInfoMap,schemeDataRange,kv);
				}catch (Exception e) {
					throw new KDBizException(
							ResManager.loadKDString("调整数据第%1$s行的数据校验不通过：%2$s", "EmrDataAdjBillHelper_22", "epm-emr-business", new Object[] {i,e.getMessage()}));
				}

			}
			i++;
		}
	}

	/**
	 * Checks one row entry in this order: membership against stored members, presence of a
	 * required value, a type-specific format check, then the scheme's data range. For an unknown
	 * key the field is null, and checkDim throws before field is dereferenced.
	 */
	private static void checkFieldAndValue(EmrModelCache emrModelCache, BizModelBean bizModelCache,
			Map<String, FieldInfo> fieldInfoMap, Map<String, DataAdjRangeDetail> schemeDataRange,
			Map.Entry<String, String> kv) {
		FieldInfo field = fieldInfoMap.get(kv.getKey());		
		checkDim(emrModelCache,bizModelCache,field,kv,false,true);
		if (field.isRequest() && kv.getValue() == null) {
			throw new KDBizException(
					ResManager.loadKDString("字段名为“%1$s”的值不能为空", "EmrDataAdjBillHelper_24", "epm-emr-business", new Object[] {kv.getKey()}));
		}
		
		// Value format by field type: enum values must be in the field's enum set, and strings
		// must fit fieldLength when it is positive. For example, a length of 10 rejects an
		// 11-character value, and 0 means no limit. Dates must parse with
		// DateTimeUtils.parseStrDate2, and every other type must be numeric.
		switch (field.getType()) {
		case ENUMTP:
			if (!field.getEunmSets().contains(kv.getValue())) {
				throw new KDBizException(
						ResManager.loadKDString("字段名为“%1$s”的枚举类型不存在成员“%2$s”", "EmrDataAdjBillHelper_19", "epm-emr-business", new Object[] {kv.getKey(),kv.getValue()}));
			}
			break;
		case STRING:
			if ((kv.getValue() != null) && field.getFieldLength() > 0
					&& kv.getValue().length() > field.getFieldLength()) {
				throw new KDBizException(ResManager.loadKDString("字段名为“%1$s”的值“%2$s”字符串长度不能超过%3$s个字符",
						"EmrDataAdjBillHelper_25", "epm-emr-business", new Object[] { kv.getKey(), kv.getValue(), field.getFieldLength() }));
			}
			break;
		case DATETIME:
			try {
				DateTimeUtils.parseStrDate2(kv.getValue());
			}catch (Exception e) {
				throw new KDBizException(
						ResManager.loadKDString("字段名为“%1$s”的值“%2$s”不是有效的日期格式", "EmrDataAdjBillHelper_26", "epm-emr-business", new Object[] {kv.getKey(), kv.getValue()}));
			}
			break;
		default:
			if (!NumberUtil.isBigDecimal(kv.getValue())) {
				throw new KDBizException(ResManager.loadKDString("字段名为“%1$s”的值“%2$s”不是有效的数字格式", "DataAdjBillApiHelper_4", "epm-emr-business",
						new Object[] { kv.getKey(), kv.getValue() }));
			}
			break;
		}
		
		//校验调整数据是否在调整范围
		Object dataValue = kv.getValue();
		// The range check runs last, on the string value, after the format checks have passed.
		if(!DataAdjustRangeHelper.checkDataRange(schemeDataRange, field, dataValue)){
			throw new KDBizException(ResManager.loadKDString(
					"“%1$s”的“%2$s”超出了数据范围，请检查数据。", "EmrDataAdjBillHelper_21",
					"epm-emr-business", new Object[] { kv.getKey(), dataValue }));
		}
		
	}
	
	/**
	 * A null description is allowed; only a length over 255 is rejected.
	 */
	private static void validateDescription(String description) {
		if (description != null && description.length() > MAX_DESCRIPTION_LENGTH) {
			throw new KDBizException(
					ResManager.loadKDString("说明长度不能超过%s个字符",
							"EmrDataAdjBillHelper_16", "epm-emr-business", new Object[] {MAX_DESCRIPTION_LENGTH}));
		}
	}

}
