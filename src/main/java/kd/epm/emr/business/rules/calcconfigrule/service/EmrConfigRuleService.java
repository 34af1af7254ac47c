/*
 * Runs a configured calculation rule: JSON flow content is parsed into UiData, its filter
 * variables are checked for values, and one of three query paths runs: a single entity-model
 * table, a single data table, or a multi-node union flow. The BizResultDataSet that comes back is
 * turned into named columns and JSON rows. execute chains returnVariables,
 * getVariableNumberValueMap and the content-based query in SAVE mode. modelId and domainId are
 * shared instance state; the cross-period resolver reads them from the caches, while ruleId,
 * content and args are set only by the five-argument factory.
 */
package kd.epm.emr.business.rules.calcconfigrule.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.integratedmode.FilterConverterService;
import kd.epm.epbs.business.integratedmode.IntegratedModeConverter;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.BizUnionJsonRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.support.EmrConfigRuleFilterService;
import kd.epm.epbs.business.rules.support.vo.VirtualInterPeriod;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.bean.epdm.IMVariableConfig;
import kd.epm.epbs.common.bean.epdm.IMVariableConfigValue;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.IMVariableConfigTypeEnum;
import kd.epm.epbs.common.enums.epdm.IMVariableTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.rules.CrossPeriodTypeEnum;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epbs.common.integratedmode.IMColumn;
import kd.epm.epbs.common.integratedmode.SolutionFilterProps;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.integratedmode.UiDataModeEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 计算配置规则：作为能力供其他服务调用
 */
public class EmrConfigRuleService {
	/**
	 * Stamped as the app of every UiData that the content-based query parses.
	 */
	public static final String RULE_APP = "rule";
	private static final Log LOG =LogFactory.getLog(EmrConfigRuleService.class);
	/**
	 * ruleId, content and args are assigned only by the five-argument constructor, and execute
	 * reads all three.
	 */
	private long ruleId;
	private String content;
	private Map<String,Object> args;

	/**
	 * Used by execute to build the variable catalogue and by the cross-period resolver to load the
	 * model and domain caches.
	 */
	private long modelId;

	private long domainId;


	private EmrConfigRuleService(long modelId, long domainId, long ruleId, String content, Map<String,Object> args){
		this.modelId = modelId;
		this.domainId = domainId;
		this.ruleId = ruleId;
		this.content = content;
		this.args = args;
	}

	private EmrConfigRuleService(){}

	/**
	 * With this constructor content stays null, so only the query overloads that take ruleId and
	 * content as arguments are meant to be used.
	 */
	public EmrConfigRuleService(long modelId,long domainId){
		this.modelId = modelId;
		this.domainId = domainId;
	}

	public static EmrConfigRuleService of(long modelId, long domainId,long ruleId, String content,Map<String,Object> args){
		return new EmrConfigRuleService(modelId, domainId, ruleId, content, args);
	}

	public static EmrConfigRuleService of(long modelId, long domainId){
		return new EmrConfigRuleService(modelId, domainId);
	}

	/**
	 * Returns the dimension variables of the domain under the key "default", plus one list of
	 * ProgramCompute variables, one per CrossPeriodTypeEnum value, under each inter-period number.
	 */
	public static Map<String,List<IMVariableConfig>> returnVariables(long modelId, long domainId) {
		// The capacity is only a sizing hint, because one key is added for every inter-period
		// number.
		Map<String ,List<IMVariableConfig>> result = new HashMap<>(2);
		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		BizModelDomainBean bizModelDomainBean = epbsModelCache.getBizModelDomainById(domainId);
		Set<Long> dimensions = bizModelDomainBean.getDimensions(true);
		List<IMVariableConfig> variables = new ArrayList<>(dimensions.size());
		for (Long dimensionId : dimensions) {
			DimensionBean dimensionById = epbsModelCache.getDimensionById(dimensionId);
			IMVariableConfigValue configValue = new IMVariableConfigValue();
			configValue.setModelId(modelId);
			configValue.setDomainId(domainId);
			configValue.setDimensionId(dimensionId);
			// The variable number is the dimension number, so getVariableNumberValueMap can find
			// the chosen member in the execution params by that number.
			variables.add(new IMVariableConfig(dimensionById.getNumber(), dimensionById.getNameString(), IMVariableTypeEnum.Custom, true, IMVariableConfigTypeEnum.DimensionMember, configValue,""));
		}
		result.put("default",variables);

		// This list is built once and the same instance is stored under every inter-period key.
		// After flattening in execute its entries therefore repeat once per key, which only
		// rewrites the same map keys.
		List<IMVariableConfig> periodTypeVariables = Arrays.stream(CrossPeriodTypeEnum.values()).map(e -> {
			IMVariableConfig config = new IMVariableConfig(e.getValue(), e.getName(), IMVariableTypeEnum.Custom, true, IMVariableConfigTypeEnum.ProgramCompute, null, "");
			return config;
		}).collect(Collectors.toList());
		VirtualInterPeriod.INTER_PERIOD_NUMBERS.forEach(e -> {
			result.put(e, periodTypeVariables);

		});

		return result;
	}

