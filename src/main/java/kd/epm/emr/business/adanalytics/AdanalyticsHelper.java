/*
 * Builds and repairs the saved setup of an analytics query, which has a head area (model, business
 * model, main entity) and a right area whose content depends on the kind of business model. For
 * dimension-based business models the right area holds a MuiltModelParam and is typed DIM, built
 * by AdanalyticsMultiHelper. For relation or extended models it holds a RelationModelParam and is
 * typed FIELD, built by AdanalyticsRelationHelper. createNewSaveDto creates a default setup,
 * getValidSaveDto rechecks a stored setup against the current model cache, and checkHead raises
 * business errors before the head is used.
 */
package kd.epm.emr.business.adanalytics;

import java.text.ParseException;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.base.RightAreaTypeEnum;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.RightAreaDto;
import kd.epm.emr.common.importscheme.LongUtil;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.OlapDateUtils;

public class AdanalyticsHelper {
	private static final Log log = LogFactory.getLog(AdanalyticsHelper.class);

	// 新建
	public static AdanalyticsSavaDto createNewSaveDto(Long modelId) {
		// If modelId fails isvalidLong, the dto is returned with neither area set. Otherwise the
		// head takes the model, the first business model and that model's first main entity, and
		// the right area is built for that business model. A model with no business models gets
		// only the head, with just the model id and no right area.
		AdanalyticsSavaDto savaDto = new AdanalyticsSavaDto();
		if (!LongUtil.isvalidLong(modelId)) {
			return savaDto;
		}

		HeadAreaDto headAreaDto = new HeadAreaDto();
		headAreaDto.setModelId(modelId);
		List<Long> bizModelIds = AdanalyticsModelHelper.getBizModels(modelId);
		if (bizModelIds.size() > 0) {
			Long bizModelId = bizModelIds.get(0);
			headAreaDto.setBizModelId(bizModelId);

			List<DimensionBean> mainEntitys = AdanalyticsModelHelper.getMainEntitys(modelId, bizModelId);
			// With no main entity found, mainEntityId is left unset rather than reset.
			if (mainEntitys.size() > 0) {
				headAreaDto.setMainEntityId(mainEntitys.get(0).getId());
			}

			savaDto.setRightAreaDto(createNewRightAreaDto(headAreaDto.getModelId(), headAreaDto.getBizModelId()));
		}
		savaDto.setHeadAreaDto(headAreaDto);
		return savaDto;
	}

	public static RightAreaDto createNewRightAreaDto(Long modelId, Long bizModelId) {
		// Never returns null. The multi-model test runs first, so a model passing both tests gets
		// the DIM layout. An invalid bizModelId, or a model matching neither test, yields a bare
		// RightAreaDto with no type or params.
		RightAreaDto rightAreaDto = null;
		if (LongUtil.isvalidLong(bizModelId)) {
			EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
			BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
			if (bizModelBean.isMultiAndNotExtModel()) {
				MuiltModelParam muiltModelParam = AdanalyticsMultiHelper.createNewDto(modelId, bizModelId);
				rightAreaDto = new RightAreaDto();
				rightAreaDto.setType(RightAreaTypeEnum.DIM.getType());
				rightAreaDto.setMuiltModelParam(muiltModelParam);
			} else if (bizModelBean.isRelationModelOrExtMultiModel()) {
				RelationModelParam relationModelParam = AdanalyticsRelationHelper.createNewDto(modelId, bizModelId);
				rightAreaDto = new RightAreaDto();
				rightAreaDto.setType(RightAreaTypeEnum.FIELD.getType());
				rightAreaDto.setRelationModelParam(relationModelParam);
			}
		}
		if (rightAreaDto == null) {
			rightAreaDto = new RightAreaDto();
		}
		return rightAreaDto;
	}

