/*
 * Holds a template's sheet, its filter view and its list of data-area settings, plus a lazily
 * created map of extra user objects, and is written and read by Jackson through the named custom
 * serializer and deserializer. Most methods walk areaRanges in list order: finding the area or
 * float info covering a cell, merging common and filter page-dimension entries across areas under
 * keys from TemplateProcessHelper.getMergePageKey, copying one area's common page members to the
 * others, and pushing filter-view dimensions into the areas they relate to. Areas are matched with
 * each other by getAreaRange and with filter dimensions by getOriginalAreaRange.
 */
package kd.epm.emr.business.template.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.helper.FloatInfoHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.serializer.SheetManagerDeserializer;
import kd.epm.emr.business.template.serializer.SheetManagerSerializer;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.RangeModel;

/**
 *
 * 用于保存及管理模板信息
 */
@JsonSerialize(using = SheetManagerSerializer.class)
@JsonDeserialize(using = SheetManagerDeserializer.class)
public class SheetManager implements ISheetManager {

	private static final long serialVersionUID = -3290820211595208978L;
	private ISheet sheet = new Sheet();
	private FilterView filterView = null;
	/**
	 * Starts empty, but the constructor and setter may store null; only replaceAreaRange checks
	 * for null, the other methods iterate the list directly.
	 */
	private List<IDataAreaSetting> areaRanges = new ArrayList<>();
	/**
	 * Created on the first putUserObject; until then getUserObject returns null for every key.
	 */
	private Map<String, Object> userObject;
	
	public SheetManager() {
	}

	public SheetManager(ISheet sheet, FilterView filterView, List<IDataAreaSetting> areaRanges) {
		super();
		this.sheet = sheet;
		this.filterView = filterView;
		this.areaRanges = areaRanges;
	}

	@Override
	public ISheet getSheet() {
		return sheet;
	}

	@Override
	public void setSheet(ISheet sheet) {
		this.sheet = sheet;
	}

	@Override
	public void setAreaRanges(List<IDataAreaSetting> areaRanges) {
		this.areaRanges = areaRanges;
	}

	@Override
	public List<IDataAreaSetting> getAreaRanges() {
		return areaRanges;
	}

	@Override
	public void addAreaRange(IDataAreaSetting areaRange) {
		areaRanges.add(areaRange);
	}
	
	@Override
	public void replaceAreaRange(IDataAreaSetting old , IDataAreaSetting areaSetting) {
		if (areaRanges != null) {
			if (old != null) {
				// Every entry with an equal area-range string is removed, duplicates included, and
				// the new setting is appended at the end; either argument may be null.
				areaRanges.removeIf(m -> m.getAreaRange().equals(old.getAreaRange()));
			}			
			if (areaSetting != null) {
				areaRanges.add(areaSetting);
			}
		}
	}
	@Override
	public boolean hasAreaRange() {
		return CollectionUtils.isNotEmpty(areaRanges);
	}

	@Override
	public boolean hasFloatAreaRange() {		
		// True when any area is a relation area or has float infos for either flag value.
		return hasAreaRange() && areaRanges.stream().anyMatch(m-> CollectionUtils.isNotEmpty(m.getFloatInfos(true))
				 || m.isRelation() || CollectionUtils.isNotEmpty(m.getFloatInfos(false)));
	}
	
	@Override
	public FilterView getFilterView() {
		return filterView;
	}

