/*
 * Builds MemberF7Parameter objects for dimension member pickers, single-select (F7) or
 * multi-select (F8), and opens them through NewF7Utils with a CloseCallBack bound to the plugin
 * and actionId. Both builders sort by longnumber, show number and name, enable views and check
 * permissions, and when filterDC is true they add a filter that hides the member numbered DC in
 * currency dimensions. The public entry points take the model, business model and view ids from a
 * field bean or look them up from a dimension, then delegate to the builders. The beforeF7Select
 * variants reuse the same parameter to attach a fuzzy-search listener to a BasedataEdit instead of
 * opening a dialog, and the convert methods turn member lists into the id-to-range maps the F8
 * builder takes.
 */
package kd.epm.emr.business.analysis.f7;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.analysis.AnalysisGlobalHelper;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.business.member.f7.NewF7FuzzySearchListener;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;

public class EMROpenF7Helper {


   /**
    * Member number that createCurrencyQfilter excludes.
    */
   protected static final String DC = "DC";
   /**
    * 创建F7
    * @param modelId 模型
    * @param bizModelId 业务模型
    * @param dimensionBean 维度bean
    * @param viewBeanIds 对应的视图
    * @param filterDC 是否过滤DC
    * @param selectedMemnberId 当前选中的值
    * @param plugin 插件
    * @param actionId ActionId
    * @return MemberF7Parameter
    */
   protected static MemberF7Parameter createMemberF7Parameter(Long modelId,Long bizModelId,DimensionBean dimensionBean,
                                                              List<Long> viewBeanIds,boolean filterDC,Long selectedMemnberId,AbstractFormPlugin plugin,String actionId){
      // Returns null without opening anything when the model id fails LongUtil.isvalidLong or the
      // dimension is missing.
      if(!LongUtil.isvalidLong(modelId)){
         return null;
      }
      if(dimensionBean ==null){
         return null;
      }

      List<QFilter> qFilters = new ArrayList<>(5);
      if(filterDC){
         QFilter currencyQfilter =createCurrencyQfilter(modelId,dimensionBean);
         if(currencyQfilter!=null){
            qFilters.add(currencyQfilter);
         }
      }
      // The base parameter for this model and dimension comes from AnalysisGlobalHelper; the
      // settings below override it.
      MemberF7Parameter f7Param = AnalysisGlobalHelper.getMemberF7Parameter(modelId,dimensionBean.getId());
      //增加排序
      f7Param.setOrderBy("longnumber");
      f7Param.setShowCustomProperty(false);
      f7Param.setEnableView(true);
      f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
      f7Param.setVerifyPermission(true);
      // Non-leaf members may be chosen, but only one member at a time.
      f7Param.setOnlySelLeaf(false);
      f7Param.setMultiSelect(false);
      // Preselects the given member only if it passes LongUtil.isvalidLong.
      if(LongUtil.isvalidLong(selectedMemnberId)){
         f7Param.setSelectId(selectedMemnberId);
      }
      if(qFilters.size()>0){
         f7Param.addCustomCommFilter(qFilters);
      }
      if(viewBeanIds!=null && viewBeanIds.size()>0){
         f7Param.setViewFilterList(viewBeanIds);
      }
      if(LongUtil.isvalidLong(bizModelId)){
         f7Param.setBizModelId(bizModelId);
      }

      // With a null plugin the dialog is not opened here; callers use this to adjust the returned
      // parameter and open it themselves.
      if(plugin!=null){
         NewF7Utils.openF7(plugin.getView(), f7Param, new CloseCallBack(plugin, actionId));
      }
      return f7Param;

   }
   /**
    * 创建F8
    * @param modelId 模型
    * @param bizModelId 业务模型
    * @param dimensionBean 维度bean
    * @param viewBeanIds 对应的视图
    * @param filterDC 是否过滤DC
    * @param selectedMemberMap 当前选中的值
    * @param plugin 插件
    * @param actionId ActionId
    * @return MemberF7Parameter
    */
   protected static MemberF7Parameter createMemberF8Parameter(Long modelId,Long bizModelId,DimensionBean dimensionBean,
                                                              List<Long> viewBeanIds,boolean filterDC,Map<Long,Integer> selectedMemberMap,AbstractFormPlugin plugin,String actionId){

      // Overload that leaves the range selection unrestricted.
      return createMemberF8Parameter(modelId, bizModelId, dimensionBean, viewBeanIds, filterDC, selectedMemberMap, plugin, actionId,false);
   }