	/**
	 * 执行程序
	 * @return
	 */
	public Map<Long,List<String>> execute() {
		// This per-rule map is what execute returns, and this rule gets an entry only after a
		// successful query.
		Map<Long, List<String>> ruleSegment = TraceLogCache.get(ruleId, LinkedHashMap::new);

		// args must hold a BizRuleExecCommonParam under this key, because both the variable
		// mapping and the query params come from it.
		BizRuleExecParam.BizRuleExecCommonParam commonParam = (BizRuleExecParam.BizRuleExecCommonParam) args.get("bizRuleExecCommonParam");
		// Flattens the dimension and cross-period variable lists into a single list before they
		// are matched to the chosen parameters.
		List<IMVariableConfig> variables = returnVariables(modelId, domainId).values()
				.stream()
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
		Map<String, Object> variableNumberValueMap = getVariableNumberValueMap(variables, commonParam);

		// SAVE mode sends a multi-node flow to submitJob instead of a preview query, with a page
		// size of Integer.MAX_VALUE.
		EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> response = query(ruleId, content, UiDataModeEnum.SAVE, commonParam.getParams(), variableNumberValueMap);

		// A non-200 response, including one that query built from a caught KDBizException, is
		// rethrown here with the response message.
		if (!response.isSuccess()) {
			LOG.error("执行计算配置规则异常", response);
			throw new KDBizException(response.getMessage());
		}
		// 记录规则的日志
		ruleSegment.put(ruleId, new ArrayList<>());
		return ruleSegment;
	}


	/**获取前端过滤条件变量映射
	 * @param variables 当前业务模型域变量
	 * @param commonParam 已选的执行参数值
	 * @return
	 */
	public Map<String,Object> getVariableNumberValueMap(List<IMVariableConfig> variables, BizRuleExecParam.BizRuleExecCommonParam commonParam) {
		// Variables that have no chosen member are left out, and checkFilters later reports them
		// as missing. For a variable "Entity" chosen as (101, "E01"), the value ["E01"] is stored
		// under both "Entity" and the converted field name, so filters that use either form find
		// it.
		Map<String, Object> map = new HashMap<>(variables.size());

		for(IMVariableConfig config : variables){
			Pair<Long, String> dimMemberPair = commonParam.getDimMemberPair(config.getNumber());
			if(Objects.nonNull(dimMemberPair)){
				map.put(config.getNumber(), Collections.singletonList(dimMemberPair.p2));
				map.put(BizModelErInitHelper.convertFieldName(config.getNumber()), Collections.singletonList(dimMemberPair.p2));
			}
		}
		return map;
	}


