package kd.epm.emr.business.template.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.model.TemplateSheet;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.epbs.common.model.bean.BaseBean;

/**
 * Generic methods take a Class<T> or a T and return results typed as that TemplateInfo subtype.
 * Models can be fetched by class, by entity name or from an info already loaded.
 */
public interface ITemplateService {

	/**
	 * 更新模板分类
	 * @param entityNumber
	 * @param templateIds
	 * @param catalogId
	 */
	void updateTemplateCatalog(String entityNumber, Collection<Long> templateIds, Long catalogId);

	/**
	 * 保存模板
	 * @param templateInfo
	 * @param memberQuotes
	 */
	<T extends TemplateInfo> void saveTemplate(T templateInfo, List<TemplateMemberQuote> memberQuotes);

	/**
	 * 删除模板
	 * @param clazz
	 * @param ids
	 */
	<T extends TemplateInfo> void deleteTemplate(Class<T> clazz, Collection<Long> ids);
	/**
	 * 获取简单模板信息
	 * @param clazz
	 * @param id
	 * @return
	 */
	<T extends TemplateInfo> T getSimpleTemplateInfo(Class<T> clazz, Long id);
	/**
	 * 获取模板相关信息
	 * @param clazz
	 * @param id
	 * @param isCheck
	 * @return
	 */
	<T extends TemplateInfo> T getTemplateInfo(Class<T> clazz, Long id, boolean isCheck);
	/**
	 * 获取模板信息
	 * @param clazz
	 * @param filters
	 * @return
	 */
	<T extends TemplateInfo> List<T> getSimpleTemplateInfo(Class<T> clazz, QFilter[] filters, String orderBy, int top);
	
	<T extends TemplateInfo> List<T> getSimpleTemplateInfo(Class<T> clazz, String properties, QFilter[] filters, String orderBy, int top);
	
	/**
	 * 获取模板模型
	 * @param clazz
	 * @param id
	 * @return
	 */
	<T extends TemplateInfo> ITemplateModel<T> getTemplateModel(Class<T> clazz,
			Long id);
	
	/**
	 * @param entityName 业务元数据
	 * @param id 模板id
	 * @return
	 */
	<T extends TemplateInfo> ITemplateModel<T> getTemplateModel(String entityName, Long id);
	
	/**
	 * @param templateInfo 模板对象
	 * @return
	 */
	<T extends TemplateInfo> ITemplateModel<T> getTemplateModel(T templateInfo);
	
	/**
	 * 批量获取模板模型
	 * 
	 * @param tempInfos
	 * @return
	 */
	<T extends TemplateInfo> List<ITemplateModel<T>> getTemplateModels(List<T> tempInfos);

	/**
	 * 组装视图和页面维度信息
	 * @param templateModel
	 */
	<T extends TemplateInfo> void loadViewAndPageDimsByQuote(ITemplateModel<T> templateModel);

	/**
	 * TemplateModel创建成员引用对象
	 * @param templateModel
	 * @param sheetManager
	 */
	<T extends TemplateInfo> List<TemplateMemberQuote> buildMemberQuote(ITemplateModel<T> templateModel,
			ISheetManager sheetManager);
	
	/**
	 * 根据模板id获取template编码名称对
	 * @param entityName
	 * @param templateIds
	 * @return
	 */
	 Map<Long, Tuple<String, String>> getTemplateNumberName(String entityName, Collection<Long> templateIds);

	 /**
	  * Takes the same entity name, template ids and selected fields as getTemplateSheet, but
	  * returns the raw DynamicObjectCollection.
	  */
	 DynamicObjectCollection queryTemplateDyns(String entityName, Collection<Long> templateIds, List<String> selectFields);

	 /**
	  * Returns sheets grouped into lists under Long keys.
	  */
	 Map<Long, List<TemplateSheet>> getTemplateSheet(String entityName, Collection<Long> templateIds, List<String> selectFields);
	 
	 /**
	     * 更新模型维度
	     * @param bizModelNumber 业务模型编码
	     * @param entityNumber  元数据编码
	     * @param bizModelId    业务模型id
	     * @param viewId        视图id
	     * @param viewpointMap  模板-维度
	     */
    void updateViewpoint(String bizModelNumber, String entityNumber, Long bizModelId, Long viewId,
			 Map<BaseBean, Tuple<Long, Long>> viewpointMap);
    
    /**
     * 更新模型维度
     * @param bizModelNumber 业务模型编码
     * @param entityNumber  元数据编码
     * @param bizModelId    业务模型id
     * @param viewId        视图id
     * @param viewpointMap  模板-维度
     * @param templateIds  指定模板替换数据
     */
    void updateViewpoint(String bizModelNumber, String entityNumber, Long bizModelId, Long viewId,
	 			 Map<BaseBean, Tuple<Long, Long>> viewpointMap, Set<Long> templateIds);
    /**
     * 根据业务对象获取模板id
     * @param entityNumber
     * @param bizModelId
     * @param dimIds
     * @return
     */
    List<Long> getTemplateIdsByBusinessDomain(String entityNumber, Long bizModelId, Collection<Long> dimIds);

    /**
     * 校验模板引用的维度成员
     * @param memberQuotes
     * @return
     */
    List<String> validateMemberQuote(List<TemplateMemberQuote> memberQuotes);

    /**
     * The default is a no-op, so only an overriding implementation does any work.
     */
    default void clearInvalidQuotes(Long bizModelId){
    }
}
