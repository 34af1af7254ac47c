/*
 * Builds and cleans the pivot layout of a dimension-based query. Rows, columns and page are each
 * kept as a LinkedHashMap from dimension id to selected members, so axis order is kept.
 * createNewDto lays out the business model's dimensions by default: entity dimensions on columns,
 * account dimensions (or one fallback dimension) on rows, and every other dimension on the page.
 * converToValiadMuiltModelParam copies a stored layout, dropping dimensions and members that no
 * longer exist and placing unplaced business-model dimensions on the page. checkMuiltModelParam
 * runs that conversion and then rejects layouts with an empty axis or a dimension that has no
 * members.
 */
package kd.epm.emr.business.adanalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.common.importscheme.LongUtil;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class AdanalyticsMultiHelper {
	private static final Log log = LogFactory.getLog(AdanalyticsMultiHelper.class);

	// 多维模型参数。
	public static MuiltModelParam createNewDto(Long modelId, Long bizModelId) {
		// An invalid model or business model id returns the param with none of its maps set.
		MuiltModelParam muiltModelParam = new MuiltModelParam();
		if (!LongUtil.isvalidLong(modelId)) {
			return muiltModelParam;
		}
		if (!LongUtil.isvalidLong(bizModelId)) {
			return muiltModelParam;
		}

		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		// allDimIds is the business model's dimension list. Each axis below takes only cache
		// dimensions found in it.
		List<Long> allDimIds = AdanalyticsModelHelper.getAllDimIds(modelId, bizModelId);

		// 列
		LinkedHashMap<Long, List<EmrDefaultDimMember>> colMemberMap = new LinkedHashMap<>(allDimIds.size());
		// entity
		List<DimensionBean> entityList = epbsModelCache.getDimensionsByDimType(DimTypeEnum.Entity).stream()
				.filter(m -> allDimIds.contains(m.getId())).collect(Collectors.toList());
		// Every entity-type dimension of the business model becomes a column with its default
		// members, in the order the cache returns them.
		for (DimensionBean dimensionBean : entityList) {
			List<EmrDefaultDimMember> mebmer = AdanalyticsMemberHelper.getDeafultMemerber(epbsModelCache, bizModelId,
					dimensionBean.getId());
			colMemberMap.put(dimensionBean.getId(), mebmer);
		}
		muiltModelParam.setColMap(colMemberMap);

		// 行
		// 科目
		LinkedHashMap<Long, List<EmrDefaultDimMember>> rowMemberMap = new LinkedHashMap<>(allDimIds.size());
		List<DimensionBean> accountList = epbsModelCache.getDimensionsByDimType(DimTypeEnum.Account).stream()
				.filter(m -> allDimIds.contains(m.getId())).collect(Collectors.toList());
		// Every account-type dimension goes on the rows.
		for (DimensionBean dimensionBean : accountList) {
			List<EmrDefaultDimMember> mebmer = AdanalyticsMemberHelper.getDeafultMemerber(epbsModelCache, bizModelId,
					dimensionBean.getId());
			rowMemberMap.put(dimensionBean.getId(), mebmer);
		}
		// Without an account dimension, rows fall back to the first scenario dimension, then the
		// first internal-company one, then the first custom one, taking a single dimension. For
		// example, with no account, scenario or internal-company dimension but custom dimensions
		// C1 and C2, rows get only C1 and C2 ends up on the page.
		if (rowMemberMap.size() == 0) {
			List<DimensionBean> scenarioList = epbsModelCache.getDimensionsByDimType(DimTypeEnum.Scenario).stream()
					.filter(m -> allDimIds.contains(m.getId())).collect(Collectors.toList());
			if (scenarioList.size() > 0) {
				List<EmrDefaultDimMember> mebmer = AdanalyticsMemberHelper.getDeafultMemerber(epbsModelCache,
						bizModelId, scenarioList.get(0).getId());
				rowMemberMap.put(scenarioList.get(0).getId(), mebmer);
			}
		}
		if (rowMemberMap.size() == 0) {
			List<DimensionBean> internalCompanyList = epbsModelCache.getDimensionsByDimType(DimTypeEnum.InternalCompany)
					.stream().filter(m -> allDimIds.contains(m.getId())).collect(Collectors.toList());
			if (internalCompanyList.size() > 0) {
				List<EmrDefaultDimMember> mebmer = AdanalyticsMemberHelper.getDeafultMemerber(epbsModelCache,
						bizModelId, internalCompanyList.get(0).getId());
				rowMemberMap.put(internalCompanyList.get(0).getId(), mebmer);
			}
		}

		if (rowMemberMap.size() == 0) {
			List<DimensionBean> customList = epbsModelCache.getDimensionsByDimType(DimTypeEnum.Custom).stream()
					.filter(m -> allDimIds.contains(m.getId())).collect(Collectors.toList());
			if (customList.size() > 0) {
				List<EmrDefaultDimMember> mebmer = AdanalyticsMemberHelper.getDeafultMemerber(epbsModelCache,
						bizModelId, customList.get(0).getId());
				rowMemberMap.put(customList.get(0).getId(), mebmer);
			}
		}
		muiltModelParam.setRowMap(rowMemberMap);

		// 页
		// 需要使用过滤过结果
		LinkedHashMap<Long, List<EmrDefaultDimMember>> pageMemberMap = new LinkedHashMap<>(allDimIds.size());
		// The page gets every dimension not already placed, in allDimIds order. It reads the row
		// and column maps back from muiltModelParam, so the two setters above must run first.
		for (Long dimId : allDimIds) {
			if (muiltModelParam.getColMap().get(dimId) != null) {
				continue;
			}
			if (muiltModelParam.getRowMap().get(dimId) != null) {
				continue;
			}
			List<EmrDefaultDimMember> mebmer = AdanalyticsMemberHelper.getDeafultMemerber(epbsModelCache, bizModelId,
					dimId);
			pageMemberMap.put(dimId, mebmer);
		}
		muiltModelParam.setPageMap(pageMemberMap);
		return muiltModelParam;
	}

	// 校验多维参数
	public static MuiltModelParam checkMuiltModelParam(HeadAreaDto headAreaDto, MuiltModelParam muiltModelParam) {
		// Validation works on the converted copy, so it sees the cleaned layout, and that copy
		// (not the input) is returned.
		if (muiltModelParam == null) {
			throw new KDBizException(
					ResManager.loadKDString("多维查询参数不能为空。", "AdanalyticsMultiHelper_0", "epm-emr-business"));
		}

		MuiltModelParam newMuiltModelParam = converToValiadMuiltModelParam(headAreaDto, muiltModelParam);
		// 检查行
		if (newMuiltModelParam.getRowMap().size() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("行维不能为空，需保留至少一个维度。", "AdanalyticsMultiHelper_1", "epm-emr-business"));
		}
		for (Entry<Long, List<EmrDefaultDimMember>> entry : newMuiltModelParam.getRowMap().entrySet()) {
			if (entry.getValue().size() == 0) {
				throw new KDBizException(
						ResManager.loadKDString("请给行维选择维度成员。", "AdanalyticsMultiHelper_2", "epm-emr-business"));
			}
		}
		if (newMuiltModelParam.getColMap().size() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("列维不能为空，需保留至少一个维度。", "AdanalyticsMultiHelper_3", "epm-emr-business"));
		}
		for (Entry<Long, List<EmrDefaultDimMember>> entry : newMuiltModelParam.getColMap().entrySet()) {
			if (entry.getValue().size() == 0) {
				throw new KDBizException(
						ResManager.loadKDString("请给列维选择维度成员。", "AdanalyticsMultiHelper_4", "epm-emr-business"));
			}
		}
		if (newMuiltModelParam.getPageMap().size() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("页面维不能为空，需保留至少一个维度。", "AdanalyticsMultiHelper_5", "epm-emr-business"));
		}
		for (Entry<Long, List<EmrDefaultDimMember>> entry : newMuiltModelParam.getPageMap().entrySet()) {
			if (entry.getValue().size() == 0) {
				throw new KDBizException(
						ResManager.loadKDString("请给页面维选择维度成员。", "AdanalyticsMultiHelper_6", "epm-emr-business"));
			}
		}
		return newMuiltModelParam;
	}

	// 多维模型参数，自由保存模式，需要将不一致的内容过滤掉。
	public static MuiltModelParam converToValiadMuiltModelParam(HeadAreaDto headAreaDto,
			MuiltModelParam muiltModelParam) {
		// The input's maps are only read, and all three must be set because their sizes are read
		// directly. Dimensions are looked up by model id alone, so a dimension of the model
		// outside the business model keeps its axis. Surviving members are filtered by dimension
		// number through convertToVaildMembeList.
		MuiltModelParam newMuiltModelParam = new MuiltModelParam();

		// 不存在的维度直接过滤掉
		LinkedHashMap<Long, List<EmrDefaultDimMember>> rowMap = new LinkedHashMap<>(muiltModelParam.getRowMap().size());
		for (Entry<Long, List<EmrDefaultDimMember>> entry : muiltModelParam.getRowMap().entrySet()) {
			DimensionBean dimensionBean = AdanalyticsModelHelper.getDimensionById(headAreaDto.getModelId(),
					entry.getKey());
			if (dimensionBean != null) {
				List<EmrDefaultDimMember> validMembeList = AdanalyticsMemberHelper.convertToVaildMembeList(
						headAreaDto.getModelId(), dimensionBean.getNumber(), entry.getValue());
				// The key comes from the looked-up bean's id. Unknown ids were skipped above, so
				// each axis holds only dimensions that exist.
				rowMap.put(dimensionBean.getId(), validMembeList);
			}
		}
		newMuiltModelParam.setRowMap(rowMap);
		{
			LinkedHashMap<Long, List<EmrDefaultDimMember>> colMap = new LinkedHashMap<>(
					muiltModelParam.getColMap().size());
			for (Entry<Long, List<EmrDefaultDimMember>> entry : muiltModelParam.getColMap().entrySet()) {
				DimensionBean dimensionBean = AdanalyticsModelHelper.getDimensionById(headAreaDto.getModelId(),
						entry.getKey());
				if (dimensionBean != null) {
					List<EmrDefaultDimMember> validMembeList = AdanalyticsMemberHelper.convertToVaildMembeList(
							headAreaDto.getModelId(), dimensionBean.getNumber(), entry.getValue());
					colMap.put(dimensionBean.getId(), validMembeList);
				}
			}
			newMuiltModelParam.setColMap(colMap);
		}
		{
			LinkedHashMap<Long, List<EmrDefaultDimMember>> pageMap = new LinkedHashMap<>(
					muiltModelParam.getPageMap().size());
			for (Entry<Long, List<EmrDefaultDimMember>> entry : muiltModelParam.getPageMap().entrySet()) {
				DimensionBean dimensionBean = AdanalyticsModelHelper.getDimensionById(headAreaDto.getModelId(),
						entry.getKey());
				if (dimensionBean != null) {
					List<EmrDefaultDimMember> validMembeList = AdanalyticsMemberHelper.convertToVaildMembeList(
							headAreaDto.getModelId(), dimensionBean.getNumber(), entry.getValue());
					pageMap.put(dimensionBean.getId(), validMembeList);
				}
			}
			newMuiltModelParam.setPageMap(pageMap);
		}

		// 参数中没有的维度直接设置为全部。
		List<Long> allDimIds = AdanalyticsModelHelper.getAllDimIds(headAreaDto.getModelId(),
				headAreaDto.getBizModelId());
		// Collects business-model dimensions placed on no axis. For example, with dimensions [D1,
		// D2, D3], rows holding D1 and columns holding D2, only D3 is collected.
		Set<Long> noInDimIds = new HashSet<>(allDimIds.size());
		// These key sets are live views of the new maps. The page map is only extended after the
		// scan, so the scan never sees the dimensions it adds.
		Set<Long> rowDimIds = newMuiltModelParam.getRowMap().keySet();
		Set<Long> colDimIds = newMuiltModelParam.getColMap().keySet();
		Set<Long> pageDimIds = newMuiltModelParam.getPageMap().keySet();
		for (Long dimId : allDimIds) {
			if (rowDimIds.contains(dimId)) {
				continue;
			}
			if (colDimIds.contains(dimId)) {
				continue;
			}
			if (pageDimIds.contains(dimId)) {
				continue;
			}
			noInDimIds.add(dimId);
		}
		// 添加到list为空时，标识为全部
		for (Long dimId : noInDimIds) {
			// Unplaced dimensions are appended after the existing page entries in HashSet
			// iteration order, so their relative order is not fixed.
			newMuiltModelParam.getPageMap().put(dimId, new ArrayList<>(10));
		}
		return newMuiltModelParam;
	}

}