	/**
	 * 实际查询方法，根据UiData 获取数据结果。
	 *
	 * @param data
	 * @param commonParam
	 * @return
	 */
	public EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query(
			@Nullable UiData data,
			@Nullable Map<String, Pair<Long, String>> commonParam,
			@Nullable Integer pageSize,
			@Nullable Integer totalPage,
			Map<String,Object> variableNumberValueMap) {
		// The message uses the content field, not the content argument of any caller.
		if (data == null) {
			return new EPDMDataResponse<>(500,
					ResManager.loadKDString("内容[%s]解析异常", "EmrConfigRuleService_7", "epm-emr-business", content));
		}

		// These checks throw NullPointerException, which the catch below does not handle.
		Objects.requireNonNull(data.getRuleId(), ResManager.loadKDString("UiData中的ruleId参数值缺失", "EmrConfigRuleService_1", "epm-emr-business"));
		Objects.requireNonNull(data.getMode(), ResManager.loadKDString("UiData中的mode参数值缺失", "EmrConfigRuleService_2", "epm-emr-business"));


		// This 500 placeholder lets the finally block check for a session on every exit. It also
		// stays as the result when no branch assigns a response.
		BizDataModelResponse response = new BizDataModelResponse(500, "");
		try {
			// 判断是实体模型还是临时表
			List<FlowNodeSerialize> tables = data.getFlowNodes().stream()
					.filter(x -> x.getType() == FlowNodeTypeEnum.Table)
					.collect(Collectors.toList());

			// Returning here still runs the finally block, but only against the placeholder.
			if(CollectionUtils.isEmpty(tables)){
				return new EPDMDataResponse<>(500, ResManager.loadKDString("流程节点中缺少数据表节点", "EmrConfigRuleService_9", "epm-emr-business"));
			}
			FlowNodeSerialize first = tables.get(0);
			Map<String, String> numberName;
			// The path is chosen by shape. It is an entity model when every node is a table and
			// the first one's model type is DataStruct, and a data table for DataTable. Anything
			// else is a union flow, for example two Table nodes plus one other node, where the
			// counts 2 and 3 differ.
			if (tables.size() == data.getFlowNodes().size() && Objects.equals(first.getModelType(), ResourceTypeEnum.DataStruct.getNumber())) {
				// 实体模型
				if (first.getMemo() == null) {
					return new EPDMDataResponse<>(500, ResManager.loadKDString("数据格式不正确，请删除节点后重新配置。", "EmrConfigRuleService_3", "epm-emr-business"));
				}

				// numberName maps field numbers to display names. A result column whose alias is
				// missing from it gets an empty name and is dropped from the columns.
				numberName = IntegratedModeUtils.getFields(data, false);
				// 加度量字段，这里是写死的
				numberName.put("FMONEY", ResManager.loadKDString("度量", "EmrConfigRuleService_4", "epm-emr-business"));


				// Missing memo keys default to "0", so an absent modelId is rejected just below.
				Long modelId = IDUtils.toLong(first.getMemo().getOrDefault("modelId", "0").toString());
				Long bizModelId = IDUtils.toLong(first.getMemo().getOrDefault("bizModelId", "0").toString());

				if (modelId == 0) {
					return new EPDMDataResponse<>(500, ResManager.loadKDString("节点维度体系不正确，请删除后重新配置。", "EmrConfigRuleService_5", "epm-emr-business"));
				}
				ModelCache modelCache = ModelCacheHelper.get(modelId);
				AppTypeEnum appType = modelCache.getModel().getAppTypeEnum();
				// EMR models also need a bizModelId. Other application types are rejected by the
				// next check anyway.
				if (appType == AppTypeEnum.EMR && bizModelId == 0) {
					return new EPDMDataResponse<>(500, ResManager.loadKDString("节点维度体系不正确，请删除后重新配置。", "EmrConfigRuleService_5", "epm-emr-business"));
				}

				// 调用服务，应该传递模型，业务模型，筛选条件，计算条件等内容。
				if (appType != AppTypeEnum.EMR) {
					LOG.error("不支持当前应用：" + appType);
					return new EPDMDataResponse<>(500, ResManager.loadKDString("当前只支持管报应用", "EmrConfigRuleService_6", "epm-emr-business"));
				}
				BizDataModelRequest request = new BizDataModelRequest(modelId, bizModelId);
				request.setIgnoreId(true);
				if (pageSize != null) {
					request.getPager().setPageSize(pageSize);
				}
				if (CollectionUtils.isNotEmpty(first.getTable().getFilters())) {
					// Cross-period values must be merged before the filters are converted, because
					// the converter resolves variables from this map.
					variableNumberValueMap = initVirtualVariableNumberValueMap(commonParam, first, variableNumberValueMap);
					QFilter f = EmrConfigRuleFilterService.convertToQFilter(first.getTable().getFilters(), variableNumberValueMap, bizModelId);
					if (f != null) {
						request.setFilters(Collections.singletonList(f));
					}
				}
				List<TableField> fields = IntegratedModeUtils.getFields(first, data.getFlowNodes(), data.getFlowEdges());
				List<BizDataModelRequest.SelectField> selectFields = fields.stream()
						.map(x -> new BizDataModelRequest.SelectField(x.getNumber(), x.getNumber()))
						.collect(Collectors.toList());
				request.setSelects(selectFields);
				// Top is set only when totalPage is given. Preview passes (1000, 1), so at most
				// 1000 rows come back, while SAVE passes a null totalPage.
				if (pageSize != null && totalPage != null) {
					request.setTop(pageSize);
				}
				response = BizModelQueryServiceHelper.query(request);
			} else if (tables.size() == data.getFlowNodes().size() && Objects.equals(first.getModelType(), ResourceTypeEnum.DataTable.getNumber())) {
				// 数据表
				numberName = IntegratedModeUtils.getFields(data, false);
				// Keeps the text before the first '@' of the node number, for example "t_sales@x"
				// gives "t_sales". An empty number gives "".
				String tableName = StringUtils.isNotEmpty(first.getNumber()) ? first.getNumber().split("@", 2)[0] : "";
				BizTableRequest request = new BizTableRequest(tableName);
				request.setIgnoreId(true);
				request.setModelId(IDUtils.toLong(first.getFromModelId()));
				if (pageSize != null) {
					request.getPager().setPageSize(pageSize);
				}
				if (totalPage != null) {
					// On this path totalPage is used as the current page number, and preview
					// passes 1.
					request.getPager().setCurrPage(totalPage);
				}
				if (CollectionUtils.isNotEmpty(first.getTable().getFilters())) {
					variableNumberValueMap = initVirtualVariableNumberValueMap(commonParam, first, variableNumberValueMap);
					QFilter f = FilterConverterService.convertToQFilter(first.getTable().getFilters(), variableNumberValueMap);
					if (f != null) {
						request.setFilters(Collections.singletonList(f));
					}
				}
				List<TableField> fields = IntegratedModeUtils.getFields(first, data.getFlowNodes(), data.getFlowEdges());
				List<BizDataModelRequest.SelectField> selectFields = fields.stream()
						.map(x -> new BizDataModelRequest.SelectField(x.getNumber(), x.getNumber()))
						.collect(Collectors.toList());
				request.setSelects(selectFields);
				response = BizModelQueryServiceHelper.query(request);
			} else {
				FlowNodeSerialize lastNode = IntegratedModeConverter.getLastNode(data);
				if (lastNode.getType() == FlowNodeTypeEnum.WriteTarget) {
					numberName = IntegratedModeUtils.getFields(data, false);
					// A WriteTarget last node receives the raw execution params.
					lastNode.getWriteTarget().setExecuteParam(commonParam);
				}else {
					numberName = IntegratedModeUtils.getFields(data, true);
				}

				// Each node may add cross-period entries, and they all accumulate in the same map
				// that the converter and the FuncEnvs then use.
				for(FlowNodeSerialize node : data.getFlowNodes()){
					variableNumberValueMap = initVirtualVariableNumberValueMap(commonParam, node, variableNumberValueMap);
				}

				JSONObject jsonObjects = IntegratedModeConverter.convert(data,variableNumberValueMap,totalPage);

				BizUnionJsonRequest request = new BizUnionJsonRequest(JSONUtils.toString(jsonObjects));
				if (pageSize != null) {
					request.getPager().setPageSize(pageSize);
				}
				request.setIgnoreId(true);
				// Every variable entry becomes a string-typed FuncEnv. Its value may be a
				// singleton list or a VirtualInterPeriod.
				if (null == request.getEnvs()) {
					request.setEnvs(new ArrayList<>(0));
				}
				for (Map.Entry<String, Object> entry : variableNumberValueMap.entrySet()) {
					request.getEnvs().add(new FuncEnv(entry.getKey(), entry.getValue(), DataType.StringType));
				}
				// PREVIEW runs the union query at once and SAVE submits a job. Any other mode
				// leaves the placeholder 500 response in place.
				if (data.getMode() == UiDataModeEnum.PREVIEW) {
					response = BizModelQueryServiceHelper.queryUnion(request);
				}
				if (data.getMode() == UiDataModeEnum.SAVE) {
					response = BizModelQueryServiceHelper.submitJob(request);
				}
			}

			// The service code and message are passed through, and rows are read only when the
			// code is 200.
			EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> result = new EPDMDataResponse<>(response.getCode(), response.getMessage());
			List<JSONObject> datas = new ArrayList<>(0);
			List<IMColumn> columns = new ArrayList<>(0);
			if (result.getCode() == 200) {
				if (response.getData() != null) {
					Collection<Object[]> rows = ((BizResultDataSet) response.getData()).getRows();
					// If there is no row metadata there are no fields, so the columns are empty
					// and every row becomes an empty JSON object.
					Field[] fields = (Objects.isNull(((BizResultDataSet) response.getData()).getRowMeta()) ? new Field[0] : ((BizResultDataSet) response.getData()).getRowMeta().getFields());
					columns = Arrays.stream(fields).map(x -> {
						IMColumn column = new IMColumn();
						column.setCode(x.getAlias());
						column.setName(numberName.getOrDefault(x.getAlias(), ""));
						column.setWidth(100);
						return column;
					}).filter(x -> StringUtils.isNotEmpty(x.getName())).collect(Collectors.toList());
					// Cells are matched to fields by position and keyed by alias, including fields
					// whose column was dropped for lacking a name.
					for (Object[] row : rows) {
						JSONObject rowJson = new JSONObject();
						for (int i = 0; i < fields.length; i++) {
							Field field = fields[i];
							if (row[i] instanceof Boolean) {
								// Boolean cells are written as "1" or "0" instead of true or
								// false.
								rowJson.put(field.getAlias(), Objects.equals(true, row[i]) ? "1" : "0");
							} else {
								rowJson.put(field.getAlias(), row[i]);
							}
						}
						datas.add(rowJson);
					}
				}
			} else {
				LOG.error(response.getMessage());
			}
			// The tuple is always set, and it holds empty lists when the call failed.
			result.setData(new Tuple<>(columns, datas));
			return result;
		} catch (KDBizException exception) {
			LOG.error(exception);
			return new EPDMDataResponse<>(500, exception.toString());
		} finally {
			// The query session is closed whenever the response carries one, on both successful
			// and error returns.
			if (response.getSession() != null) {
				BizModelQueryServiceHelper.close(response.getSession());
			}
		}
	}