	// 获取有效的参数。
	public static AdanalyticsSavaDto getValidSaveDto(AdanalyticsSavaDto savaDto) {
		// A missing dto or head, or an invalid model id, falls back to createNewSaveDto with 0L.
		// On every other path the given dto is changed in place and returned.
		if (savaDto == null) {
			return createNewSaveDto(0L);
		}
		HeadAreaDto headAreaDto = savaDto.getHeadAreaDto();
		if (headAreaDto == null || !LongUtil.isvalidLong(headAreaDto.getModelId())) {
			return createNewSaveDto(0L);
		}

		// 业务模型检查
		List<Long> bizModelIds = AdanalyticsModelHelper.getBizModels(headAreaDto.getModelId());
		// A business model that no longer belongs to the model is reset to 0L together with its
		// main entity, so the stored entity cannot outlive its business model.
		if (!bizModelIds.contains(headAreaDto.getBizModelId())) {
			headAreaDto.setBizModelId(0L);
			headAreaDto.setMainEntityId(0L);
		}

		// 合并的主体
		List<DimensionBean> mainEntitys = AdanalyticsModelHelper.getMainEntitys(headAreaDto.getModelId(),
				headAreaDto.getBizModelId());
		if (mainEntitys.size() == 0) {
			headAreaDto.setMainEntityId(0L);
		} else {
			// With a valid business model, the stored main entity is kept while it is still in the
			// list and replaced by the first one otherwise. For example, list [A, B] with stored C
			// gives A. Without a valid business model, the first entity is always taken.
			if (LongUtil.isvalidLong(headAreaDto.getBizModelId())) {
				DimensionBean find = mainEntitys.stream().filter(m -> m.getId().equals(headAreaDto.getMainEntityId()))
						.findFirst().orElse(null);
				if (find == null) {
					headAreaDto.setMainEntityId(mainEntitys.get(0).getId());
				}
			} else {
				headAreaDto.setMainEntityId(mainEntitys.get(0).getId());
			}

		}

		// The existing right area and saved params are reused when present, and defaults are
		// generated otherwise. The params are then passed through the converter, which drops
		// dimensions and members no longer in the model. The type is reset to match the current
		// business model kind.
		if (LongUtil.isvalidLong(headAreaDto.getBizModelId())) {
			BizModelBean bizModelBean = EpbsModelCacheHelper.get(headAreaDto.getModelId())
					.getBizModelById((headAreaDto.getBizModelId()));
			// 多维
			if (bizModelBean.isMultiAndNotExtModel()) {
				RightAreaDto rightAreaDto = savaDto.getRightAreaDto();
				if (rightAreaDto == null) {
					rightAreaDto = new RightAreaDto();
					savaDto.setRightAreaDto(rightAreaDto);
				}
				MuiltModelParam savedMuiltModelParam = rightAreaDto.getMuiltModelParam();
				if (savedMuiltModelParam == null) {
					savedMuiltModelParam = AdanalyticsMultiHelper.createNewDto(headAreaDto.getModelId(),
							headAreaDto.getBizModelId());
				}
				MuiltModelParam muiltModelParam = AdanalyticsMultiHelper.converToValiadMuiltModelParam(headAreaDto,
						savedMuiltModelParam);
				rightAreaDto.setType(RightAreaTypeEnum.DIM.getType());
				rightAreaDto.setMuiltModelParam(muiltModelParam);
			} else if (bizModelBean.isRelationModelOrExtMultiModel()) {
				// 关联
				RightAreaDto rightAreaDto = savaDto.getRightAreaDto();
				if (rightAreaDto == null) {
					rightAreaDto = new RightAreaDto();
					savaDto.setRightAreaDto(rightAreaDto);
				}
				RelationModelParam savedRelationModelParam = rightAreaDto.getRelationModelParam();
				if (savedRelationModelParam == null) {
					savedRelationModelParam = AdanalyticsRelationHelper.createNewDto(headAreaDto.getModelId(),
							headAreaDto.getBizModelId());
				}
				RelationModelParam relationModelParam = AdanalyticsRelationHelper
						.converToValiadRelationModelParam(headAreaDto, savedRelationModelParam);
				rightAreaDto.setType(RightAreaTypeEnum.FIELD.getType());
				rightAreaDto.setRelationModelParam(relationModelParam);
			}
		} else {
			// Without a valid business model, any saved right-area params are discarded.
			RightAreaDto rightAreaDto = new RightAreaDto();
			savaDto.setRightAreaDto(rightAreaDto);
		}
		return savaDto;
	}

	public static void checkHead(HeadAreaDto headAreaDto) {
		// The model and business model are required. A missing main entity is filled in with the
		// first available one, which changes the passed head, and an error is raised only when the
		// business model has none.
		if (!LongUtil.isvalidLong(headAreaDto.getModelId())) {
			throw new KDBizException(ResManager.loadKDString("体系不能为空。", "AdanalyticsHelper_1", "epm-emr-business"));
		}
		if (!LongUtil.isvalidLong(headAreaDto.getBizModelId())) {
			throw new KDBizException(ResManager.loadKDString("业务模型不能为空。", "AdanalyticsHelper_2", "epm-emr-business"));
		}
		if (!LongUtil.isvalidLong(headAreaDto.getMainEntityId())) {
			List<DimensionBean> mainEntitys = AdanalyticsModelHelper.getMainEntitys(headAreaDto.getModelId(),
					headAreaDto.getBizModelId());
			if (mainEntitys.size() <= 0) {
				throw new KDBizException(ResManager.loadKDString("合并主体维度不能为空。", "AdanalyticsHelper_3", "epm-emr-business"));
			}
			{
				headAreaDto.setMainEntityId(mainEntitys.get(0).getId());
			}
		}
	}

	public static String getOADateForSpreadJs(Object val) throws ParseException {
		// A null value or one whose toString is empty gives an empty string. Anything else goes to
		// OlapDateUtils, and a ParseException from there propagates.
		if (val == null || "".equals(val.toString())) {
			return "";
		}

		String result = OlapDateUtils.getOADateForSpreadJs(val);
		return result;
	}

}
