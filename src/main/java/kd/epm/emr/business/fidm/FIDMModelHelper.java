/*
 * Answers model-level queries for the EMR app. Models are read from the epbs_model table, filtered
 * either by a permission context or by the EMR app number. From these, createMockData builds a
 * ModelMockData snapshot that bundles one model with its domains, its business models and their
 * fields, and the members of every dimension. For the conversions it reuses FIDMFieldHelper
 * together with the model and member caches. A further check tells whether a model id is
 * referenced in fidm_model.
 */
package kd.epm.emr.business.fidm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.fidm.dto.BizModelDisplayInfo;
import kd.epm.emr.business.fidm.dto.FieldDisplayInfo;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.business.fidm.dto.ModelDisplayInfo;
import kd.epm.emr.business.fidm.dto.ModelDomainDisplayInfo;
import kd.epm.emr.business.fidm.dto.ModelMockData;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class FIDMModelHelper {

	private static final Log log = LogFactory.getLog(FIDMModelHelper.class);

	/**
	 * 获取模型列表
	 */
	public static List<ModelDisplayInfo> getModelList(boolean isPerm) {

		List<ModelDisplayInfo> list = new ArrayList<>(1);
		List<QFilter> qFilters = new ArrayList<>(1);
		// With isPerm, the filter comes from a ModelF7ParamContext set up for the EMR app, in
		// only-manager mode, and for that app's effective app types. If genQFilter returns null,
		// no filter is added.
		if (isPerm) {
			// 权限控制
			ModelF7ParamContext ctx = new ModelF7ParamContext();
			ctx.setSrcAppNum(AppTypeEnum.EMR.getAppNum());
			ctx.setOnlyManager();
			ctx.setQueryAppTypes(Stream.of(ModelListHelper.getModelEffectiveApps(ctx.getSrcAppType())).collect(Collectors.toList()));
			QFilter permQFilter = ctx.genQFilter();
			if (permQFilter != null) {
				qFilters.add(permQFilter);
			}
		} else {
			// Without permission, appnums must contain the EMR app number between commas. With a
			// stored value such as ",a,b,", the pattern "%,a,%" matches.
			qFilters.add(new QFilter("appnums", "like", "%," + AppTypeEnum.EMR.getAppNum() + ",%"));
		}

		// Reads only id, shownumber and name, sorted by shownumber.
		DynamicObjectCollection modelDys = QueryServiceHelper.query("epbs_model", "id,shownumber,name", qFilters.toArray(new QFilter[] {}), "shownumber");

		for (DynamicObject dy : modelDys) {
			ModelDisplayInfo modelCreateDisplayInfo = new ModelDisplayInfo();
			modelCreateDisplayInfo.setId(dy.getLong("id"));
			modelCreateDisplayInfo.setNumber(dy.getString("shownumber"));
			modelCreateDisplayInfo.setName(dy.getString("name"));

			list.add(modelCreateDisplayInfo);
		}

		return list;
	}

	public static boolean isRelationModelOrExtMultiModel(Long modelId, Long bizModelId) {
		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);

		return bizModelBean.isRelationModelOrExtMultiModel();
	}

	public static ModelMockData createMockData(Long modelId) {

		ModelMockData modelMockData = new ModelMockData();

		// The model must be among the EMR models listed without the permission filter; otherwise
		// an empty ModelMockData comes back with nothing set.
		List<ModelDisplayInfo> modelDisplayInfos = FIDMModelHelper.getModelList(false);

		ModelDisplayInfo modelDisplayInfo = modelDisplayInfos
				.stream()
				.filter(e -> e.getId().equals(modelId))
				.findFirst()
				.orElse(null);
		if (modelDisplayInfo == null) {
			return modelMockData;
		}

		modelMockData.setModel(modelDisplayInfo);

		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);

		List<ModelDomainDisplayInfo> domains = FIDMFieldHelper.getModelDomains(modelId);
		modelMockData.setDomains(domains);

		List<BizModelDisplayInfo> bizModels = new ArrayList<>(100);
		Map<String, List<FieldDisplayInfo>> fieldMaps = new HashMap<>(100);

		List<Long> bizModelIds = AdanalyticsModelHelper.getBizModels(modelId);
		for (Long bizModelId : bizModelIds) {
			BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);

			BizModelDisplayInfo bizModelDisplayInfo = new BizModelDisplayInfo();
			bizModelDisplayInfo.setId(bizModelBean.getId());
			bizModelDisplayInfo.setNumber(bizModelBean.getNumber());
			bizModelDisplayInfo.setName(bizModelBean.getNameString());
			bizModelDisplayInfo.setBusinessDomainId(bizModelBean.getBizModelDomainId());

			bizModels.add(bizModelDisplayInfo);

			// Field lists are keyed by business-model number, so two business models sharing a
			// number would overwrite each other's entry.
			fieldMaps.put(bizModelBean.getNumber(), FIDMFieldHelper.getFieldBeans(modelId, bizModelId));
		}

		modelMockData.setBizModels(bizModels);
		modelMockData.setFieldMaps(fieldMaps);

		Map<Long, List<MemberDisplayInfo>> dimMaps = new HashMap<>(100);
		// For every dimension in the model, the whole member collection from the member cache is
		// converted, and the result is keyed by dimension id.
		for (DimensionBean dim : epbsModelCache.getDimensionCollection()) {
			Collection<MemberBean> members = EpbsMemberCacheHelper.get(modelId, dim.getId()).getMemberCollection();

			List<MemberDisplayInfo> memberDisplayInfos = new ArrayList<>(members.size());
			for (MemberBean memberBean : members) {
				memberDisplayInfos.add(FIDMFieldHelper.convertToDimMemberInfo(memberBean));
			}
			dimMaps.put(dim.getId(), memberDisplayInfos);
		}
		modelMockData.setDimMaps(dimMaps);

		return modelMockData;

	}

	/**
	 * Returns true when at least one fidm_model row has its model field equal to the given id.
	 */
	public static Boolean isInFIDMModelId(Long EMRModelId) {
		QFilter filter = new QFilter("model", "=", EMRModelId);
		return QueryServiceHelper.exists("fidm_model", filter.toArray());
	}

}