	/**
	 * 初始化虚拟字段变量值,交叉变量
	 * @param commonParam
	 * @param node
	 * @param variableNumberValueMap
	 * @return
	 */
	private Map<String, Object> initVirtualVariableNumberValueMap(Map<String, Pair<Long, String>> commonParam, FlowNodeSerialize node, Map<String, Object> variableNumberValueMap) {
		// The map is returned unchanged unless the node has table filters and at least one of them
		// uses an inter-period field. The first Year and Period dimensions of the domain are then
		// resolved to the chosen members, and each cross-period filter records offset member
		// numbers in a VirtualInterPeriod. A missing dimension, a missing parameter or a missing
		// member throws KDBizException.
		if (node != null && node.getTable() != null) {
			List<SolutionFilterProps> filters = node.getTable().getFilters();
			if (CollectionUtils.isEmpty(filters)) {
				return variableNumberValueMap;
			}
			// 检查交叉期间变量是否存在，不存在，直接返回
			if (!filters.stream().anyMatch(e -> VirtualInterPeriod.INTER_PERIOD_NUMBERS.contains(e.getFieldNumber()))) {
				return variableNumberValueMap;
			}
			if (variableNumberValueMap == null) {
				// A new map is created only when the caller passed null, and the caller must use
				// the returned map.
				variableNumberValueMap = new HashMap<>(16);
			}
			EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
			BizModelDomainBean bizModelDomain = emrModelCache.getBizModelDomainById(domainId);

			List<DimensionBean> yearDims = bizModelDomain.getDimensionBeans(DimTypeEnum.Year);
			List<DimensionBean> periodDims = bizModelDomain.getDimensionBeans(DimTypeEnum.Period);
			if(CollectionUtils.isEmpty(yearDims)) {
				throw new KDBizException(ResManager.loadKDString("当前的业务模型找不到财年维度，请检查数据。", "EmrConfigRuleService_14", "epm-emr-business"));
			}
			if(CollectionUtils.isEmpty(periodDims)) {
				throw new KDBizException(ResManager.loadKDString("当前的业务模型找不到期间维度，请检查数据。", "EmrConfigRuleService_15", "epm-emr-business"));
			}
			DimensionBean yearDim = yearDims.get(0);
			DimensionBean periodDim = periodDims.get(0);
			// commonParam is null when the three-argument query overload is used, so any
			// cross-period filter then fails here.
			Pair<Long, String> yearParam = commonParam == null ? null : commonParam.get(yearDim.getNumber());
			Pair<Long, String> periodParam = commonParam == null ? null : commonParam.get(periodDim.getNumber());
			if(yearParam == null || periodParam == null) {
				throw new KDBizException(ResManager.loadKDString("%1$s”节点中选择了“跨期字段（虚拟）”字段且未读取到调试选择记录，无法查询数据，请先调试选择参数。", "EmrConfigRuleService_16", "epm-emr-business", node.getAlias()));
			}
			// Members are looked up by the Long id in p1, and the String in p2 is used only in the
			// error text.
			MemberBean yearMember = EmrMemberCacheHelper.get(modelId, yearDim.getId()).getMember(yearParam.p1);
			if(yearMember == null) {
				throw new KDBizException(ResManager.loadKDString("没有找到财年编码为“%1$s”的成员，请重新选择执行参数。", "EmrConfigRuleService_17", "epm-emr-business", yearParam.p2));
			}
			MemberBean periodMember = EmrMemberCacheHelper.get(modelId, periodDim.getId()).getMember(periodParam.p1);
			if(periodMember == null) {
				throw new KDBizException(ResManager.loadKDString("没有找到期间编码为“%1$s”的成员，请重新选择执行参数。", "EmrConfigRuleService_18", "epm-emr-business", periodParam.p2));
			}

			for (SolutionFilterProps filter : filters) {
				if (VirtualInterPeriod.INTER_PERIOD_NUMBERS.contains(filter.getFieldNumber())) {
					String varKey = String.valueOf(filter.getValue());
					// Filters on the same field share one VirtualInterPeriod. For example, a
					// PRIOR_PERIOD filter and a YTD filter on one field fill both the prior and
					// the YTD sets.
					VirtualInterPeriod vipObj = (VirtualInterPeriod) variableNumberValueMap.computeIfAbsent(filter.getFieldNumber(), k -> new VirtualInterPeriod());
					vipObj.setYearNum(yearDim.getNumber());
					vipObj.setPeriodNum(periodDim.getNumber());

					switch (CrossPeriodTypeEnum.getByValue(varKey)) {
						case PRIOR_PERIOD:
							//拿到当前选择的财年期间，取树形结构的前一个兄弟结点
							Pair<MemberBean, MemberBean> priorOffset = emrModelCache.getOffsetMember(yearMember, periodMember, 0, -1);
							vipObj.addPriorYear(priorOffset.p1.getNumber());
							vipObj.addPriorPeriod(priorOffset.p2.getNumber());
							break;
						case SAME_PERIOD_LAST_YEAR:
							// The offsets passed are -1 years and 0 periods, which gives the same
							// period a year earlier.
							Pair<MemberBean, MemberBean> last = emrModelCache.getOffsetMember(yearMember, periodMember, -1, 0);
							vipObj.addLastYear(last.p1.getNumber());
							vipObj.addLastPeriod(last.p2.getNumber());
							break;
						case YTD:
							// YTD keeps the chosen year number and collects the number of every
							// period returned for the chosen period member.
							List<MemberBean> periods = emrModelCache.getYtdOffsetMember(periodMember);
							vipObj.addYtdYear(yearMember.getNumber());
							vipObj.addAllYtdPeriod(periods.stream().map(e->e.getNumber()).collect(Collectors.toSet()));
							break;
					}
				}
			}
		}
		return variableNumberValueMap;
	}

