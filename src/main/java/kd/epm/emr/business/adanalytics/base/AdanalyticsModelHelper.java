/*
 * Read-only helpers over the EPBS model cache and the emr_bizmodel table: they list business-model
 * ids and fetch business models, entity dimensions, dimensions, views, domain view ids and
 * relation fields. Relation fields are the business model's dimension entries, cast to
 * BizModelFieldBean. An invalid id, as judged by LongUtil.isvalidLong, short-circuits to null or
 * an empty list. Some methods catch and log exceptions and return null or empty; getMainEntitys,
 * getAllDimIds, the relation-field getters and getFmoneyRelationFileds have no catch and let cache
 * exceptions reach the caller.
 */
package kd.epm.emr.business.adanalytics.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;

public class AdanalyticsModelHelper{
	private final static Log log = LogFactory.getLog(AdanalyticsModelHelper.class);


	/**
	 * Returns the ids of the model's emr_bizmodel rows whose enable status is the ENABLE or
	 * DISABLE code, ordered by dseq ascending; rows with any other status are left out.
	 */
	public static List<Long> getBizModels(Long modelId){
		QFilter qFilter = new QFilter("model", "=", modelId);
		List<String> enables = new ArrayList<>(1);
		enables.add(StatusEnum.ENABLE.getCode());
		enables.add(StatusEnum.DISABLE.getCode());
		qFilter.and("enable", "in", enables.toArray(new String[0]));
		DynamicObjectCollection dyList = QueryServiceHelper.query( "emr_bizmodel","id,number,name,enable",
				new QFilter[]{qFilter},"dseq asc");
		List<Long> tableRowInfos = new ArrayList<>(dyList.size());
		for (DynamicObject dy : dyList) {
			tableRowInfos.add(dy.getLong("id"));
		}
		return tableRowInfos;
	}

	/**
	 * Returns null when the cache fetch throws; the exception is logged.
	 */
	public static BizModelBean getBizModel(Long modelId, Long bizModelId){
		BizModelBean bizModelBean = null;
		try{
			EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
			bizModelBean = epbsModelCache.getBizModelById(bizModelId);
		}catch (Exception ex){
			log.error("emr getBizModel fail",ex);
		}
		return  bizModelBean;
	}

	
	/**
	 * Keeps only the business model's dimensions whose dimension type is Entity, in the business
	 * model's dimension order, each cast to DimensionBean.
	 */
	public static List<DimensionBean> getMainEntitys(Long modelId, Long bizModelId){
		List<DimensionBean> dimensionBeans = new ArrayList<>(10);
		if(! LongUtil.isvalidLong(modelId)){
			return dimensionBeans;
		}
		if(! LongUtil.isvalidLong(bizModelId)){
			return dimensionBeans;
		}

		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
		for (Long dimId :bizModelBean.getDimensions())
		{
			DimTypeBean dimTypeBean = epbsModelCache.getDimTypeByDimensionId(dimId);
			if(dimTypeBean!=null&& dimTypeBean.getDimTypeEnum()== DimTypeEnum.Entity){
				dimensionBeans.add((DimensionBean)epbsModelCache.getDimensionById(dimId));
			}
		}
		return dimensionBeans;
	}

	
	/**
	 * Returns null for an invalid id or when the cache lookup throws.
	 */
	public static DimensionBean getDimensionById(Long modelId, Long dimId){
		if(! LongUtil.isvalidLong(modelId)){
			return null;
		}
		if(! LongUtil.isvalidLong(dimId)){
			return null;
		}

		try{
			DimensionBean dimensionBean = (DimensionBean)EpbsModelCacheHelper.get(modelId).getDimensionById(dimId);
			return dimensionBean;
		}catch (Exception ex){
			log.error("emr getEpbsMemberCache fail"+dimId,ex);
		}
		return null;
	}

	
	/**
	 * Follows business model, then its domain, then the domain's view ids for the dimension.
	 * bizModelId is not validated here; any exception along that chain is logged and leaves the
	 * initial empty list as the result.
	 */
	public static List<Long> getDomainViewCollectionByDim(Long modelId, Long bizModelId, Long dimId){
		List<Long> viewBeans = new ArrayList<>(1);
		if(! LongUtil.isvalidLong(modelId)){
			return viewBeans;
		}
		if(! LongUtil.isvalidLong(dimId)){
			return viewBeans;
		}
		try{
			EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
			BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
			BizModelDomainBean bizModelDomainBean = epbsModelCache.getBizModelDomainById(bizModelBean.getBizModelDomainId());
			viewBeans = bizModelDomainBean.getDimViewIds(dimId);
		}catch (Exception ex){
			log.error("emr getDomainViewCollectionByDim fail"+dimId,ex);
		}
		return viewBeans;
	}


	/**
	 * 根据维度编码获取维度
	 * @param modelId
	 * @param dimNumber
	 * @return
	 */
	public static DimensionBean getDimensionByNumber(Long modelId, String dimNumber){
		if(! LongUtil.isvalidLong(modelId)){
			return null;
		}

		if(StringUtils.isEmpty(dimNumber)) {
			return null;
		}
		// A failed cache lookup is logged with the dimension number and yields null.
		try{
			DimensionBean dimensionBean = (DimensionBean)EpbsModelCacheHelper.get(modelId).getDimension(dimNumber);
			return dimensionBean;
		}catch (Exception ex){
			log.error("emr getEpbsMemberCache fail"+dimNumber,ex);
		}
		return null;
	}