   /**
    * 创建F8
    * @param modelId 模型
    * @param bizModelId 业务模型
    * @param dimensionBean 维度bean
    * @param viewBeanIds 对应的视图
    * @param filterDC 是否过滤DC
    * @param selectedMemberMap 当前选中的值
    * @param plugin 插件
    * @param actionId ActionId
    * @param isOnly 是否是仅对自身
    * @return MemberF7Parameter
    */
   protected static MemberF7Parameter createMemberF8Parameter(Long modelId,Long bizModelId,DimensionBean dimensionBean,
                                                              List<Long> viewBeanIds,boolean filterDC,Map<Long,Integer> selectedMemberMap,AbstractFormPlugin plugin,String actionId,boolean isOnly){
      if(!LongUtil.isvalidLong(modelId)){
         return null;
      }
      if(dimensionBean ==null){
         return null;
      }

      List<QFilter> qFilters = new ArrayList<>(5);
      if(filterDC){
         QFilter currencyQfilter =createCurrencyQfilter(modelId,dimensionBean);
         if(currencyQfilter!=null){
            qFilters.add(currencyQfilter);
         }
      }

      MemberF7Parameter f8Param = AnalysisGlobalHelper.getMemberF7Parameter(modelId,dimensionBean.getId());
      f8Param.setOrderBy("longnumber");
      f8Param.setShowCustomProperty(false);
      f8Param.setEnableView(true);
      f8Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
      // Multi-select; unlike the F7 builder it keeps the leaf-only setting as AnalysisGlobalHelper
      // returned it.
      f8Param.setMultiSelect(true);
      f8Param.setVerifyPermission(true);
      // isOnly limits the range choice to RangeEnum.ONLY and locks it, so the user cannot pick
      // another range.
      if (isOnly) {
         f8Param.setCustRangItems(Collections.singletonList(RangeEnum.ONLY));
         f8Param.setLockRangeSelect(true);
      }
      // Keys are member ids and values their range codes; an empty or null map leaves nothing
      // preselected.
      if(selectedMemberMap!=null && selectedMemberMap.size() > 0){
         f8Param.setSelectIds(selectedMemberMap);
      }
      if(qFilters.size()>0){
         f8Param.addCustomCommFilter(qFilters);
      }
      if(viewBeanIds!=null && viewBeanIds.size()>0){
         f8Param.setViewFilterList(viewBeanIds);
      }
      if(LongUtil.isvalidLong(bizModelId)){
         f8Param.setBizModelId(bizModelId);
      }
      if(plugin!=null){
         NewF7Utils.openF8(plugin.getView(), f8Param, new CloseCallBack(plugin, actionId));
      }
      return f8Param;

   }
   /**
    * 创建DC过滤
    * @param modelId 模型
    * @param dimensionBean 维度bean
    * @return QFilter 过滤器
    */
   protected static QFilter createCurrencyQfilter(Long modelId,DimensionBean dimensionBean){
      QFilter qFilter = null;
      if(!LongUtil.isvalidLong(modelId)){
         return qFilter;
      }
      if(dimensionBean ==null){
         return qFilter;
      }
      // Both the bean's own type and the model cache's type for the dimension number must be
      // Currency; otherwise null is returned and callers add no filter.
      if(dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency) {
         DimTypeEnum dimTypeEnum = EpbsModelCacheHelper.get(modelId).getDimTypeEnumByDimNumber(dimensionBean.getNumber());
         if(DimTypeEnum.Currency == dimTypeEnum) {
            // Hides only the member whose number equals DC.
            qFilter = new QFilter("number", "!=",DC);
         }
      }
      return qFilter;
   }