	/**
	 * 解析content内容，做校验之后执行查询
	 * @return
	 */
	public EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query(long ruleId, String content, UiDataModeEnum uiDataModeEnum,Map<String,Pair<Long,String>> commonParam, Map<String,Object> variableNumberValueMap){
		// Empty content gives a 500 response. Validation errors are joined with line separators
		// and thrown as KDBizException outside the inner try, so they reach the caller. Preview
		// queries 1000 rows of page 1, and any other mode uses Integer.MAX_VALUE with no page.
		if(StringUtils.isEmpty(content)){
			return new EPDMDataResponse<>(500, ResManager.loadKDString("内容不能为空", "EmrConfigRuleService_8", "epm-emr-business"));
		}
		UiData data = JSONUtils.parse(content, UiData.class);
		if (Objects.isNull(data)) {
			return new EPDMDataResponse<>(500,
					ResManager.loadKDString("内容[%s]解析异常", "EmrConfigRuleService_7", "epm-emr-business", content));
		}
		// ruleId, mode and app overwrite whatever the parsed content held, so the null checks in
		// the UiData query always pass.
		data.setRuleId(ruleId +"");
		data.setMode(uiDataModeEnum);
		data.setApp(RULE_APP);
		List<String> errMsg = checkBeforeQuery(data,variableNumberValueMap);
		if(CollectionUtils.isNotEmpty(errMsg)){
			throw new KDBizException(String.join(System.lineSeparator(),errMsg));
		}
		if(uiDataModeEnum == UiDataModeEnum.PREVIEW){
			return query(data, commonParam, 1000,1,variableNumberValueMap);
		} 
		return query(data, commonParam, Integer.MAX_VALUE, null,variableNumberValueMap);
	}