	/**
	 * Returns null for invalid ids or on any exception; convertToMembeList relies on this to fall
	 * back to an empty view number.
	 */
	public static ViewBean getViewById(Long modelId, Long viewId){
		if(! LongUtil.isvalidLong(modelId)){
			return null;
		}
		if(! LongUtil.isvalidLong(viewId)){
			return null;
		}

		try{
			ViewBean viewBean = EpbsModelCacheHelper.get(modelId).getViewById(viewId);
			return viewBean;
		}catch (Exception ex){
			log.error("emr getViewById fail"+viewId,ex);
		}
		return null;
	}

	/**
	 * Copies the business model's dimension ids into a new list; ids are not validated and
	 * exceptions are not caught.
	 */
	public static List<Long> getAllDimIds(Long modelId, Long bizModelId){
		List<Long> dimIds = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getDimensions().stream()
				.collect(Collectors.toList());
		return dimIds;
	}

	/**
	 * 获取关联字段列表
	 * @param modelId
	 * @param bizModelId
	 * @return
	 */
	public static List<BizModelFieldBean> getRelationFileds(Long modelId, Long bizModelId){
		// The empty dimList is returned only for invalid ids. Otherwise, every dimension entry of
		// the business model is cast to BizModelFieldBean, which assumes every entry is one.
		List<BizModelFieldBean> dimList = new ArrayList<>(10);
		if(! LongUtil.isvalidLong(modelId)){
			return dimList;
		}
		if(! LongUtil.isvalidLong(bizModelId)){
			return dimList;
		}

		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		Collection<IBizModelDim>  bizModelDims =  epbsModelCache.getBizModelById(bizModelId).getBizModelDimCollection();
		List<BizModelFieldBean> relationBeans = new ArrayList<>( bizModelDims.size());
		for( IBizModelDim  bizModelDim:bizModelDims ) {
			BizModelFieldBean relationFieldBean = (BizModelFieldBean) bizModelDim;
			relationBeans.add(relationFieldBean);
		}
		return relationBeans;
	}

	/**
	 * 根据关联id列表筛选关联字段
	 * @param list
	 * @param ids
	 * @return
	 */
	public static List<BizModelFieldBean> getRelationFileds(List<BizModelFieldBean> list,List<Long> ids){
		// Keeps the fields whose id is in ids, preserving the order of list. The contains check is
		// linear, so cost is the product of both sizes; null or empty inputs give an empty list.
		List<BizModelFieldBean> result = new ArrayList<>(10);
		if(list==null|| list.size() == 0){
			return result;
		}
		if(ids==null|| ids.size()==0){
			return result;
		}
		for( BizModelFieldBean  relationFieldBean:list ) {

			if(ids.contains(relationFieldBean.getId())){
				result.add(relationFieldBean);
			}
		}
		return result;
	}



	/**
	 * Like getRelationFileds, but only fields whose isMetric() is true are kept.
	 */
	public static List<BizModelFieldBean> getFmoneyRelationFileds(Long modelId, Long bizModelId){
		List<BizModelFieldBean> dimList = new ArrayList<>(10);
		if(! LongUtil.isvalidLong(modelId)){
			return dimList;
		}
		if(! LongUtil.isvalidLong(bizModelId)){
			return dimList;
		}

		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		Collection<IBizModelDim>  bizModelDims =  epbsModelCache.getBizModelById(bizModelId).getBizModelDimCollection();
		List<BizModelFieldBean> relationBeans = new ArrayList<>( bizModelDims.size());
		for( IBizModelDim  bizModelDim:bizModelDims ) {
			BizModelFieldBean relationFieldBean = (BizModelFieldBean) bizModelDim;
			if( relationFieldBean.isMetric()){
				relationBeans.add(relationFieldBean);
			}
		}
		return relationBeans;
	}

	/**
	 * 获取关联字段
	 * @param modelId
	 * @param bizModelId
	 * @param relationId
	 * @return
	 */
	public static BizModelFieldBean getRelationFiled(Long modelId, Long bizModelId,Long relationId){
		// Returns null for an invalid id or when the business model has no entry with this
		// relation id.
		BizModelFieldBean relationFieldBean =null;
		if(! LongUtil.isvalidLong(modelId)){
			return relationFieldBean;
		}
		if(! LongUtil.isvalidLong(bizModelId)){
			return relationFieldBean;
		}
		if(! LongUtil.isvalidLong(relationId)){
			return relationFieldBean;
		}
		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		IBizModelDim  bizModelDim = epbsModelCache.getBizModelById(bizModelId).getBizModelDim(relationId);
		if(bizModelDim!=null) {
			relationFieldBean  = (BizModelFieldBean)bizModelDim;
		}
		return relationFieldBean;
	}

	/**
	 * Unlike the id overload, the relation number is not checked before the lookup; null is
	 * returned when no entry matches.
	 */
	public static BizModelFieldBean getRelationFiled(Long modelId, Long bizModelId,String relationNumber){
		BizModelFieldBean relationFieldBean =null;
		if(!LongUtil.isvalidLong(modelId)){
			return relationFieldBean;
		}
		if(!LongUtil.isvalidLong(bizModelId)){
			return relationFieldBean;
		}

		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		IBizModelDim  bizModelDim = epbsModelCache.getBizModelById(bizModelId).getBizModelDim(relationNumber);
		if(bizModelDim!=null) {
			relationFieldBean  = (BizModelFieldBean)bizModelDim;
		}
		return relationFieldBean;
	}



}
