package kd.epm.emr.business.template.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.var.DefaultVar;
import kd.epm.emr.common.enums.SysPropEnum;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.model.f7.F7VarEnum;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyEntry;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * Nearly every default returns null or does nothing. Callers must expect null from any lookup an
 * implementation does not override.
 */
public interface ITemplateMemberService {

	/**
	 * 获取模型id
	 * @return modelId
	 */
	Long getModelId();

	void setModelId(Long modelId);

	/**
	 * 获取模型内所有维度
	 * @return
	 */
	default List<IDimension> getAllDims(Long bizModelId){
		// The default returns null, not an empty list.
		return null;
	}
	
	/**
	 * 获取维度实体
	 * @param dimNumber 维度编码
	 * @return
	 */
	default IDimension getDimension(String dimNumber){
		return null;
	}

	/**
	 * 获取成员对象
	 * @param dimNumber       维度编码
	 * @param dimMemberNumber 成员编码
	 * @param dimMemberId     成员id
	 * @return
	 */
	default IDimensionMember getDimMember(String dimNumber, String dimMemberNumber, Long dimMemberId){
		return null;
	}

	/**
	 * 获取指定视图下的成员对象
	 * @param dimNumber
	 * @param dimMemberNumber 可能为空
	 * @param dimMemberId     可能为空
	 * @param viewId
	 * @return
	 */
	default IDimensionMember getDimMember(String dimNumber, String dimMemberNumber, Long dimMemberId,
			Long viewId){
		return null;
	}

	/**
	 * 返回公式引用的属性实体编码
	 * @return
	 */
	default String getPropertyEntity(){
		return null;
	}

	/**
	 * 获取所有属性
	 * @param dimNumbers 维度number为空则获取所有属性
	 * @return 维度属性
	 */
	default List<PropertyEntry> getAllPropertys(List<String> dimNumbers){
		return null;
	}

	/**
	 * 获取指定属性值id
	 * @param dimNumber     维度编码
	 * @param propNumber    属性编码
	 * @param propValueId   属性值ID
	 * @return
	 */
	default PropertyValueEntry getPropertyValue(String dimNumber, String propNumber, Long propValueId){
		return null;
	}
	
	/**
	 * 获取指定成员的属性值
	 * @param dimNumber           维度编码
	 * @param viewMemNumbers      视图-成员编码
	 * @return                    Map<成员编码 属性名>
	 */
	default Map<String, Map<String, String>> getMemberPropValues(String dimNumber, Set<Pair<String, String>> viewMemNumbers){
		return null;
	}
	
	/**
	 * 获取指定成员的系统属性值
	 * @param dimNumber           维度编码
	 * @param viewMemNumbers      视图-成员编码
	 * @param sysProps            指定属性
	 * @return
	 */
	default Map<String, Map<String, String>> getMemberPropValues(String dimNumber, Set<Pair<String, String>> viewMemNumbers, Set<SysPropEnum> sysProps){
		return null;
	}

	/**
	 * 获取视图
	 * @param dimNumber
	 * @param viewNumber
	 * @return
	 */
	default Long getViewId(String dimNumber, String viewNumber){
		return null;
	}

	default ViewBean getView(Long viewId){
		return null;
	}

	/**
	 * 获取成员
	 * @param quoteType
	 * @param dimNumber
	 * @param memberNumber
	 * @param viewIdOrNumber 视图id or number
	 * @return
	 */
	default IBaseEntry getMemberEntry(QuoteTypeEnum quoteType,String dimNumber, String memberNumber, Object viewIdOrNumber){
		// No member id is passed, so lookup relies on the number. buildView returns null for
		// unsupported inputs, which means no view.
		return getMemberEntry(quoteType,dimNumber,memberNumber,null,buildView(viewIdOrNumber));
	}
	default IBaseEntry getMemberEntry(QuoteTypeEnum quoteType,String dimNumber, String memberNumber,Long memberId, Pair<Long, String> view){
		IBaseEntry entry = null;
		// Switching on a null quoteType throws NullPointerException. A type without a case returns
		// null.
		switch(quoteType){
		case MEMBER:
			if( null != view){
				// view.p1 is used when IDUtils accepts it; otherwise the view is resolved from its
				// number p2.
				Long viewId = (IDUtils.isNotNull(view.p1))? view.p1: getViewId(dimNumber,view.p2);
				entry = getDimMember(dimNumber, memberNumber, memberId, viewId);
			}else{
				entry = getDimMember(dimNumber, memberNumber, memberId);
			}
			break;
		case PROPERTY:
			// For properties, memberNumber is passed as the property number and memberId as the
			// property value id.
			entry = getPropertyValue(dimNumber, memberNumber, memberId);
			break;
		case VAR:
			// VAR ignores every argument and always returns a new current-variable entry.
			return new DefaultVar(F7VarEnum.Cur.getId(), F7VarEnum.Cur.getName().toString(), F7VarEnum.Cur.getNumber());
		}
		return entry;
	}

	/**
	 * Examples: a Long accepted by IDUtils gives (id, null), "v1" gives (null, "v1"), and an
	 * Integer or null gives null. Any String counts, even an empty one.
	 */
	default Pair<Long, String> buildView(Object viewIdOrNumber){
		if(viewIdOrNumber instanceof Long && IDUtils.isNotNull((Long) viewIdOrNumber)){
			return Pair.onePair((Long)viewIdOrNumber, null);
		}else if(viewIdOrNumber instanceof String){
			return Pair.onePair(null, (String)viewIdOrNumber);
		}
		return null;
	}
	
	default Map<Long, BizModelBean> getBizModelMap(){
		return null;
	}

	default Long getBizModelId(String bizModelNumber){
		return null;
	}

	default BizModelBean getBizModel(Long bizModelId){
		return null;
	}

	default BizModelBean getRelationModel(Long bizModelId){
		return null;
	}

	default BizModelBean getRelationModel(String bizNum){
		return null;
	}
	
	/**
	 * 查找单个维度成员
	 * @param dim 需要选择成员的维度模型
	 * @param f7parames 特殊过滤的视图参数
	 * @param callBack 回调结果
	 * @param formView 弹出页面
	 */
	default void openSingleF7(IDimension dim, MemberF7Parameter f7parames, CloseCallBack callBack, IFormView formView){
		
	}

	/**
	 * f7（单选或多选）弹窗返回的回调结果
	 * @param actionId
	 * @param returnData(二选一)：
	 * 			多选：List<Map<String, String>> 结果信息集合
	 * 			单选：Object ：Long成员id/String成员number
	 * @return Pair<维度编码，返回信息> 假如未检测到具体数值则为空
	 */
	default Pair<String, List<Map<String, String>>> f7ClosedCallBack(String actionId, Object returnData){
		return null;
	}

	/**
	 * 返回选中的数据
	 * @param members
	 * @return
	 */
	default String getMultiF7Results(List<Map<String, String>> members){
		return null;
	}
	
	/**
	 * 获取查找框所需参数
	 * @param dimensionId
	 * @return
	 */
	default MemberF7Parameter getMemberF7Parameter(long dimensionId)
	{
		return null;
	}
	
	/**
	 * 获取查找框所需参数
	 * @param dimNumber
	 * @return
	 */
	default MemberF7Parameter getMemberF7Parameter(String dimNumber){
		return null;
	}
	
	/**
	 * 获取查找框所需参数
	 */
	default MemberF7Parameter getMemberF7Parameter(String dimNum, String fieldNum, long dimBizModelId){
		return null;
	}
}