	/** 根据筛选条件中涉及到的变量，判断是否因缺少对应的变量值，抛出异常（或其他处理）
	 * @param data
	 * @param execVariable
	 * @return
	 */
	private List<String> checkBeforeQuery(UiData data,Map<String,Object> execVariable){
		// Both the table filters and the separate filter-node filters of every node are checked,
		// and each filter group that has gaps adds one message.
		List<String> errMsgs = new ArrayList<String>();

		for(FlowNodeSerialize node : data.getFlowNodes()){
			if(Objects.nonNull(node.getTable())){
				checkFilters(execVariable, node.getTable().getFilters(), errMsgs,node.getAlias(),data.getMode());
			}
			if(Objects.nonNull(node.getFilter())){
				checkFilters(execVariable, node.getFilter().getFilters(), errMsgs,node.getAlias(),data.getMode());
			}
		}
		return errMsgs;
	}

	private void checkFilters(Map<String, Object> variableMap,List<SolutionFilterProps> filters,List<String> errMsgs,String nodeName,UiDataModeEnum mode){
		if(CollectionUtils.isEmpty(filters)){
			return;
		}
		List<String> missVariableFieldNumbers = new ArrayList<>();
		for(SolutionFilterProps solutionFilterProp: filters){
			// Only "variable" conditions are checked here. Cross-period virtual fields are skipped
			// because they are resolved later from the chosen year and period.
			if("variable".equals(solutionFilterProp.getCondition()) && !VirtualInterPeriod.INTER_PERIOD_NUMBERS.contains(solutionFilterProp.getFieldNumber())){
				if (MapUtils.isEmpty(variableMap) || variableMap.get(solutionFilterProp.getFieldNumber()) == null) {
					// Display names are collected, so an unset Entity and an unset Account give
					// one message listing "Entity,Account".
					missVariableFieldNumbers.add(solutionFilterProp.getFieldName());
				}
			}
		}
		if(CollectionUtils.isNotEmpty(missVariableFieldNumbers)){
			// Preview asks for debug selections, while other modes ask for execution parameters.
			if(mode == UiDataModeEnum.PREVIEW){
				errMsgs.add(ResManager.loadKDString("“%1$s”节点中“%2$s”字段选择了变量，且未读取到调试选择记录，无法预览数据。", "EmrConfigRuleService_12", "epm-emr-business"
						, nodeName, String.join(",", missVariableFieldNumbers)));
			}else {
				errMsgs.add(ResManager.loadKDString("“%1$s”节点中“%2$s”字段选择了变量，需要选择对应的执行参数。", "EmrConfigRuleService_13", "epm-emr-business"
						, nodeName, String.join(",", missVariableFieldNumbers)));
			}
		}
	}


	/**
	 * This overload passes no execution params and an empty variable map. Any "variable" filter
	 * therefore fails validation, and any cross-period filter throws during the query.
	 */
	public EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query(long ruleId, String content, UiDataModeEnum uiDataModeEnum){
		return query(ruleId, content, uiDataModeEnum,null,new HashMap(16));
	}
}
