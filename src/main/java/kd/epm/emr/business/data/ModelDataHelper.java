/*
 * Builds list columns for a business model's dimensions, runs paged or top-N queries on that
 * model's data, and turns result rows into display values. Column keys are "ctrl_key_" plus the
 * lowercased field number, and the result field "id" maps to the hidden "pkid" column.
 * queryModelDataForPlugin strips that prefix from list filters and turns numeric filter values
 * into BigDecimal before calling queryModelData. queryModelData, queryModelDataForApi and
 * queryModelDataForChatBi each send an EmrModelRequest through EmrModelQueryServiceHelper and
 * convert every cell with getValueName. All of them read dimension metadata from the model cache
 * entry for modelId, so the model must already be cached.
 */
package kd.epm.emr.business.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.sdk.epm.service.EpmData;
import kd.sdk.epm.service.PageResult;

public class ModelDataHelper {

	// modelBean的id字段
	public static final String ID = "id";
	// 界面主键列pkid
	public static final String DB_PKID = "pkid";

	/**
	 * Prefix shared by getModelColums and queryModelData for column keys; getNumberFromCrtlKey
	 * removes it so list filters can be matched back to field numbers.
	 */
	public static final String CTRL_FIELD_PERFIX = "ctrl_key_";

	// 根据模型 || 数据集
	public static List<IListColumn> getModelColums(Long modelId, Long bizModelId) {
		List<IListColumn> result = new ArrayList<>(16);
		// 列表控件的field 必须 全为小写
		EmrModelCache modelCache = EmrModelCacheHelper.get(modelId);
		// The cache entry or the business model may be absent; then no dimension columns are added
		// and only the hidden pkid column is returned.
		Optional<BizModelBean> bizModelBean = Optional.ofNullable(modelCache).map(e -> e.getBizModelById(bizModelId));

		bizModelBean.map(BizModelBean::getBizModelDimCollection).ifPresent(fieldList -> {
			for (IBizModelDim field : fieldList) {
				final String perfixFieldKey = CTRL_FIELD_PERFIX + field.getNumber().toLowerCase(Locale.ENGLISH);
				DynamicTextListColumn column;
				// STRING and ENUMTP dimensions get text columns and DATETIME gets a date column;
				// every other data type falls through to a BigDecimal column.
				switch (field.getDataType()) {
					case STRING:
					case ENUMTP:
						column = BillListUtil.createDynamicTextListColumnByFilter(perfixFieldKey, field.getNameString(), DataType.StringType);
						break;
					case DATETIME:

						column = BillListUtil.createDynamicTextListColumnByFilter(perfixFieldKey, field.getNameString(), DataType.DateType);
						break;
					default:
						column = BillListUtil.createDynamicTextListColumnByFilter(perfixFieldKey, field.getNameString(), DataType.BigDecimalType);
				}
				// A mutable holder is needed because the lambda below cannot reassign a local; 63
				// is the visibility used for shown columns, and the From/Route check resets it to
				// 0 to hide the column.
				AtomicInteger integer = new AtomicInteger(63);
				// From 和 Route 类型的维度不展示
				Optional.ofNullable(field.getDimensionBean()).map(DimensionBean::getDimType)
					.map(DimTypeBean::getDimTypeEnum).filter(e -> e == DimTypeEnum.From || e == DimTypeEnum.Route)
					.ifPresent(e -> integer.set(0));

				// Columns are filterable, so filters come back keyed by the prefixed name, which
				// queryModelDataForPlugin then strips.
				column.setColumnFilter(true);
				column.setVisible(integer.get());
				result.add(column);

			}
		});
		// 多模型 && 并且不是扩展模型 展示默认字段
		if (bizModelBean.map(AbstractBizModelBean::isMultiAndNotExtModel).orElseGet(() -> false)) {
			final DynamicTextListColumn column = BillListUtil.createDynamicTextListColumnByFilter(
				CTRL_FIELD_PERFIX + FacTabFieldDefEnum.FIELD_MONEY.getField().toLowerCase(Locale.ENGLISH),
				FacTabFieldDefEnum.FIELD_MONEY.getName(), DataType.BigDecimalType);
			column.setColumnFilter(true);
			column.setVisible(63);
			result.add(column);
		}

		// Hidden key column that receives the "id" field renamed in queryModelData.
		DynamicTextListColumn pkId = BillListUtil.createDynamicTextListColumn(DB_PKID, DB_PKID);
		pkId.setVisible(0);
		result.add(pkId);
		return result;
	}