	@Override
	public void setFilterView(FilterView filterView) {
		this.filterView = filterView;
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getUserObject(String key) {
		if (userObject == null) {
			return null;
		}
		// Unchecked cast: a value of the wrong type fails with ClassCastException at the caller's
		// assignment, not here.
		return (T)userObject.get(key);
	}

	@Override
	public void putUserObject(String key, Object val) {
		if (userObject == null) {
			userObject = new HashMap<>();
		}
		userObject.put(key, val);
	}

	@Override
	public FloatCellInfo getFloatCellInfo(int row, int col) {
		FloatCellInfo floatCellInfo = null;
		// For the first area whose full range holds the cell, a relation area yields a new
		// FloatCellInfo; a non-relation area yields floatCellInfo, which is null at that point
		// because any earlier non-null float match already returned. Cells outside an area's full
		// range are tried against its float infos, flag true first, then false.
		for (IDataAreaSetting m : getAreaRanges()) {
			// 扩展区域和完整区域相同会冲突，这里优先判断是否在完整区域里
			RangeModel dataRange = new RangeModel(m.getAreaRange());
			if (dataRange.checkIsInArea(row, col)) {
				if (m.isRelation()) {
					return new FloatCellInfo(row, col, m);
				} else {
					//如果匹配完整区域之后又匹配到扩展区域，可能是行列数量改变引起数据区域分割为两个，而扩展区不在命中区
					return floatCellInfo;
				}
			} else {
				floatCellInfo = FloatInfoHelper.getFloatCellInfo(m, true, row, col);
				if (floatCellInfo == null) {
					floatCellInfo = FloatInfoHelper.getFloatCellInfo(m, false, row, col);
				}
				if (floatCellInfo != null) {
					return floatCellInfo;
				}
			}
		}
		return null;
	}

	@Override
	public void syncCommonPages(Long modelId, IDataAreaSetting areaSetting) {
		if (areaSetting != null) {
			Map<String, IPageDimensionEntry> pageEntryMap = new HashMap<>(16);
			// Keys the given area's common or filter entries by merge key; a later entry with the
			// same key overwrites an earlier one.
			areaSetting.getPagemembentry().stream().filter(e -> e.isCommonOrFilterDim()).forEach(e -> {
				pageEntryMap.put(
						TemplateProcessHelper.getMergePageKey(modelId, areaSetting.getBizModelNum(), e), e);
			});
			// 如果当前激活数据区页成员有修改，则需要同步修改公用页的成员
			if (!pageEntryMap.isEmpty()) {
				for (IDataAreaSetting as : areaRanges) {
					// The source area is skipped by comparing area-range strings; in every other
					// area each common or filter entry with a matching key takes the source
					// entry's members, view number and view id.
					if (!as.getAreaRange().equals(areaSetting.getAreaRange())) {
						for (IPageDimensionEntry pe : as.getPagemembentry()) {
							IPageDimensionEntry commonPe;
							if (pe.isCommonOrFilterDim() && (commonPe = pageEntryMap
									.get(TemplateProcessHelper.getMergePageKey(modelId, as.getBizModelNum(), pe))) != null) {
								pe.setMembers(commonPe.getMembers());
								pe.setViewNumber(commonPe.getViewNumber());
								pe.setViewId(commonPe.getViewId());
							}
						}
					}
				}
			}
		}
	}

	@Override
	public List<String> getCommonPageDims(boolean isUnion) {
		return getCommonPageDims(isUnion, true);
	}
	
	@Override
	public List<String> getCommonPageDims(boolean isUnion,boolean includeFilterDim) {
		// A single area's list is returned as it is. Otherwise dimensions are unioned in
		// first-seen order and, when isUnion is false, intersected; areas {A,B} and {B,C} give
		// [A,B,C] or [B].
		if (areaRanges.size() == 1) {
			return areaRanges.get(0).getCommonPageDims(includeFilterDim);
		}
		Set<String> dims = new LinkedHashSet<>(16);
		areaRanges.forEach(as -> dims.addAll(as.getCommonPageDims(includeFilterDim)));
		if (!isUnion) {
			areaRanges.forEach(as -> dims.retainAll(as.getCommonPageDims(includeFilterDim)));
		}
		return new ArrayList<>(dims);
	}

	/**
	 * 获取当前模板关联的公用页信息
	 */
	@Override
	public Map<String, IPageDimensionEntry> getMergedPageEntries(Long modelId, boolean isAddBizModelNum) {
		Map<String, IPageDimensionEntry> mergedPageEntries = new LinkedHashMap<>(16);
		for (IDataAreaSetting as : areaRanges) {
			for (IPageDimensionEntry pe : as.getPagemembentry()) {
				if (pe.isCommonOrFilterDim()) {
					String key = TemplateProcessHelper.getMergePageKey(modelId, as.getBizModelNum(), pe); 
					// The first area with a key contributes a deep copy, so later edits leave the
					// area's own entry untouched, and only that copy may get a bizModelNum; every
					// area sharing the key adds its original range to the copy's relatedAreas.
					IPageDimensionEntry entry = mergedPageEntries.get(key);
					if(entry == null) {
						entry = (IPageDimensionEntry) ObjectSerialUtil.deepCopy(pe);
						if(isAddBizModelNum && entry.isRelationField()) {
							entry.setBizModelNum(as.getBizModelNum());
						}
						mergedPageEntries.put(key, entry);
					}
					entry.getRelatedAreas().add(as.getOriginalAreaRange());
				}
			}
		}
		return mergedPageEntries;
	}

	@Override
	public Map<String, IPageDimensionEntry> getMergedPageEntries(Long modelId) {
		return getMergedPageEntries(modelId, false);
	}
	
	/**
	 * 获取该维度的公用页维度成员
	 * @param fieldNum 该维度关联的字段
	 */
	@Override
	public IPageDimensionEntry getCommonPageEntry(Long modelId, String dimNum, String fieldNum, String bizModelNum) {
		// The key built from the arguments is compared with each entry's key built from modelId;
		// the first match is returned itself, not a copy.
		String mergeKey = TemplateProcessHelper.getMergePageKey(dimNum, fieldNum, bizModelNum);
		for(IDataAreaSetting areaSetting : areaRanges) {
			for (IPageDimensionEntry pe : areaSetting.getPagemembentry(true)) {
				if (TemplateProcessHelper.getMergePageKey(modelId, areaSetting.getBizModelNum(), pe).equals(mergeKey)) {
					return pe;
				}
			}
		}
		return null;
	}

	@Override
	public void transFilterDimMem(Set<String> excludeDims,ReportContext ctx) {
		if (filterView != null && filterView.getPageDomain() != null) {
			// Starts as a copy of excludeDims and loses each dimension found in the page domain,
			// so what remains are excluded dimensions the filter view lacks; these are later set
			// from the context's main dimension members.
			Set<String> yearOrPeriodDims = excludeDims == null ? new HashSet<>() : new HashSet<>(excludeDims);
			for(IDimension d : filterView.getPageDomain().getDimensions()) {
				yearOrPeriodDims.remove(d.getNumber());
				for (IDataAreaSetting areaSetting : areaRanges) {
					if (d.getRelatedAreas().contains(areaSetting.getOriginalAreaRange())) {
						// Excluded dimensions pass the first member's view number to
						// transYearOrPeriodVarView; all others go to the area's transFilterDimMem,
						// but only for areas listed in the dimension's relatedAreas.
						if(excludeDims != null && excludeDims.contains(d.getNumber())) {
							if(CollectionUtils.isNotEmpty(d.getMembers())) {
								areaSetting.transYearOrPeriodVarView(d.getNumber(),
										((IDimMember) d.getMembers().get(0)).getViewNumber());
							}
						} else {
							areaSetting.transFilterDimMem(d,ctx);
						}
					}
				}
			}
			if(ctx != null) {
				yearOrPeriodDims.forEach(dim -> {
					ReportRecordDimMember member = ctx.getMainDimMemMap().get(dim);
					if(member != null) {
						areaRanges.forEach(dsa -> dsa.transYearOrPeriodVarView(dim, member.getViewNumber()));
					}
				});
			}
		}
	}
	
	@Override
	public void transFilterDimMem(String dimOrFieldNum,ReportContext ctx) {
		if (dimOrFieldNum != null && filterView != null && filterView.getPageDomain() != null) {
			for(IDimension d : filterView.getPageDomain().getDimensions()) {
				for (IDataAreaSetting areaSetting : areaRanges) {
					// Relation-field dimensions match on field number, others on dimension number,
					// and only areas listed in the dimension's relatedAreas are updated.
					if (dimOrFieldNum.equals(d.isRelationField() ? d.getFieldNum() : d.getNumber())
							&& d.getRelatedAreas().contains(areaSetting.getOriginalAreaRange())) {
						areaSetting.transFilterDimMem(d,ctx);
					}
				}
			}
		}
	}
	
	@Override
	public boolean hasFilterDim() {
		for (IDataAreaSetting as : areaRanges) {
			if (as.getPagemembentry().stream().anyMatch(pe -> pe.isFilterDim())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void transYearOrPeriodVarView(String fieldNum, String viewNum) {
		areaRanges.forEach(dsa -> dsa.transYearOrPeriodVarView(fieldNum, viewNum));
	}
}