   /**
    * 常用的方法
    * @param fieldBean 字段
    * @param isSingleF7 是否单选
    * @param selectedMemberMap 当前选中的值
    * @param plugin 插件
    * @param actionId ActionId
    */
   public static void openDimensionByField(IBizModelDim fieldBean, boolean isSingleF7, Map<Long, Integer> selectedMemberMap, AbstractFormPlugin plugin, String actionId) {
      openDimensionByField(fieldBean,isSingleF7,selectedMemberMap,plugin,actionId,false);
   }

   public static void openDimensionByField(IBizModelDim fieldBean, boolean isSingleF7, Map<Long, Integer> selectedMemberMap, AbstractFormPlugin plugin, String actionId,boolean isMultSelect) {
      if(plugin==null || fieldBean==null){
         return;
      }
      DimensionBean dimensionBean =  fieldBean.getDimensionBean();
      if(dimensionBean == null){
         return;
      }
      if(isSingleF7){
         // With a non-null but empty map, findFirst yields null; with a LinkedHashMap, the first
         // inserted entry becomes the preselected member.
         Long selectedMemnberId =0L;
         if(selectedMemberMap!=null){
            selectedMemnberId = selectedMemberMap.keySet().stream().findFirst().orElse(null);
         }
         // Passes a null plugin so the parameter comes back unopened, which lets permission checks
         // be switched off for field-manager fields before the dialog opens below.
         MemberF7Parameter f7Param = EMROpenF7Helper.createMemberF7Parameter(fieldBean.getModeId(),fieldBean.getBizModelBean().getId(),dimensionBean,fieldBean.getViewIds(),true,selectedMemnberId,null,actionId);
         if (fieldBean.isFromFieldManager()) {
            if (null != f7Param) {
               f7Param.setVerifyPermission(false);
            }
         }
         NewF7Utils.openF7(plugin.getView(), f7Param, new CloseCallBack(plugin, actionId));
      }else{
         // The isMultSelect flag lands in the isOnly parameter, so true restricts and locks the
         // range choice to ONLY.
         MemberF7Parameter f7Param = EMROpenF7Helper.createMemberF8Parameter(Long.valueOf(fieldBean.getModeId()),fieldBean.getBizModelBean().getId(),dimensionBean,fieldBean.getViewIds(),true,
               selectedMemberMap,null,actionId, isMultSelect);
         if (fieldBean.isFromFieldManager()) {
            if (null != f7Param) {
               f7Param.setVerifyPermission(false);
            }
         }
         NewF7Utils.openF8(plugin.getView(), f7Param, new CloseCallBack(plugin, actionId));
      }
   }

   public static void beforeF7SelectByField(BasedataEdit bs, IBizModelDim fieldBean) {
      if(bs==null || fieldBean == null){
         return;
      }
      DimensionBean dimensionBean =  fieldBean.getDimensionBean();
      if(dimensionBean == null){
         return;
      }
      // Selected id 0L and no action id, because the parameter only drives fuzzy search and never
      // opens a dialog.
      MemberF7Parameter f7Param = EMROpenF7Helper.createMemberF7Parameter(fieldBean.getModeId(),fieldBean.getBizModelBean().getId(),dimensionBean,fieldBean.getViewIds(),true,0L,null,null);
      if(f7Param!=null){
         NewF7FuzzySearchListener instance = NewF7FuzzySearchListener.getInstance(f7Param);
         bs.addBasedataFuzzySearchListener(instance);
      }
   }