	// 从窗口 获取数据
	public static Pair<List<Map<String, Object>>, Integer> queryModelDataForPlugin(Long modelId, Long bizModelId, List<QFilter> filters, int page, int pageSize) {
		// 对filters 进行 处理
		List<QFilter> queryFilters = new ArrayList<>(16);
		// The cache entry and business model are dereferenced directly here, so both must exist
		// for modelId and bizModelId.
		Map<String, IBizModelDim> bizModelDimMap = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId).getBizModelDimMap();
		for (QFilter filter : filters) {
			// Each condition visited by QFBuilder.iterator is rebuilt with its property stripped
			// of the prefix and its value passed through dealFilterValue, then added to the flat
			// filter list.
			QFBuilder.iterator(filter,
				e -> queryFilters.add(new QFilter(getNumberFromCrtlKey(e.getProperty()), e.getCP(),
					dealFilterValue(bizModelDimMap, e))));
		}
		return queryModelData(modelId, bizModelId, queryFilters, page, pageSize);
	}

	/**
	 * For a dimension whose type is digital, the value is parsed from its string form, e.g. "12.5"
	 * becomes BigDecimal 12.5, while "abc" raises a KDBizException naming the dimension; unknown
	 * or non-numeric properties keep their value unchanged.
	 */
	private static Object dealFilterValue(Map<String, IBizModelDim> bizModelDimMap, QFilter filter) {

		// 如果是数值类型 没有那么多like 保证数值类型不要前端模糊查询处理
		Object value = filter.getValue();
		if (Optional.ofNullable(bizModelDimMap.get(getNumberFromCrtlKey(filter.getProperty())))
			.filter(e -> e.getDataType().isDigital()).isPresent()) {
			try {
				value = new BigDecimal(String.valueOf(filter.getValue()));
			} catch (Exception e) {
				throw new KDBizException(
					ResManager.loadKDString("“%s”是数值类型，请输入数值类型的过滤条件。", "ModelDataHelper_1", "epm-emr-business",
						bizModelDimMap.get(getNumberFromCrtlKey(filter.getProperty())).getNameString()));
			}

		}
		return value;
	}

	public static Pair<List<Map<String, Object>>, Integer> queryModelData(Long modelId, Long bizModelId, List<QFilter> filters, int page, int pageSize) {
		// The plugin path checks permissions and asks the query to clear its cache when the first
		// page is loaded.
		EmrModelRequest request = createBizDataModelRequest(filters, modelId, bizModelId, true, true);
		request.setPager(new BizDataModelRequest.Pager(pageSize, page));
		List<Map<String, Object>> result = new ArrayList<>(16);

		BizDataModelResponse response = EmrModelQueryServiceHelper.query(request);

		if (!response.isSuccess()) {
			throw new KDBizException(response.getMessage());
		}
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
		Map<String, IBizModelDim> bizModelDimMap = emrModelCache.getBizModelById(bizModelId).getBizModelDimMap();

		if (response.getData() != null) {
			// The field order from the row metadata drives both the keys and the values of each
			// row map.
			String[] fieldNames = response.getData().getRowMeta().getFieldNames();
			response.getData().forEach(row -> {
				Map<String, Object> item = new HashMap<>();
				Arrays.stream(fieldNames).forEach(e -> {
					// id 字段映射为界面的 pkid 列
					String fieldKey = ID.equals(e) ? DB_PKID : CTRL_FIELD_PERFIX + e.toLowerCase(Locale.ENGLISH);
					item.put(fieldKey, getValueName(modelId, bizModelDimMap.get(e), row.get(e)));
				});
				result.add(item);
			});
		}
		// The total comes from the response pager even when no data set is returned, in which case
		// the row list stays empty.
		return Pair.onePair(result, response.getPager().getTotal());
	}

	public static PageResult queryModelDataForApi(Long modelId, Long bizModelId, List<QFilter> filters, int page, int pageSize) {
		// 接口调用不校验权限，不使用弱缓存
		EmrModelRequest request = createBizDataModelRequest(filters, modelId, bizModelId, false, true);
		// Weak cache is switched off on top of the request built without a permission check.
		request.setWeakCache(false);
		request.setPager(new BizDataModelRequest.Pager(pageSize, page));
		List<Object[]> data = new ArrayList<>(16);

		BizDataModelResponse response = EmrModelQueryServiceHelper.query(request);

		if (!response.isSuccess()) {
			throw new KDBizException(response.getMessage());
		}
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
		Map<String, IBizModelDim> bizModelDimMap = emrModelCache.getBizModelById(bizModelId).getBizModelDimMap();
		EpmData epmData = new EpmData();

		if (response.getData() != null) {
			String[] fieldNames = response.getData().getRowMeta().getFieldNames();
			// Columns keep the raw field names, unlike the prefixed keys of queryModelData, and
			// each row array follows the same index order.
			epmData.setColumns(Arrays.stream(fieldNames).collect(Collectors.toList()));
			response.getData().forEach(row -> {
				Object[] item = new Object[fieldNames.length];

				for (int i = 0; i < fieldNames.length; i++) {
					String fieldName = fieldNames[i];
					item[i] = getValueName(modelId, bizModelDimMap.get(fieldName), row.get(fieldName));
				}
				data.add(item);
			});
		}
		epmData.setData(data);

		return new PageResult(page, pageSize, response.getPager().getTotal(), epmData);
	}

	/**
	 * Selects only dimensions named in selectFields; each unselected non-metric dimension goes to
	 * defaultAllFilters, and unselected metrics are left out entirely. For dimensions A, B and
	 * metric M with selectFields [A], the request selects A, defaults B to all members and omits
	 * M.
	 */
	public static EpmData queryModelDataForChatBi(Long modelId, Long bizModelId, List<String> selectFields, List<QFilter> filters, int top) {
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
		BizModelBean bizModel = emrModelCache.getBizModelById(LongUtil.toLong(bizModelId));
		EmrModelRequest request = new EmrModelRequest(modelId, bizModelId);
		// 不校验权限
		request.setNeedPermissionFilter(false);
		// 直接使用维度number作为查询字段
		List<BizDataModelRequest.SelectField> selectFieldList = new ArrayList<>();
		// 没有选择的维度，默认取全部
		Set<String> defaultAllFilters = new HashSet<>();
		for (IBizModelDim bizModelDim : bizModel.getBizModelDimCollection()) {
			if (selectFields.contains(bizModelDim.getNumber())) {
				selectFieldList.add(new BizDataModelRequest.SelectField(bizModelDim.getNumber(), bizModelDim.getNumber()));
			} else {
				// 指标不受影响
				if (!bizModelDim.isMetric()) {
					defaultAllFilters.add(bizModelDim.getNumber());
				}
			}

		}
		request.setSelects(selectFieldList);
		request.setDefaultAllFilters(defaultAllFilters);
		// 删除所有临时度量
		request.setCutMetic(true);

		request.setFilters(filters);
		request.setCleanCacheForFirstPage(true);
		request.setWeakCache(false);
		// Rows are capped by top rather than paged, so no pager is set and the result carries no
		// total.
		request.setTop(top);
		List<Object[]> data = new ArrayList<>(16);

		BizDataModelResponse response = EmrModelQueryServiceHelper.query(request);

		if (!response.isSuccess()) {
			throw new KDBizException(response.getMessage());
		}
		Map<String, IBizModelDim> bizModelDimMap = emrModelCache.getBizModelById(bizModelId).getBizModelDimMap();
		EpmData epmData = new EpmData();

		if (response.getData() != null) {
			String[] fieldNames = response.getData().getRowMeta().getFieldNames();
			epmData.setColumns(Arrays.stream(fieldNames).collect(Collectors.toList()));
			response.getData().forEach(row -> {
				Object[] item = new Object[fieldNames.length];

				for (int i = 0; i < fieldNames.length; i++) {
					String fieldName = fieldNames[i];
					item[i] = getValueName(modelId, bizModelDimMap.get(fieldName), row.get(fieldName));
				}
				data.add(item);
			});
		}
		epmData.setData(data);

		return epmData;
	}


	/**
	 * 模型和数据集创建request
	 *
	 * @param filters
	 * @param modelId
	 * @param bizModelId
	 * @return
	 */
	public static EmrModelRequest createBizDataModelRequest(List<QFilter> filters, Long modelId, Long bizModelId, boolean isValidPerm, boolean cleanCacheForFirstPage) {
		// Unlike queryModelDataForChatBi, this builder selects every field of the business model.
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
		BizModelBean bizModel = emrModelCache.getBizModelById(LongUtil.toLong(bizModelId));
		// 是否校验权限由调用方决定
		EmrModelRequest request = new EmrModelRequest(modelId, bizModelId);
		request.setNeedPermissionFilter(isValidPerm);

		 Collection<BizModelFieldBean> fields = bizModel.getBizModelFieldMap().values();
		 // Collecting into a set drops duplicate numbers before the select list is built.
		 Set<String> selectFields = fields.stream().map(BaseBean::getNumber).collect(Collectors.toSet());

		 request.buildSelectField(selectFields, true);
		request.setFilters(filters);
		request.setCleanCacheForFirstPage(cleanCacheForFirstPage);
		return request;
	}

	/**
	 * Returns the raw value when the field has no metadata. A dimension-backed value becomes
	 * "number|name" of its member, or its plain string when no member matches. An enum-typed value
	 * becomes "value|enumName" when the enum map has that key. The enum step looks up whatever the
	 * dimension step produced.
	 */
	public static Object getValueName(Long modelId, IBizModelDim fieldBean, Object value) {
		if (fieldBean == null) {
			return value;
		}
		if (IDUtils.isNotNull(fieldBean.getDimensionId()) && value != null) {
			Object finalValue = value;
			value = Optional.ofNullable(fieldBean).map(e -> e.getMember(finalValue.toString()))
				.map(e -> getDisplayNameStr(e.getNumber(), e.getNameString())).orElseGet(value::toString);
		}

		if (BizModelErDataTypeEnum.ENUMTP == fieldBean.getDataType() && value != null) {
			EnumValueBean enumValueBean = EpbsEnumCacheHelper.get(modelId, fieldBean.getEnumId()).getEnum().getEnumValueBeanMap().
				get(value.toString());
			if (enumValueBean != null) {
				value = getDisplayNameStr(value.toString(), enumValueBean.getNameString());
			}
		}

		return value;
	}

	public static String getDisplayNameStr(Object number, String name) {
		// For example ("CN", "China") gives "CN|China"; string concatenation turns a null number
		// or name into "null".
		return number + "|" + name;
	}

	/**
	 * 处理低代码查询列表，当数据为空的时候 返回一个填空数据
	 *
	 * @param start    分页起始值
	 * @param dataSize 一般传pagesize
	 * @return
	 */
	public static DynamicObjectCollection getNullResultView(int start, int dataSize) {
		// Creates dataSize placeholder objects with ids start to start+dataSize-1, e.g. start 20
		// and size 3 give ids 20, 21 and 22.
		List<DynamicObject> objects = new ArrayList<>(dataSize);
		for (int i = 0; i < dataSize; i++) {
			// 注意此id可能重复 此id只针对界面
			DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("emr_emptybasedata");
			dy.set("id", start + i);
			objects.add(dy);
		}
		DynamicObjectCollection result;
		// With a dataSize of zero, one throwaway object is created only to supply the type and the
		// template for an empty collection.
		if (objects.isEmpty()) {
			DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("emr_emptybasedata");
			result = new DynamicObjectCollection(dy.getDynamicObjectType(), dy, objects);
		} else {
			result = new DynamicObjectCollection(objects.get(0).getDynamicObjectType(), objects.get(0), objects);
		}
		return result;
	}

	/**
	 * Takes the text after the last prefix occurrence, so "ctrl_key_entity" gives "entity"; keys
	 * without the prefix are returned as they are.
	 */
	public static String getNumberFromCrtlKey(String ctrlKey) {
		if (ctrlKey.startsWith(CTRL_FIELD_PERFIX)) {
			return StringUtils.substringAfterLast(ctrlKey, CTRL_FIELD_PERFIX);
		}
		return ctrlKey;
	}

}
