package kd.epm.emr.business.template.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;

/**
 * Most methods take the quote entity name first, so one service can serve several template
 * entities.
 */
public interface ITemplateMemberQuoteService {

	/**
	 * 保存模板引用信息
	 * @param entityName
	 * @param memberQuotes
	 */
	void saveTemplateMemberQuote(String entityName, List<TemplateMemberQuote> memberQuotes);

	/**
	 * Overload of the save above that also takes a template id.
	 */
	void saveTemplateMemberQuote(String entityName, Long templateId, List<TemplateMemberQuote> memberQuotes);

	/**
	 * 删除模板成员引用
	 * @param entityName
	 * @param ids
	 */
	void deleteTemplateMemberQuote(String entityName, Collection<Long> ids);

	/**
	 * Returns raw rows for any QFilter, whereas the list queries below return built
	 * TemplateMemberQuote objects.
	 */
	DynamicObjectCollection queryTemplateMemberQuote(String entityName, QFilter filter);

	/**
	 * 模板引用的维度成员/往来单位
	 * @param entityName
	 * @param templateIds
	 * @param dimNumbers
	 * @return
	 */
	List<TemplateMemberQuote> queryTemplateMemberQuoteByTemplate(String entityName, Collection<Long> templateIds,
			Collection<String> dimNumbers);

	/**
	 * Same result type as the by-template query, but selected by the given ids. dimNumbers is
	 * passed alongside as in the other queries.
	 */
	List<TemplateMemberQuote> queryTemplateMemberQuoteByMember(String entityName, Collection<Long> ids,
			Collection<String> dimNumbers);

	/**
	 * 获取指定业务模型下的引用成员
	 * @param entityName
	 * @param bizModelIds
	 * @param dimNumbers
	 * @return
	 */
	List<TemplateMemberQuote> queryTemplateMemberQuoteByBizModel(String entityName, Collection<Long> bizModelIds,
			Collection<String> dimNumbers);

	/**
	 * 构建TemplateMemberQuote对象
	 * @param member
	 * @return
	 */
	TemplateMemberQuote buildTemplateMemberQuote(DynamicObject member);

	/**
	 * 维度名称在模板中是否存在
	 * @param entityName
	 * @param templateId
	 * @param dimNumber
	 * @return
	 */
	boolean existMember(String entityName, Long templateId, String dimNumber);

	//复制模板成员引用信息
	void copyMemberQuote(Map<Long,Long> newIdOldIdMap);

	//校验维度字段类型在当前业务模型中是否被引用
	boolean checkFieldHasRefTemplate(long bizModelId, String dimType, long dimId, long dimBizModelId, Collection<String> fieldIds);

	//删除维度字段引用
	void deleteFieldRefTemplate(long bizModelId, String number, long dimId, Collection<String> fieldIds);
}