   /**
    * Returns without action for a null plugin or an invalid dimension id.
    */
   public static void openDimensionByDimensionId(Long modelId, Long dimensionId, boolean isSingleF7, Map<Long, Integer> selectedMemberMap, AbstractFormPlugin plugin, String actionId) {
      if(plugin==null || !LongUtil.isvalidLong(dimensionId)){
         return;
      }
      DimensionBean dimensionBean =  AdanalyticsModelHelper.getDimensionById(modelId,dimensionId);
      if(dimensionBean==null){
         return;
      }
      // Uses 0L as the business model id, both for the view lookup and for the parameter.
      openDimension(modelId, 0L,dimensionBean,isSingleF7,selectedMemberMap,plugin,actionId);
   }

   public static void openDimension(Long modelId, Long bizModelId, DimensionBean dimensionBean, boolean isSingleF7,
                                    Map<Long, Integer> selectedMemberMap, AbstractFormPlugin plugin, String actionId) {
      if(plugin == null || dimensionBean == null){
         return;
      }

      // View ids are looked up once and passed to whichever builder is chosen.
      List<Long> viewBeanIds = AdanalyticsModelHelper.getDomainViewCollectionByDim(modelId,bizModelId,dimensionBean.getId());
      if(isSingleF7){
         Long selectedMemnberId =0L;
         if(selectedMemberMap!=null){
            selectedMemnberId = selectedMemberMap.keySet().stream().findFirst().orElse(null);
         }
         // The plugin is passed through, so the builder opens the dialog itself and the returned
         // parameter is not needed.
         EMROpenF7Helper.createMemberF7Parameter(modelId,bizModelId,dimensionBean,viewBeanIds,true,selectedMemnberId,plugin,actionId);
      }else{
         EMROpenF7Helper.createMemberF8Parameter(modelId,bizModelId,dimensionBean,viewBeanIds,true,selectedMemberMap,plugin,actionId);
      }
   }

   /**
    * Uses the same filters and views as openDimension, but the result becomes the edit's
    * fuzzy-search listener.
    */
   public static void beforeF7Select(BasedataEdit bs, Long modelId, Long bizModelId, DimensionBean dimensionBean) {
      if(bs==null || dimensionBean == null){
         return;
      }

      List<Long> viewBeanIds = AdanalyticsModelHelper.getDomainViewCollectionByDim(modelId,bizModelId,dimensionBean.getId());
      MemberF7Parameter f7Param = EMROpenF7Helper.createMemberF7Parameter(modelId,bizModelId,dimensionBean,viewBeanIds,true,0L,null,null);
      if(f7Param!=null){
         NewF7FuzzySearchListener instance = NewF7FuzzySearchListener.getInstance(f7Param);
         bs.addBasedataFuzzySearchListener(instance);
      }
   }

   public static Map<Long, Integer> convertByEmrDefaultDimMember(List<EmrDefaultDimMember> selectedMemberList) {
      // Always returns a non-null map, which is empty for null or empty input.
      Map<Long, Integer> selectedMemberMap = new LinkedHashMap<>(1);
      if(selectedMemberList!=null && selectedMemberList.size()>0){
         selectedMemberMap = new LinkedHashMap<>(selectedMemberList.size());
         // LinkedHashMap keeps list order, so the first member becomes the single-select default
         // in openDimension; a repeated id keeps its first position but takes the later scope.
         for(EmrDefaultDimMember member:selectedMemberList){
            selectedMemberMap.put(member.getId(),member.getScope());
         }
      }
      return selectedMemberMap;
   }
   public static Map<Long, Integer> convertByMemberDisplayInfo(List<MemberDisplayInfo> selectedMemberList) {
      Map<Long, Integer> selectedMemberMap = new LinkedHashMap<>(1);
      if(selectedMemberList!=null && selectedMemberList.size()>0){
         selectedMemberMap = new LinkedHashMap<>(selectedMemberList.size());
         // Same conversion as above, reading the range from getRange instead of getScope.
         for(MemberDisplayInfo member:selectedMemberList){
            selectedMemberMap.put(member.getId(),member.getRange());
         }
      }
      return selectedMemberMap;
   }
}
