/*
 * Validates and routes cell edits posted from the spreadsheet before they are applied.
 * beforeMulUpdateCellValue groups posted values by data area through groupUpdateValues, which
 * lazily builds the area maps with initDataAreaSettings. It then runs each area's verification
 * strategy, restores rejected cells to their sheet values and removes them from the posted data,
 * and shows tips. It also stores per-area dimension-field-to-member-id maps that getDimMemId and
 * getDimMember read later. The modified flag stays true once set, unless setModified resets it.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.verify.DataVerifyResult;
import kd.epm.emr.business.report.verify.VerificationStrategy;
import kd.epm.emr.business.report.verify.VerificationStrategyFactory;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.RangeModel;

/**
 * 主要实现区域更新值校验等
 */
public class ReportCellUpdateService {
	/** 模版表格的Sheet（一个模版只一个Sheet） */
    private ISheetManager sm;
    /**
     * Supplies the model id and the verification-strategy context.
     */
    private ReportContext ctx;
    /** 单个更新 */
    private Consumer<Map<String, Object>> consumer;
    /** 多更新 */
    private Consumer<Boolean> multiUpdateConsumer;
    /** 模型是否发生变化 */
    private boolean isModified=false;
    /**
     * Receives true at the end of beforeMulUpdateCellValue whenever the modified flag is set.
     */
    private Consumer<Boolean> modifiedConsumer;
    
    /** 取值范围分组，key：DataRangeId 区域ID */
    private Map<String, IDataAreaSetting> areaSettingMap;
    /**
     * Per area id, the area's own range followed by its float row and float column ranges. Used to
     * map a row/column to its area.
     */
    private Map<String, List<RangeModel>> groupRangeModelMap;
    
    /** 存放取值范围与视图多维转换关系的信息，要不然每次都要多次进行转换 */
    private Map<String, Map<String, Map<String, Long>>> dimFieldMemMap;
    
    /** 主表单，弹出提示用的 */
    private IFormView formView;
    
    /**
     * The area maps stay null until initDataAreaSettings runs on the first non-empty update.
     */
    public ReportCellUpdateService(ISheetManager sm
    		, ReportContext ctx
    		, IFormView formView
            , Consumer<Map<String, Object>> consumer
    		, Consumer<Boolean> multiUpdateConsumer
    		, Consumer<Boolean> modifiedConsumer) {
    	this.sm = sm;
        this.ctx = ctx;
        this.formView = formView;
        this.consumer = consumer;
        this.multiUpdateConsumer = multiUpdateConsumer;
        this.modifiedConsumer = modifiedConsumer;
        // Filled per area by beforeMulUpdateCellValue; it starts empty, so member lookups return
        // null until an update has been verified.
        this.dimFieldMemMap=new HashMap<>(16);
    }

    public Consumer<Map<String, Object>> getConsumer() {
        return consumer;
    }

    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean modified) {
        isModified = modified;
    }
    
    public IFormView getFormView() {
		return formView;
	}

	public ISheetManager getSm() {
		return sm;
	}
	
	public void beforeMulUpdateCellValue(NotifyEvent e) {
		SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
		// A missing payload leaves the flags, callbacks and sheet untouched.
		if (data == null) {
			return;
		}
		// 判断是否一次性处理大量数据，前台控制是否立即保存
		multiUpdateConsumer.accept(CollectionUtils.isNotEmpty(data.getValues()) && data.getValues().size() > 1);

		//值分组
		Map<String, List<Map<String, Object>>> updateValuesGroup = groupUpdateValues(data);

		//提示
		List<String> tips = new ArrayList<>(16);
		// Collects rejected cell maps across all areas so they can be removed from the posted data
		// in one pass.
		Set<Map<String,Object>> clearSet = new HashSet<>(data.getValues().size());
		//更新值校验
		updateValuesGroup.forEach((k,v)->{
			IDataAreaSetting areaSetting = this.areaSettingMap.get(k);
			if(areaSetting != null){
				//获取校验策略
				VerificationStrategy strategy = VerificationStrategyFactory.getStrategy(
						ctx, sm, areaSetting, false);

				//更新值校验
				DataVerifyResult dataVerifyResult = strategy.verifyUpdateValues(v, !isModified());
				//是否被改变
				if(dataVerifyResult.isModified()){
					// Only ever raises the flag here; verification never clears it.
					this.setModified(true);
				}

				//提示信息收集
				tips.addAll(dataVerifyResult.getTips());
				
				//需清除的数据恢复为原值
				dataVerifyResult.getClearCellValues().forEach(m->{
					// The rejected cell's value is replaced by the sheet's current value (null if
					// the cell does not exist) and pushed to the single-update consumer.
					Object oldVal = getOldVal(getRow(m),getCol(m),sm.getSheet());
					putValue(m, oldVal);
					this.getConsumer().accept(m);
				});
				
				//设置dimvalueMap
				this.dimFieldMemMap.put(areaSetting.getAreaRangeId(),(Map)dataVerifyResult.getDimFieldMemMap());
				clearSet.addAll(dataVerifyResult.getClearCellValues());
			}
		});
		
		//移出不可更新的数据
		if(CollectionUtils.isNotEmpty(clearSet)){
			// Rejected cells are removed, so they are not passed on with the posted data.
			data.getValues().removeIf(m->clearSet.contains(m));
		}

		// Tips are shown before the modified callback fires.
		showTips(tips);

		if(this.isModified()){
			this.modifiedConsumer.accept(true);
		}

	}
	
	/**
	 * One tip is shown as is. Two or more are replaced by a single generic message. Nothing is
	 * shown without a form view.
	 */
	public void showTips(List<String> tips) {
		if(this.getFormView() != null && CollectionUtils.isNotEmpty(tips)){
			if(tips.size() == 1){
				this.getFormView().showTipNotification(tips.get(0));
			}else{
				this.getFormView().showTipNotification(ResManager.loadKDString("已自动清除数据类型不符的数据，请检查。",
						"AbstractReportProcessPlugin_2", "epm-emr-formplugin"));
			}
		}
	}
	
	/**
	 * Runs its body only once per instance; each area setting is keyed by its area range id in
	 * both maps.
	 */
	public void initDataAreaSettings(){
		/**
		 * groupRangeModelMap、areaSettingMap 应该是一一对应关系
		 * 一个取值范围、一组浮动区域
		 */
		if(this.groupRangeModelMap == null || this.areaSettingMap == null){
			// Both maps are rebuilt together so they always hold the same keys.
			this.areaSettingMap = new HashMap<>(16);
			this.groupRangeModelMap = new HashMap<>(16);
			this.sm.getAreaRanges().forEach(m->{
				List<RangeModel> rangeModels = new ArrayList<>(16);
				//添加取值范围
				rangeModels.add(new RangeModel(m.getAreaRange()));
				//添加浮动行域(主行域)
				rangeModels.addAll(m.getFloatRangeModels(true));
				//添加浮动列域(主列域)
				rangeModels.addAll(m.getFloatRangeModels(false));
				
				this.groupRangeModelMap.put(m.getAreaRangeId(), rangeModels);
				this.areaSettingMap.put(m.getAreaRangeId(), m);
			});
		}
	}

	/**
	 * Formula cells and null values are skipped. Each remaining cell goes to the first area whose
	 * ranges contain it. Groups keep the order in which areas are first hit.
	 */
	public Map<String,List<Map<String,Object>>> groupUpdateValues(SpreadPostDataInfo data){
		Map<String,List<Map<String,Object>>> updateValuesGroup = new LinkedHashMap<>(16);
		if(data != null && CollectionUtils.isNotEmpty(data.getValues())){
			//初始化数据区域
			initDataAreaSettings();
			
			data.getValues().forEach(m->{
				int r = getRow(m);//行
				int c = getCol(m);//列
				
				Cell cell = this.sm.getSheet().getCell(r,c,false);
				// Formula cells, including designed currency formulas, are never grouped or
				// verified.
				if(cell!=null&&cell.hasFormula()) {//有公式的单元格不被更改。（包括货币的设计公式）
					return;//相当于forEach的continue
				}
				if(getValue(m) == null) {
					return;
				}
				//取值范围映射行列数据
				Optional<Map.Entry<String, List<RangeModel>>> optional = groupRangeModelMap.entrySet().stream()
						.filter(p->p.getValue().stream().anyMatch(rm->rm.checkIsInArea(r, c)))
						.findFirst();
				//满足条件，加入更新序列
				if(optional.isPresent()){
					// When ranges of several areas overlap a cell, the area found first in the
					// HashMap iteration wins.
					updateValuesGroup.computeIfAbsent(optional.get().getKey(), v->new ArrayList<>(16)).add(m);
				}else if(!isModified()){
					// Cells outside every area are not verified, but a value differing from the
					// sheet still marks the model modified. Once modified, the comparison is
					// skipped.
					if(!compareObject(r, c, this.getSm().getSheet(), getValue(m))){
						this.setModified(true);
					}
				}
			});
		}
		return updateValuesGroup;
	}
	
	public static int getRow(Map<String, Object> cellValue) {
		// Expects an integer under "r"; a missing key fails on unboxing.
		return (int) cellValue.get("r");
	}
	
	public static int getCol(Map<String, Object> cellValue) {
		// Expects an integer under "c"; a missing key fails on unboxing.
		return (int) cellValue.get("c");
	}
	
	public static Object getValue(Map<String, Object> cellValue) {
		return cellValue.get("v");
	}
	
	public static void putValue(Map<String, Object> cellValue,Object value) {
		cellValue.put("v", value);
	}
	
	public static Object getOldVal(int r,int c,ISheet sheet) {
		Object oldVal = null;
		// Passing false to getCell means a missing cell yields null.
		Cell cell = sheet.getCell(r,c,false);
		if(cell != null) {
			oldVal = cell.getValue();
		}
		return oldVal;
	}
	
	 public static boolean compareObject(int r,int c, ISheet sheet,Object uValue){
		Object oldVolue = getOldVal(r,c,sheet);
	    // Compares the sheet's current value with the posted one; a missing cell counts as a null
	    // old value.
	    return SpreadDataModelUtil.compareObject(oldVolue, uValue);
	}
	 
	/**
	 * 获取维度对应的成员ID
	 * @param areaRangeId
	 * @param fieldNum
	 * @param inputValue
	 * @return
	 */
	public Long getDimMemId(String areaRangeId,String fieldNum,String inputValue) {
		Long id=null;
		// The lookup runs area id, then field number, then input text; it yields null when any
		// level is missing.
		Map<String, Map<String,Long>> map=this.dimFieldMemMap.get(areaRangeId);
		if(map!=null) {
			Map<String,Long> fieldMap=map.get(fieldNum);
			if(fieldMap!=null) {
				id=fieldMap.get(inputValue);
			}
		}
		return id;
	}
	
	/**
	 * 获取维度对应的成员
	 * @param areaRangeId
	 * @param fieldNum
	 * @param dimNum
	 * @param inputValue
	 * @return
	 */
	public IDimMember getDimMember(String areaRangeId,String fieldNum,String dimNum,String inputValue) {
		IDimMember dimMember=null;
		Long id=getDimMemId(areaRangeId,fieldNum,inputValue);
		// A member is built only for an id that IDUtils.isNotNull accepts; otherwise null is
		// returned.
		if(IDUtils.isNotNull(id)) {
			dimMember=FloatLogicHelper.memberIdToDimMember(ctx.getModelId(), dimNum, id);
		}
		return dimMember;
	}
	 
}
