/*
 * Holds the layout of one data area in a spreadsheet template and keeps it consistent as the sheet
 * changes. The layout is an A1-style area range, row and column dimension lists, row and column
 * header infos, row and column float infos, page and viewpoint entries, sequence infos and an
 * optional relation area info. Each header info keeps a list of header objects indexed by offset
 * inside the area. A relation area info with no metrics switches the area to list mode, where only
 * column headers are used and floating is by row. adjustRange is the main mutating path: it shifts
 * header objects, relation data, the area range, float settings and sequence infos, in that order,
 * when rows or columns are inserted or deleted. Other methods derive float types, cell members,
 * fixed-member maps and lock ranges from these shared lists, and several transient caches are
 * filled on first use and then reused.
 */
package kd.epm.emr.business.template.areasetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.dimension.SortDiminfo;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.CollectionHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.model.SequenceInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.partition.IRowColPartition;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.business.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.enums.StyleTypeEnum;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.template.Tuple;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.emr.common.template.enums.SortTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.SPArrayList;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Implements IDataAreaSetting for both cross (dimension-based) areas and relation areas. Most list
 * fields are exposed by reference through their getters, so callers that modify the returned lists
 * change this setting directly.
 */
public class DataAreaSetting implements IDataAreaSetting{
	private static final long serialVersionUID = -3290820211595208979L;
	private FilterView filterView =null;
	/**
	 * Current data area in "start:end" cell form, for example "B3:F10". adjustRange rewrites it,
	 * and many methods rebuild RangeModel or CellArea objects from it on every call.
	 */
	private String areaRange;
    private String originalAreaRange;
    /**
     * Explicit style; when left null, getStyleType derives the style from the relation mode.
     */
    private StyleTypeEnum styleType;

    @Override
    public StyleTypeEnum getStyleType() {
        // An explicitly set style wins; otherwise list mode yields LISTREPORT and every other area
        // yields CROSSREPORT.
        if (null != styleType) {
            return styleType;
        }
        return isRelationListMode() ? StyleTypeEnum.LISTREPORT : StyleTypeEnum.CROSSREPORT;
    }

    @Override
    public void setStyleType(StyleTypeEnum styleType) {
        this.styleType = styleType;
    }

    /**
     * 系统型的区域ID
     */
    private String areaRangeId;
    /**
     * Fallback list returned by getRowColDims only when the row and column dimension lists are
     * both empty and the area is not relational.
     */
    List<String> rowColDims = new ArrayList<>(16);
    private List<String> rowdims = new ArrayList<>();
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private List<String> coldims = new ArrayList<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();
    private List<IFloatInfo> colFloatInfos = new ArrayList<>();
    private List<IFloatInfo> rowFloatInfos = new ArrayList<>();
    private final List<IViewPointDimensionEntry> areaViewpointmembentry = new ArrayList<>();
    private final List<IPageDimensionEntry> pageDimensionEntries = new ArrayList<>();
    private List<SequenceInfo> sequenceInfos = new ArrayList<>();
    /**
     * Removed-float values keyed by their dimension member lists. The field is transient, so it is
     * not part of the serialized form.
     */
    private transient Map<List<String>, Object> delFloatValue = new HashMap<>(16);
    /**
     * Keyed by a list of objects for floats with several metrics; cleared together with
     * delFloatValue in clearHistoryFloatData.
     */
    private transient Map<List<Object>, Object> multiMetricFloatValMap = new HashMap<>(16);
    private RelationAreaInfo relationAreaInfo;
    private String bizModelNum;
    private Long bizModelId;
    /**
     * New areas start as editable; QUERY usage makes isQueryArea4Report lock the area.
     */
    private DataAreaUsageEnum usage = DataAreaUsageEnum.EDIT;
    /**
     * Per-number cache for hasVarForReport; recreated there when it is null.
     */
    private transient Map<String, Boolean> dimVarMap = new HashMap<>(16);
    /**
     * Collects viewpoint numbers that have neither member nor field scope, filled by
     * getSelectFields(true) and added back by getSelectFieldsForReport when asked.
     */
    private transient Set<String> noValFields = new HashSet<>(16);
    /**
     * Cached result of getSelectFields(true), computed on the first getSelectFieldsForReport call.
     */
    private transient Set<String> hasValFields;
    /**
     * Lazily built header-number to referenced-dimension map; see getField2DimMap.
     */
    private transient Map<String, String> field2DimMap;

    public DataAreaSetting(String areaRangeId) {
        this.areaRangeId = areaRangeId;
    }


	@Override
	public String getOriginalAreaRange() {
		// Falls back to the current area when no original range was stored, whether it is null or
		// empty.
		if (StringUtils.isEmpty(originalAreaRange)) {
			return areaRange;
		}
		return originalAreaRange;
	}
	@Override
	public void setOriginalAreaRange(String originalAreaRange) {
		this.originalAreaRange = originalAreaRange;
	}
	@Override
	public String getAreaRangeId() {
		// Resolution order is the stored id, then the original range, then the current range, so a
		// setting built with an empty id is identified by its range.
		if (StringUtils.isEmpty(areaRangeId)) {
			return getOriginalAreaRange();
		}
		return areaRangeId;
	}
	@Override
    public void setAreaRangeId(String areaRangeId) {
        this.areaRangeId = areaRangeId;
    }

    /**
     * Describes one floating block. Offsets are measured from the start of the data area, and -1
     * marks an unused direction. getAreaRangeWithFloat treats row_offset > -1 as a row float and
     * otherwise checks col_offset.
     */
    public static class FloatInfo implements  IFloatInfo{
		private static final long serialVersionUID = -5708727279626330170L;
		/**
		 * First floating row, relative to the area top; -1 when this is not a row float.
		 */
		private int row_offset=-1;//是否是行浮动
		private int col_offset=-1;
		/**
		 * Last floating row, inclusive, relative to the area top.
		 */
		private int rowEnd_offset=-1;//行浮动最后一行位置
		private int colEnd_offset=-1;//列浮动最后一列位置
		/**
		 * Gap in cells between the float's header block and the start of the data area.
		 * getFloatRange subtracts it together with the header count to place the header cells.
		 */
		private int float_offset=0;
		private IRowColPartition partition;
        /**
         * Defaults to 0; it is only stored and read here.
         */
        private int rangeType = 0;

        private List<SortDiminfo> sortDimInfos;
        private Integer top;//浮动top n
        /**
         * Members are displayed by name unless another FloatMemberDisplayEnum number is set.
         */
        private String memberDisplay = FloatMemberDisplayEnum.NAME.getNumber();
        private String originalRange;

        private FloatParameterSetting floatParameterSetting;
        /**
         * Created lazily by getOriginFloatFormula; keyed by an integer position.
         */
        private Map<Integer,String> originFloatFormulaMap;
        /**
         * 展开后的浮动个数
         */
        private transient int floatCounts;
		@Override
		public int getRow_offset() {
			return row_offset;
		}
		@Override
		public void setRow_offset(int row_offset) {
			this.row_offset = row_offset;
		}
		@Override
		public int getCol_offset() {
			return col_offset;
		}
		@Override
		public void setCol_offset(int col_offset) {
			this.col_offset = col_offset;
		}
		@Override
		public int getRowEnd_offset() {
			return rowEnd_offset;
		}
		@Override
		public void setRowEnd_offset(int rowEnd_offset) {
			this.rowEnd_offset = rowEnd_offset;
		}
		@Override
		public int getColEnd_offset() {
			return colEnd_offset;
		}
		@Override
		public void setColEnd_offset(int colEnd_offset) {
			this.colEnd_offset = colEnd_offset;
		}
		@Override
		public int getFloat_offset() {
			return float_offset;
		}
		@Override
		public void setFloat_offset(int float_offset) {
			this.float_offset = float_offset;
		}
		@Override
		public IRowColPartition getPartition() {
			return partition;
		}
		@Override
		public void setPartition(IRowColPartition partition) {
			this.partition = partition;
		}
        @Override
        public int getRangeType() {
            return rangeType;
        }
        @Override
        public void setRangeType(int rangeType) {
            this.rangeType = rangeType;
        }
        @Override
        public String getMemberDisplay() {
            return memberDisplay;
        }
        @Override
        public void setMemberDisplay(String memberDisplay) {
            this.memberDisplay = memberDisplay;
        }
        @Override
        public List<SortDiminfo> getSortDimInfos() {
            return sortDimInfos;
        }
        @Override
        public void setSortDimInfos(List<SortDiminfo> sortDimInfos) {
            this.sortDimInfos = sortDimInfos;
        }

        @Override
        public Integer getTop() {
            return top;
        }

        @Override
        public void setTop(Integer top) {
            this.top = top;
        }
        @Override
        public String getOriginalRange() {
            return originalRange;
        }
        @Override
        public void setOriginalRange(String originalRange) {
            this.originalRange = originalRange;
        }

        @Override
        public List<String> getDims(boolean isOnlyFloat) {
            List<String> dims = new ArrayList<>(16);
            this.getPartition().getRowColScopeInfos().forEach(f->{
                if((!isOnlyFloat||f.isFloat())&&f.getRowColDimensionEntry()!=null){
                    dims.add(f.getRowColDimensionEntry().getDimension().getNumber());
                }
            });
            return dims;
        }

        @Override
        public IScopeInfo getFloatSettingByDimNum(String dimNum){
            return groupFloatDimSetting().get(dimNum);
        }

        @Override
        public Map<String, IScopeInfo> groupFloatDimSetting() {
            Map<String,IScopeInfo> map = new HashMap<>(16);
            if(this.getPartition()!=null) {
                this.getPartition().getRowColScopeInfos().forEach(e ->
                        {
                            map.put(e.getNumber(), e);
                        }
                );
            }
            return map;
        }

        @Override
        public boolean isBlockFloat() {
            if(partition != null) {
                for (IScopeInfo scopeInfo : partition.getRowColScopeInfos()) {
                    if (!scopeInfo.isFloat()) {
                        if (scopeInfo.getRowColDimensionEntry() != null && scopeInfo.getRowColDimensionEntry().getMembers().size() > 1) {
                            return true;
                        }
                        if (scopeInfo.getFieldScopes() != null && scopeInfo.getFieldScopes().size() > 1) {
                            return true;
                        }
                        if (scopeInfo.getMetricInfos() != null && scopeInfo.getMetricInfos().size() > 1) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public FloatParameterSetting getFloatParameterSettingInfo() {
            return floatParameterSetting;
        }

        @Override
        public void setFloatParameterSettingInfo(FloatParameterSetting floatParameterSetting) {
            this.floatParameterSetting = floatParameterSetting;
        }

        @Override
        public boolean isShowAll() {
            // Without parameter settings nothing is shown in full.
            if (floatParameterSetting != null) {
                return floatParameterSetting.isShowAll();
            }
            return false;
        }

        @Override
        public boolean isShowText() {
            if (floatParameterSetting != null) {
                return !floatParameterSetting.isShowText();
            }
            return true;
        }

        @Override
        public Map<Integer, String> getOriginFloatFormula() {
            // Creates the map on first access, so entries a caller puts into the returned map stay
            // on this float.
            if (originFloatFormulaMap == null) {
                originFloatFormulaMap = new HashMap<>(16);
            }
            return originFloatFormulaMap;
        }

        @Override
        public void setOriginFloatFormula(Map<Integer, String> originFloatFormulaMap) {
            this.originFloatFormulaMap = originFloatFormulaMap;
        }

        @Override
        public boolean hasNotDimFiledCondition() {
            // True when some scope has no dimension entry and one of its field scopes is a sum or
            // carries sub-scopes. Both the partition and the field scope lists must be present.
            return getPartition().getRowColScopeInfos().stream()
                    .anyMatch(p -> (p.getRowColDimensionEntry() == null &&
                            p.getFieldScopes().stream().anyMatch(f->f.isSum()|| CollectionUtils.isNotEmpty(f.getScopes()))));
        }

        @Override
        public Set<String> getFloatFields() {
            Set<String> floatFields = new HashSet<>(16);
            if(partition!=null && partition.getRowColScopeInfos()!=null) {
                partition.getRowColScopeInfos().forEach(e -> {
                    if (e.isFloat()) {
                        floatFields.add(e.getNumber());
                    }
                });
            }
            return floatFields;
        }

        @Override
        public int getFloatCounts() {
            return floatCounts;
        }

        @Override
        public void setFloatCounts(int floatCounts) {
            this.floatCounts = floatCounts;
        }
    }
	@Override
	public String getAreaRange() {
		return areaRange;
	}
	@Override
	public String getAreaRangeWithFloat(boolean isRow) {
		String areaRangeWithFloat = areaRange;
		if (CollectionUtils.isNotEmpty(getFloatInfos(isRow))) {
			RangeModel rangeModel = new RangeModel(areaRange);
			boolean rowFloat = false;
			boolean colFloat = false;
			int rowFloatOffset = 0;
			int colFloatOffset = 0;
			for (IFloatInfo floatInfo : getFloatInfos(isRow)) {
				if (floatInfo.getRow_offset() > -1) {
					rowFloat = true;
					if (rowFloatOffset < floatInfo.getFloat_offset()) {
						rowFloatOffset = floatInfo.getFloat_offset();
					}
				} else if (floatInfo.getCol_offset() > -1) {
					colFloat = true;
					if (colFloatOffset < floatInfo.getFloat_offset()) {
						colFloatOffset = floatInfo.getFloat_offset();
					}
				}
			}
			if (rowFloat) {
				rangeModel.setX_start(Math.max(0,rangeModel.getX_start() - rowFloatOffset - getRowHeaders().size()));
			}
			if (colFloat) {
				rangeModel.setY_start(Math.max(0,rangeModel.getY_start() - colFloatOffset - getColHeaders().size()));
			}
			return rangeModel.toString();
		}
		return areaRangeWithFloat;
	}

	@Override
	public String getAreaRangeStart() {
	    // Takes the part before the colon: "B3:F10" yields "B3". A null area yields null.
	    if (areaRange != null) {
            return areaRange.split(":")[0];
        }
        return areaRange;
    }

    @Override
	public void setAreaRange(String areaRange) {
		this.areaRange = areaRange;
	}
	/**
	 * Floating direction is read from which float lists are non-empty. List mode always reports
	 * ROW whatever the lists hold.
	 */
	@Override
	public FloatTypeEnum getFloatOnWhere() {
	    //列表型只能行浮动
        if (isRelationListMode()) {
            return FloatTypeEnum.ROW;
        }
	    if( CollectionUtils.isNotEmpty(rowFloatInfos)) {
			if(CollectionUtils.isNotEmpty(colFloatInfos)) {
				return FloatTypeEnum.ROWCOL;
			}else {
				return FloatTypeEnum.ROW;
			}
		}else if(CollectionUtils.isNotEmpty(colFloatInfos)){
			return FloatTypeEnum.COL;
		}else {
			return FloatTypeEnum.NONE;
		}
	}

	/**
	 * With fromHeader the direction comes from header objects whose scope is floating rather than
	 * from the float lists. Example: only column headers carry float scopes, so the result is COL.
	 */
	@Override
	public FloatTypeEnum getFloatOnWhere(boolean fromHeader) {
	    //列表型只能行浮动
        if (isRelationListMode()) {
            return FloatTypeEnum.ROW;
        }
		if(fromHeader){
			boolean rowFloat=headerHasSetFloat(true);
			boolean colFloat=headerHasSetFloat(false);
			return rowFloat&&colFloat?FloatTypeEnum.ROWCOL:(rowFloat?FloatTypeEnum.ROW:(colFloat?FloatTypeEnum.COL:FloatTypeEnum.NONE));
		}
		return getFloatOnWhere();
	}

	@Override
	public List<IFloatInfo> getFloatInfos(){
		if(hasFloat(true)){
			return rowFloatInfos;
		}else {
			return colFloatInfos;
		}
	}

	@Override
	public List<IFloatInfo> getRowColFloatInfos() {
	    // Fresh list with row floats first, then column floats; changing it does not touch the
	    // stored lists.
	    List<IFloatInfo> floatInfos = new ArrayList<>(16);
	    floatInfos.addAll(this.rowFloatInfos);
	    floatInfos.addAll(this.colFloatInfos);
		return floatInfos;
	}

	@Override
	public void setFloatInfos(List<IFloatInfo> rowFloatInfos, List<IFloatInfo> colFloatInfos) {
		this.rowFloatInfos = rowFloatInfos;
		this.colFloatInfos = colFloatInfos;
	}

	@Override
	public List<IFloatInfo> getFloatInfos(boolean isRow){
		return isRow?rowFloatInfos:colFloatInfos;
	}

	@Override
	public IFloatInfo getFloatInfo4ListModel() {
		IFloatInfo floatInfo = null;
		if (CollectionUtils.isNotEmpty(getFloatInfos())) {
			floatInfo = getFloatInfos().get(0);
		}
		return floatInfo;
	}

	@Override
	public Set<Integer> getFloatIndexes(boolean isRow) {
		Set<Integer> indexes = new HashSet<>(16);
		if (isRow) {
			for (IFloatInfo f : rowFloatInfos) {
				for (int i = f.getRow_offset(); i <= f.getRowEnd_offset(); i++) {
					indexes.add(i);
				}
			}
		} else {
			for (IFloatInfo f : colFloatInfos) {
				for (int i = f.getCol_offset(); i <= f.getColEnd_offset(); i++) {
					indexes.add(i);
				}
			}
		}
		return indexes;
	}

	@Override
	public void setFloatInfos(List<IFloatInfo> floatInfos, boolean isRow) {
		if( isRow ) {
			rowFloatInfos = floatInfos;
		}else {
			colFloatInfos = floatInfos;
		}
	}
	@Override
	public List<String> getRowdims() {
		return getRowdims(false);
	}

	@Override
	public void setRowdims(List<String> rowdims) {
		this.rowdims = rowdims;
	}
	@Override
	public List<String> getColdims() {
		return getColdims(false);
	}
	@Override
	public List<String> getColdims(boolean isOriginal) {
		return CollectionHelper.getList(coldims, isOriginal);
	}
	@Override
	public List<String> getRowdims(boolean isOriginal) {
		return CollectionHelper.getList(rowdims, isOriginal);
	}
	@Override
	public List<IHeaderInfo> getRowHeaders() {
		return rowHeaders;
	}
	@Override
	public void setRowHeaders(List<IHeaderInfo> rowHeaders) {
		this.rowHeaders = rowHeaders;
	}
	@Override
	public List<IHeaderInfo> getColHeaders() {
		return colHeaders;
	}
	@Override
	public void setColHeaders(List<IHeaderInfo> colHeaders) {
		this.colHeaders = colHeaders;
	}

	@Override
	public void setColdims(List<String> coldims) {
		this.coldims = coldims;
	}

	@Override
	public List<IViewPointDimensionEntry> getAreaViewpointmembentry() {
		return areaViewpointmembentry;
	}

	@Override
	public void addAreaViewpointmembentry(IViewPointDimensionEntry viewpointmembentry) {
		this.areaViewpointmembentry.add(viewpointmembentry);
	}

	@Override
	public void addAreaViewpointmembentry(List<IViewPointDimensionEntry> viewpointmembentrys) {
		this.areaViewpointmembentry.addAll(viewpointmembentrys);
	}

	@Override
	public List<IPageDimensionEntry> getPagemembentry() {
		return pageDimensionEntries;
	}

    @Override
    public List<IPageDimensionEntry> getPagemembentryNoFilterDim() {
        return pageDimensionEntries.stream()
                .filter(e -> !e.isFilterDim())
                .collect(Collectors.toList());
    }

    @Override
	public List<IPageDimensionEntry> getPagemembentry(boolean isCommon) {
	    return pageDimensionEntries.stream()
                .filter(e -> isCommon? e.isCommonOrFilterDim() : !e.isCommonOrFilterDim())
                .collect(Collectors.toList());
	}

	@Override
	public List<String> getCommonPageDims() {
        return getCommonPageDims(true);
	}

	@Override
    public List<String> getFilterDims() {
        // Relation fields report their own number and other entries report their dimension number.
        return pageDimensionEntries.stream()
                .filter(e -> e.isFilterDim())
                .map(e->getDimOrFieldNumber(e))
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getCommonPageDims(boolean includeFilterDim) {
	    return pageDimensionEntries.stream()
                    .filter(e -> e.getDimension() != null &&
                            (includeFilterDim ? e.isCommonOrFilterDim() : e.isCommon()))
                    .map(e->getDimOrFieldNumber(e))
                    .collect(Collectors.toList());
    }

    /**
     * Non-relation entries must have a dimension, because its number is read directly.
     */
    private String getDimOrFieldNumber(IPageDimensionEntry e) {
        return e.isRelationField() ? e.getNumber() : e.getDimension().getNumber();
    }

    @Override
	public void addPagemembentry(IPageDimensionEntry pagemembentry) {
		this.pageDimensionEntries.add(pagemembentry);
	}

	@Override
	public void addPagemembentrys(List<IPageDimensionEntry> pagemembentrys) {
		this.pageDimensionEntries.addAll(pagemembentrys);
	}

	@Override
	public FilterView getFilterView() {
		return filterView;
	}

	@Override
	public void setFilterView(FilterView filterView) {
		this.filterView = filterView;
	}

	@Override
	public List<SequenceInfo> getSequenceInfos() {
		return sequenceInfos;
	}
	@Override
	public void setSequenceInfos(List<SequenceInfo> sequenceInfos) {
		this.sequenceInfos = sequenceInfos;
	}

	@Override
	public void refresh() {
        //列表模式需要补充表头元素类型
        if (isRelationListMode()) {
            completeHeaderObjects(() -> new HeaderObject());
            //补充表头后,对于包含设置排序的设置，需要检验是否有效
            if (CollectionUtils.isNotEmpty(rowFloatInfos) && CollectionUtils.isNotEmpty(rowFloatInfos.get(0).getSortDimInfos())) {
                adjustSortDimInfos(rowFloatInfos.get(0));
                adjustFloatParameterSettingInfo(rowFloatInfos.get(0));
            }
            // List mode ends here, so the cross-mode loop below never runs for it.
            return;
        }

        if(CollectionUtils.isNotEmpty(rowFloatInfos)|| CollectionUtils.isNotEmpty(colFloatInfos)) {
            List<IFloatInfo> allFloatInfos = new ArrayList<>(16);
            allFloatInfos.addAll(rowFloatInfos);
            allFloatInfos.addAll(colFloatInfos);
            for (IFloatInfo floatInfo : allFloatInfos) {
                //查询条件删除后,对于包含设置排序的设置，需要检验是否有效
                adjustSortDimInfos(floatInfo);
                //校验浮动参数里的隐藏零值设置是否有效
                adjustFloatParameterSettingInfo(floatInfo);
            }
        }
	}

    /**
     * Removes sort entries that no longer resolve. DIMENSION, FIELD and PROPERTY entries must name
     * a header of that type. A DATA entry's orderBy is parsed as an integer and must be below the
     * data column count (row float) or data row count (column float). Example: a row float over a
     * 4-column area keeps DATA "3" and drops DATA "4".
     */
    private void adjustSortDimInfos(IFloatInfo floatInfo) {
        if (floatInfo != null && CollectionUtils.isNotEmpty(floatInfo.getSortDimInfos())) {
            CellArea dataArea = new CellArea(getAreaRange());
            int dataColCount = dataArea.getCc();
            int dataRowCount = dataArea.getRc();
            boolean isRow = FloatTypeEnum.ROW == floatInfo.getFloatType();
            // List mode keeps all its headers in the column list, so that list is used whatever
            // the float direction.
            List<IHeaderInfo> headerInfos = isRelationListMode() ? getColHeaders() : (isRow ? getRowHeaders() : getColHeaders());
            Set<String> dimNumbers = new HashSet<>(16);
            Set<String> fieldNumbers = new HashSet<>(16);
            Set<String> propNumbers = new HashSet<>(16);
            headerInfos.forEach(e ->
            {
                // Header types are matched by these exact strings; any other type adds nothing and
                // cannot satisfy a sort entry.
                switch (e.getType()) {
                    case "Dimension":
                        dimNumbers.add(e.getNumber());
                        break;
                    case "RelField":
                        fieldNumbers.add(e.getNumber());
                        break;
                    case "Property":
                        propNumbers.add(e.getNumber());
                        break;
                    default:
                        break;
                }
            });
            floatInfo.getSortDimInfos().removeIf(e -> (SortTypeEnum.DIMENSION == e.getSortType() && !dimNumbers.contains(e.getOrderBy()) ||
                    SortTypeEnum.FIELD == e.getSortType() && !fieldNumbers.contains(e.getOrderBy()) ||
                    SortTypeEnum.PROPERTY == e.getSortType() && !propNumbers.contains(e.getOrderBy()) ||
                    SortTypeEnum.DATA == e.getSortType() && ((isRow && Integer.parseInt(e.getOrderBy()) >= dataColCount) ||
                            (!isRow && Integer.parseInt(e.getOrderBy()) >= dataRowCount))));
        }
    }

    private void adjustFloatParameterSettingInfo(IFloatInfo floatInfo) {
        // Hide-zero validation is delegated and measured against the current area range.
        TemplateProcessHelper.adjustFloatParam4HideZero(floatInfo, getAreaRange());
    }

    @Override
	public void completeHeaderObjects(Supplier<IHeaderObject> supplier) {
		CellArea cellArea = new CellArea(areaRange);
		//列表型区域不补充行表头
        if (isRelationListMode()) {
            fillHeaderObjects(getColHeaders(), supplier, cellArea.getRc());
        } else {
            fillHeaderObjects(getRowHeaders(), supplier, cellArea.getRc());
            fillHeaderObjects(getColHeaders(), supplier, cellArea.getCc());
        }
	}

	/**
	 * Each header object list must have at least fillSize entries. Only null slots are replaced,
	 * and a null supplier writes null again.
	 */
	private void fillHeaderObjects(List<IHeaderInfo> headerInfos, Supplier<IHeaderObject> supplier, int fillSize) {
		for (IHeaderInfo hi : headerInfos) {
			List<IHeaderObject> hos = hi.getHeaderObjects();
			for (int i = 0; i < fillSize; i++) {
				if (hos.get(i) == null) {
					hos.set(i, supplier == null ? null : supplier.get());
				}
			}
		}
	}

	/**
	 * Reacts to a row or column insert or delete in the sheet. Steps run in a fixed order: headers
	 * and relation info first, because they compute indexes from the old area start. Then the area
	 * corners are mapped through the event, floats are recomputed against the old range, and
	 * sequences are synced to the new area last.
	 */
	@Override
	public void adjustRange(AdjustRangeEvent event, boolean isFromReport) {
		//数据区
		String[] splitArr = areaRange.split(":");
		int startcol = ExcelUtils.pos2X(splitArr[0]);
		int startrow = ExcelUtils.pos2Y(splitArr[0]);
		int endcol = ExcelUtils.pos2X(splitArr[1]);
		int endrow = ExcelUtils.pos2Y(splitArr[1]);
		// An inverted range, such as the "B1:A1" marker left by dealSpecialRange, means the area
		// is gone, and nothing is adjusted.
		if (!(startrow <= endrow && startcol <= endcol)) {
			return;
		}

		//调整区域内查询条件或浮动范围
		adjustHeaderObjects(event);
        //调整区域内关联信息
        adjustRelationAreaInfo(event);

		//数据区
		String startPos = doAdjustRange(event, splitArr[0], false, splitArr[1]);
		if (dealSpecialRange(startPos, false)) {
			return;
		}
		String endPos = doAdjustRange(event, splitArr[1], true, splitArr[1]);
		if (dealSpecialRange(endPos, false)) {
			return;
		}
		// Kept so that float positions can be read from where they were before the shift.
		RangeModel oldRange = new RangeModel(areaRange);
		areaRange = startPos + ":" + endPos;

		adjustFloatSetting(event, oldRange, isFromReport,true);
		adjustFloatSetting(event, oldRange, isFromReport,false);
		// Sort and hide-zero settings are only re-validated when the change comes from template
		// editing, not from a report.
		if (!isFromReport) {
			refresh();
		}

		adjustSequenceInfos(event);


	}

    /**
     * Only list-mode areas are affected. A row insert or delete inside the area shifts the column
     * headers' per-row objects. Deleting a column inside the area removes that column's header. If
     * it was a relation field, the field also leaves the relation columns and field scopes,
     * together with property headers that refer to it and filter page entries with that number. A
     * viewpoint entry carrying just the field number is then added.
     */
    public void adjustRelationAreaInfo(AdjustRangeEvent event) {
        if (isRelationListMode()) {
            RangeModel dataRangeModel = new RangeModel(areaRange);
            if (event.isOperateRow() && dataRangeModel.isRowInArea(event.getAxis())) {
                adjustHeaders(event, false, event.getAxis() - dataRangeModel.getY_start());
            } else if (!event.isOperateRow() && event.getOffSet() < 0 && dataRangeModel.isColInArea(event.getAxis())) {
                //删除列，需要删除关联字段
                List<String> cols = relationAreaInfo.getCols(true);
                // Converts the absolute column into an index into colHeaders; out-of-range indexes
                // leave the headers untouched.
                int index = absRowColToIndex(event.getAxis(), false);
                if(index >= 0 && index < colHeaders.size()) {
                    IHeaderInfo hi = colHeaders.get(index);
                    colHeaders.remove(index);
                    if (hi.isRelationField()) {
                        String fieldNumber = hi.getNumber();
                        cols.remove(fieldNumber);
                        relationAreaInfo.getFieldScopes().remove(fieldNumber);
                        //删除字段关联的属性或过滤条件
                        colHeaders.removeIf(e -> e.isProperty() && e.getRefField().equals(fieldNumber));
                        pageDimensionEntries.removeIf(e -> e.isFilterDim() && e.getNumber().equals(fieldNumber));
                        DefaultViewPointDimensionEntry vpde = new DefaultViewPointDimensionEntry();
                        vpde.setNumber(fieldNumber);
                        addAreaViewpointmembentry(vpde);
                    }
                }
            }
        }
    }

    /**
     * Each sequence shifts itself and is re-bound to the new area. It is dropped when its own
     * range became inverted or when RangeModel.checkIsInArea reports it against the data area.
     * Removal happens after the loop, so the list is not changed while it is being iterated.
     */
    public void adjustSequenceInfos(AdjustRangeEvent event) {
        if (CollectionUtils.isNotEmpty(sequenceInfos)) {
            List<SequenceInfo> delInfos = new ArrayList<>(16);
            sequenceInfos.forEach(
                    s -> {
                        s.adjustRange(event);
                        //更新关联区域
                        s.setDataArea(areaRange);
                        RangeModel rangeModel = new RangeModel(s.getSeqArea());
                        if (rangeModel.getX_start() > rangeModel.getX_end() || rangeModel.getY_start() > rangeModel.getY_end() ||
                                rangeModel.checkIsInArea(new RangeModel(areaRange))) {
                            delInfos.add(s);
                        }
                    });
            if (CollectionUtils.isNotEmpty(delInfos)) {
                sequenceInfos.removeAll(delInfos);
            }
        }
    }

    /**
     * Re-positions each float on one side after a sheet change. The float's header range is read
     * against the old area, and both corners are mapped through the event. A float is dropped when
     * a corner vanished, when the range inverted, or when its size across the floating direction
     * changed. Example: a row float whose header columns shrink from 2 to 1 is removed. Survivors
     * get offsets relative to the new area.
     */
    public void adjustFloatSetting(AdjustRangeEvent event, RangeModel rangeModel, boolean isFromReport,boolean isRowFloat) {
        // Areas without floats and list-mode areas keep their float settings untouched here.
        if (FloatTypeEnum.NONE == getFloatOnWhere() || isRelationListMode()) {
            return;
        }

        List<IFloatInfo> infos = getFloatInfos(isRowFloat);
        if (CollectionUtils.isNotEmpty(infos)) {
            RangeModel newRangeModel = new RangeModel(areaRange);
            // Header counts are read once; a row float uses the row header count and a column
            // float the column header count.
            int rowSize = getRowHeaders().size();
            int colSize = getColHeaders().size();
            List<IFloatInfo> delInfos = new ArrayList<>(16);
            infos.forEach(s -> {
                boolean isRow = FloatTypeEnum.ROW == s.getFloatType();
                RangeModel floatRange = getFloatRange(s, rangeModel);
                String startPos = doAdjustRange(event, floatRange.getStartPoint().toString(), false, floatRange.getEndPoint().toString());
                if (dealSpecialRange(startPos, true)) {
                    delInfos.add(s);
                    return;
                }
                String endPos = doAdjustRange(event, floatRange.getEndPoint().toString(), true, floatRange.getEndPoint().toString());
                if (dealSpecialRange(endPos, true)) {
                    delInfos.add(s);
                    return;
                }
                //计算新的浮动坐标
                RangeModel newFloatRange = new RangeModel(startPos + ":" + endPos);

                //新浮动范围无效或非浮动方向的行列数变化时删除该浮动设置
                if (newFloatRange.getY_start() <= newFloatRange.getY_end() && newFloatRange.getX_start() <= newFloatRange.getX_end()) {
                    if ((isRow && !(floatRange.getColSize().equals(newFloatRange.getColSize()))) ||
                            (!isRow && !(floatRange.getRowSize().equals(newFloatRange.getRowSize())))) {
                        delInfos.add(s);
                        return;
                    }
                } else {
                    delInfos.add(s);
                    return;
                }

                updateFloatRange(s, newFloatRange, newRangeModel, s.getFloatType() == FloatTypeEnum.ROW ? rowSize : colSize);
            });
            // Removals only happen for template edits. When the event's axis differs from the
            // float side, the float scopes in the headers are cleared first.
            if (CollectionUtils.isNotEmpty(delInfos) && !isFromReport) {
                //表头删除浮动信息
                if (event.isOperateRow() != isRowFloat) {
                    adjustHeaderObjectsForFloat(delInfos, isRowFloat);
                }
                infos.removeAll(delInfos);
            }
        }
    }

    /**
     * Gathers every offset covered by the removed floats, then clears floating scopes from header
     * objects at those offsets. Non-floating scopes and null slots are left as they are.
     */
    private void adjustHeaderObjectsForFloat(List<IFloatInfo> delInfos, boolean isRowFloat) {
        List<IHeaderInfo> headerInfos = isRowFloat ? getRowHeaders() : getColHeaders();
        Set<Integer> offsets = new HashSet<>(16);
        delInfos.forEach(f -> {
            for (int i = isRowFloat ? f.getRow_offset() : f.getCol_offset();
                    i <= (isRowFloat ? f.getRowEnd_offset() : f.getColEnd_offset());
                    i++) {
                offsets.add(i);
            }
        });
        headerInfos.forEach(h -> {
            offsets.forEach(i -> {
                IHeaderObject ho = h.getHeaderObjects().get(i);
                IScopeInfo scopeInfo;
                if (ho != null && (scopeInfo = ho.getScopeInfo()) != null && scopeInfo.isFloat()) {
                    ho.setScopeInfo(null);
                }
            });
        });
    }

    /**
     * Only events whose axis falls inside the area touch headers, and list-mode column events are
     * handled by adjustRelationAreaInfo instead. Example: area rows 3 to 10 with an insert at row
     * 5 gives index 2.
     */
    public void adjustHeaderObjects(AdjustRangeEvent event) {
		boolean isRow = event.isOperateRow();
		RangeModel rangeModel = new RangeModel(areaRange);
		if ((isRow && rangeModel.isRowInArea(event.getAxis())) || (!isRow && !isRelationListMode() && rangeModel.isColInArea(event.getAxis()))) {
			int index = event.getAxis() - (isRow ? rangeModel.getY_start() : rangeModel.getX_start());
			adjustHeaders(event, isRow, index);
		}
	}

	/**
	 * Applies the event to every header object list on one side. A reversed insert goes after the
	 * axis, so the index moves by one. Single inserts add null slots and deletes remove at the
	 * same index count times, which takes out consecutive entries. Example: deleting 2 at index 1
	 * turns [a, b, c, d] into [a, d].
	 */
	private void adjustHeaders(AdjustRangeEvent event, boolean isRow, int index) {
		List<IHeaderInfo> headers = isRow ? getRowHeaders() : getColHeaders();
		if (CollectionUtils.isNotEmpty(headers)) {
			boolean isAdd = event.getOffSet() > 0;
			index = isAdd && event.isRev() ? index + 1 : index;
			int count = Math.abs(event.getOffSet());
			// For multi-row inserts each list is rebuilt in an SPArrayList sized old size plus
			// count. Items before the index are appended and the rest are set count slots later.
			// Example: [a, b, c], index 1, count 2 puts a at 0, b at 3 and c at 4.
			if (isAdd && count > 1) {
				for (IHeaderInfo h : headers) {
					List<IHeaderObject> headerObjects = new SPArrayList(h.getHeaderObjects().size() + count);
					for (int i = 0; i < h.getHeaderObjects().size() ; i++) {
						if (i >= index) {
							headerObjects.set(i + count, h.getHeaderObjects().get(i));
						} else {
							headerObjects.add(h.getHeaderObjects().get(i));
						}
					}
					h.setHeaderObjects(headerObjects);
				}
			} else {
				for (int i = 0; i < count; i++) {
					for (IHeaderInfo h : headers) {
						if (isAdd) {
							h.getHeaderObjects().add(index, null);
						} else {
							h.getHeaderObjects().remove(index);
						}
					}
				}
			}
		}
	}

	/**
	 * Early exits when the area does not float in the asked direction; otherwise it checks the
	 * index against each float's inclusive range on that side.
	 */
	@Override
	public boolean isFloat(int index,boolean isRowIndex) {
		if( FloatTypeEnum.NONE == getFloatOnWhere() ) {
			return false;
		}else if( isRowIndex && FloatTypeEnum.COL ==getFloatOnWhere()) {
			return false;
		}else if( !isRowIndex && FloatTypeEnum.ROW ==getFloatOnWhere()) {
			return false;
		}else{
			return getFloatInfos(isRowIndex).stream().anyMatch(f->{
				if(isRowIndex) {
					return index>=f.getRow_offset()&&index<=f.getRowEnd_offset();
				}else {
					return index>=f.getCol_offset()&&index<=f.getColEnd_offset();
				}
			});
		}
	}

    /**
     * Returns the first float whose inclusive range covers the index, or null, so overlapping
     * floats resolve to the earlier list entry.
     */
    @Override
    public IFloatInfo getFloatInfo(int index,boolean isRow) {
        for (IFloatInfo f : getFloatInfos(isRow)) {
            if ((isRow && index >= f.getRow_offset() && index <= f.getRowEnd_offset())
                    || (!isRow && index >= f.getCol_offset() && index <= f.getColEnd_offset())) {
                return f;
            }
        }
        return null;
    }

    @Override
    public FloatParameterSetting getFloatParam4ListModel() {
        FloatParameterSetting fps = null;
        IFloatInfo f = getFloatInfo4ListModel();
        if(f!=null){
            fps = f.getFloatParameterSettingInfo();
        }
        return fps;
    }

    /**
     * "#" marks a position that no longer exists. For the data area the range collapses to the
     * inverted "B1:A1", which adjustRange rejects on later calls. For floats only true is
     * returned, so the caller can drop the float.
     */
    private boolean dealSpecialRange(String pos, boolean isFloat) {
		if ("#".equals(pos)) {
			if (!isFloat) {
				areaRange = "B1:A1";
			}
			return true;
		}
		return false;
	}
	/**
	 * In list mode the float covers the area with its width set to the column header count.
	 * Otherwise the header block lies before the area start. Example row float: x_start 5, y_start
	 * 3, 2 row headers, float_offset 0, row offsets 1 to 2 give columns 3 to 4 and rows 4 to 5.
	 * Column floats are the transposed case.
	 */
	@Override
	public RangeModel getFloatRange(IFloatInfo floatInfo, RangeModel rangeModel) {
        if (isRelationListMode()) {
            CellArea cellArea = new CellArea(getAreaRange());
            cellArea.setCc(getColHeaders().size());
            return new RangeModel(cellArea.toString());
        } else {
            boolean isRow = FloatTypeEnum.ROW == floatInfo.getFloatType();
            int rowColCount = isRow ? getRowHeaders().size() : getColHeaders().size();
            int sc, sr;
            int ec = 0;
            int er;
            if (isRow) {
                sc = rangeModel.getX_start() - rowColCount - floatInfo.getFloat_offset();
                sr = rangeModel.getY_start() + floatInfo.getRow_offset();

                ec = rangeModel.getX_start() - floatInfo.getFloat_offset() - 1;//缺省为float的上一列
                er = rangeModel.getY_start() + floatInfo.getRowEnd_offset();
            } else {
                sc = rangeModel.getX_start() + floatInfo.getCol_offset();
                sr = rangeModel.getY_start() - rowColCount - floatInfo.getFloat_offset();

                er = rangeModel.getY_start() - floatInfo.getFloat_offset() - 1;
                ec = rangeModel.getX_start() + floatInfo.getColEnd_offset();
            }


            return new RangeModel(sc, ec, sr, er);
        }
    }

	@Override
	public RangeModel getFloatRange(IFloatInfo floatInfo) {
		// Measures against the current area; adjustFloatSetting passes the old area instead.
		return getFloatRange(floatInfo, new RangeModel(getAreaRange()));
	}

		@Override
	public Tuple<List<RangeModel>,List<RangeModel>> getFloatDimRanges(IFloatInfo floatInfo) {
		QuickFloatBean qfb = new QuickFloatBean(this, floatInfo);
		// The floating extent comes from QuickFloatBean's start and end.
		return getFloatDimRanges(floatInfo, qfb.getStart(), qfb.getEnd());
	}

	@Override
	public Tuple<List<RangeModel>, List<RangeModel>> getFloatDimRanges(IFloatInfo floatInfo, int start, int end) {
		QuickFloatBean qfb = new QuickFloatBean(this, floatInfo);
		List<RangeModel> rangeModels = new ArrayList<>(16);
		List<RangeModel> lockRanges = new ArrayList<>(16);
		List<IHeaderInfo> infos = qfb.getHeaderInfos();
		for (int i = 0; i < infos.size(); i++) {
			IHeaderInfo headerInfo = infos.get(i);
			if (headerInfo.isDimension() || headerInfo.isMetricField()) {
				addRangModel(rangeModels, qfb, i, start, end);
			} else if (headerInfo.isProperty() || isQueryArea4Report()) {
				//属性和查询区域锁定
				addRangModel(lockRanges, qfb, i, start, end);
			}
		}
		return Tuple.newOne(rangeModels, lockRanges);
	}

	/**
	 * Header index i maps to line otherFStart + i. A row float gets a single column spanning rows
	 * start to end; a column float gets a single row spanning columns start to end.
	 */
	private void addRangModel(List<RangeModel> rangeModels, QuickFloatBean qfb, int i, int start, int end) {
		if (qfb.isRowFloat()) {
			rangeModels.add(new RangeModel(qfb.getOtherFStart() + i, qfb.getOtherFStart() + i, start, end));
		} else {
			rangeModels.add(new RangeModel(start, end, qfb.getOtherFStart() + i, qfb.getOtherFStart() + i));
		}
	}

	/**
	 * Covers every row of the area.
	 */
	@Override
	public Tuple<List<RangeModel>, List<RangeModel>> getRelationFloatRanges() {
		RangeModel rm = new RangeModel(getAreaRange());
		return getRelationFloatRanges(rm.getY_start(), rm.getY_end());
	}

	/**
	 * Column header i maps to column x_start + i across rows start to end. Dimension headers
	 * become editable ranges and property headers become lock ranges.
	 */
	@Override
	public Tuple<List<RangeModel>, List<RangeModel>> getRelationFloatRanges(int start, int end) {
		RangeModel rm = new RangeModel(getAreaRange());
		List<IHeaderInfo> headerInfos = getColHeaders();
		List<RangeModel> rangeModels = new ArrayList<>(16);
		List<RangeModel> lockRanges = new ArrayList<>(16);
		for(int i = 0; i < headerInfos.size(); i ++) {
			IHeaderInfo headerInfo = headerInfos.get(i);
			if (headerInfo.isDimension()) {
				rangeModels.add(new RangeModel(rm.getX_start() + i, rm.getX_start() + i, start, end));
			}
			if (headerInfo.isProperty()) {
				lockRanges.add(new RangeModel(rm.getX_start() + i, rm.getX_start() + i, start, end));
			}
		}
		return Tuple.newOne(rangeModels, lockRanges);
	}

	/**
	 * Inverse of getFloatRange: the offsets are recomputed from an absolute header range and the
	 * new area. Example: header columns 3 to 4 and rows 4 to 5 with a new area at x 6 and y 3,
	 * plus 2 headers, give row offsets 1 to 2 and float_offset 6 - 3 - 2 = 1.
	 */
	@Override
	public void updateFloatRange(IFloatInfo floatInfo, RangeModel floatRange, RangeModel newRangeModel, int rowColCount) {
		boolean isRowFloat = FloatTypeEnum.ROW == floatInfo.getFloatType();
		int originFloatOffset = floatInfo.getFloat_offset();

		if (FloatTypeEnum.ROW == floatInfo.getFloatType()) {
			floatInfo.setRow_offset(floatRange.getY_start() - newRangeModel.getY_start());
			floatInfo.setRowEnd_offset(floatRange.getY_end() - newRangeModel.getY_start());
			floatInfo.setFloat_offset(newRangeModel.getX_start() - floatRange.getX_start() - rowColCount);
		} else {
			floatInfo.setFloat_offset(newRangeModel.getY_start() - floatRange.getY_start() - rowColCount);
			floatInfo.setCol_offset(floatRange.getX_start() - newRangeModel.getX_start());
			floatInfo.setColEnd_offset(floatRange.getX_end() - newRangeModel.getX_start());
		}
		//更新表头浮动
		if (originFloatOffset != floatInfo.getFloat_offset()) {
			List<IHeaderInfo> headerInfos = isRowFloat ? getRowHeaders() : getColHeaders();
			int startOffset = isRowFloat ? floatInfo.getRow_offset() : floatInfo.getCol_offset();
			int endOffset = isRowFloat ? floatInfo.getRowEnd_offset() : floatInfo.getColEnd_offset();
			IScopeInfo scopeInfo;
			for (IHeaderInfo h : headerInfos) {
				for (int i = startOffset; i <= endOffset; i++) {
					IHeaderObject ho = h.getHeaderObjects().get(i);
					if (ho != null && (scopeInfo = ho.getScopeInfo()) != null && scopeInfo.isFloat()) {
						scopeInfo.setFloat_offset(floatInfo.getFloat_offset());
					}
				}
			}
		}
	}

	@Override
	public boolean hasFloat(boolean isRow) {
		return CollectionUtils.isNotEmpty(getFloatInfos(isRow));
	}

	@Override
	public boolean headerHasSetFloat() {
		return headerHasSetFloat(true) || headerHasSetFloat(false);
	}

	/**
	 * Scans header objects for a scope marked as floating; null slots are skipped.
	 */
	@Override
	public boolean headerHasSetFloat(boolean isRow){
		if(isRow){
			return rowHeaders.stream()
					.anyMatch(h -> h.getHeaderObjects().stream()
							.anyMatch(ho -> ho!= null && ho.getScopeInfo()!=null && ho.getScopeInfo().isFloat()));
		}else{
			return colHeaders.stream()
					.anyMatch(h -> h.getHeaderObjects().stream()
							.anyMatch(ho ->  ho!= null && ho.getScopeInfo()!=null && ho.getScopeInfo().isFloat()));
		}
	}

    @Override
    public Map<String, IHeaderObject> getCellMember(int row, int col) {
        return getCellMember(row, col, true);
    }

    /**
     * Row and column are absolute sheet positions, and cells outside the area give an empty map.
     * Row headers are read at the row offset and column headers at the column offset. In list mode
     * column headers are read at the row offset. A later header with the same number overwrites an
     * earlier one.
     */
    @Override
    public Map<String, IHeaderObject> getCellMember(int row, int col, boolean isOnlyDim) {
        Map<String, IHeaderObject> map = new LinkedHashMap<>(16);
        RangeModel rangeModel = new RangeModel(areaRange);
        if (rangeModel.checkIsInArea(row, col)) {
            fillHeaderObject(getRowHeaders(), row - rangeModel.getY_start(), map, isOnlyDim);
            int offset = col - rangeModel.getX_start();
            if (isRelationListMode()) {
                offset = row - rangeModel.getY_start();
            }
            fillHeaderObject(getColHeaders(), offset, map, isOnlyDim);
        }
        return map;
    }

    /**
     * Offsets past a header's list are skipped; a null slot is still stored, as a null value under
     * the header number.
     */
    private void fillHeaderObject(List<IHeaderInfo> headerInfos, int yOffset, Map<String, IHeaderObject> map, boolean isOnlyDim) {
        //获取坐标位置的表头信息
        headerInfos.forEach(h -> {
            if (yOffset < h.getHeaderObjects().size() && (!isOnlyDim || h.isDimension())) {
                map.put(h.getNumber(), h.getHeaderObjects().get(yOffset));
            }
        });
    }

    @Override
	public void setDelFloatValues(Map<List<String>, Object> delFloatValue) {
		this.delFloatValue = delFloatValue;
	}

	/**
	 * The dimension list is used as the map key, so an equal list replaces the earlier value.
	 */
	@Override
	public void addDelFloatValue(List<String> dims, Object value) {
		delFloatValue.put(dims, value);
	}

	@Override
	public Map<List<String>, Object> getDelFloatValues() {
		return delFloatValue;
	}

	@Override
	public Map<List<Object>, Object> getMultiMetricFloatValMap(){
		return multiMetricFloatValMap;
	}

	@Override
	public void addMultiMetricFloatValMap(List<Object> key,Object value){
		multiMetricFloatValMap.put(key,value);
	}

	@Override
	public void setMultiMetricFloatValMap(Map<List<Object>, Object> multiMetricFloatValMap){
		this.multiMetricFloatValMap = multiMetricFloatValMap;
	}

	/**
	 * Clears both maps in place, so they must not be null at this point.
	 */
	@Override
	public void clearHistoryFloatData() {
		getDelFloatValues().clear();
		getMultiMetricFloatValMap().clear();
	}

	/**
	 * Takes whole header object lists from the non-floating side: column headers for row floats,
	 * row headers for column floats, both sides without floats. ROWCOL areas give an empty map.
	 */
	@Override
	public Map<String, List<IHeaderObject>> getFixMemberMap(){
		Map<String, List<IHeaderObject>> memMap = new HashMap<>(16);
		if (FloatTypeEnum.ROW == getFloatOnWhere()) {
			collectFixMemberMap(getColHeaders(), memMap);
		}else if( FloatTypeEnum.COL == getFloatOnWhere()) {
			collectFixMemberMap(getRowHeaders(), memMap);
		} else if( FloatTypeEnum.NONE == getFloatOnWhere() ) {
			collectFixMemberMap(getRowHeaders(), memMap);
			collectFixMemberMap(getColHeaders(), memMap);
		}
		return memMap;
	}

    /**
     * Only dimension headers count; the stored value is the header's own list, null slots
     * included, and a repeated number replaces the earlier one.
     */
    private void collectFixMemberMap(List<IHeaderInfo> headerInfos, Map<String, List<IHeaderObject>> memMap) {
		if (CollectionUtils.isNotEmpty(headerInfos)) {
			headerInfos.forEach(h -> {
				if (h.isDimension()) {
					memMap.put(h.getNumber(),h.getHeaderObjects());
				}
			});
		}
	}

	/**
	 * A position counts only when every dimension header has a numbered object there; the first
	 * gap stops the check and skips the position. Example: dimensions A and B with B empty at
	 * position 2 record nothing for position 2. Accepted objects are appended per dimension in
	 * position order.
	 */
	private void collectCompleteFixMemberMap(List<IHeaderInfo> headerInfos, Map<String, List<IHeaderObject>> memMap, int end) {
		if (CollectionUtils.isNotEmpty(headerInfos)) {
			for(int i = 0; i < end; i++) {
				Map<String,IHeaderObject> singleMap = new HashMap<>(16);
				boolean isBreak = false;
				for (IHeaderInfo headerInfo : headerInfos) {
					if (headerInfo.isDimension() && !isBreak) {
						IHeaderObject headerObject = headerInfo.getHeaderObjects().get(i);
						if (headerObject != null && StringUtils.isNotEmpty(headerObject.getNumber())) {
							singleMap.put(headerInfo.getNumber(), headerObject);
						} else {
							isBreak = true;
						}
					}
				}
				if (!isBreak && MapUtils.isNotEmpty(singleMap)) {
					singleMap.forEach((k, v) -> {
						memMap.computeIfAbsent(k, v1 -> new ArrayList<>()).add(v);
					});
				}
			}
		}
	}

	@Override
	public boolean isCompleteFixDim() {
		// Relation areas and ROWCOL floats always count as fully fixed; otherwise at least one
		// complete position must exist.
		return isRelation() || FloatTypeEnum.ROWCOL == getFloatOnWhere() ||
				MapUtils.isNotEmpty(getCompleteFixMemberMap());
	}

    /**
     * Builds per-dimension member lists from fully filled positions on the fixed side, up to the
     * area column or row count. Without floats every row and column dimension must appear, or the
     * map is emptied. Example: row dims [A] and column dims [B, C] with C never complete give 2
     * keys against 3 and an empty result.
     */
    @Override
	public Map<String, List<IHeaderObject>> getCompleteFixMemberMap(){
		List<String> allDims = new ArrayList<>(16);
		RangeModel rangeModel = new RangeModel(getAreaRange());
		int xEnd = rangeModel.getColSize();
		int yEnd = rangeModel.getRowSize();
		Map<String, List<IHeaderObject>> memMap = new HashMap<>(16);
		if (FloatTypeEnum.ROW == getFloatOnWhere()) {
			collectCompleteFixMemberMap(getColHeaders(), memMap, xEnd);
		}else if( FloatTypeEnum.COL == getFloatOnWhere()) {
			collectCompleteFixMemberMap(getRowHeaders(), memMap, yEnd);
		} else if(FloatTypeEnum.NONE == getFloatOnWhere()){
			allDims.addAll(getRowdims());
			allDims.addAll(getColdims());
			collectCompleteFixMemberMap(getRowHeaders(), memMap, yEnd);
			collectCompleteFixMemberMap(getColHeaders(), memMap, xEnd);
			if( allDims.size() != memMap.size() ) {
                memMap.clear();
			}
		}
		return memMap;
	}

	@Override
	public List<String> getRowColDims() {
	    // Relation areas report the relation's row and column fields instead of dimension lists.
	    if (isRelation()) {
	        return getRelationAreaInfo().getRowColFields();
        }
		List<String> rowColDims = new ArrayList<>(16);
		rowColDims.addAll(getRowdims());
		rowColDims.addAll(getColdims());
		if(CollectionUtils.isEmpty(rowColDims)){
			return this.rowColDims;
		}else {
			return rowColDims;
		}
	}

	@Override
	public void setRowColDims(List<String> rowColDims) {
		this.rowColDims = rowColDims;
	}

	@Override
	public RelationAreaInfo getRelationAreaInfo() {
		return relationAreaInfo;
	}

	@Override
	public void setRelationAreaInfo(RelationAreaInfo relationAreaInfo) {
		this.relationAreaInfo = relationAreaInfo;
	}

	@Override
	public boolean isRelation() {
		return getRelationAreaInfo() != null;
	}

	@Override
    public boolean isRelationListMode(){
        // List mode means a relation area whose relation info has no metrics.
        return isRelation() && CollectionUtils.isEmpty(getRelationAreaInfo().getMetrics());
    }

    @Override
	public int absRowColToIndex(int absRowOrCol, boolean isRow) {
		CellArea cellArea = new CellArea(areaRange);
		return isRow ? absRowOrCol - cellArea.getR() : absRowOrCol - cellArea.getC();
	}

	@Override
	public List<RangeModel> getFloatDataRangeModels(boolean isRow) {
		List<RangeModel> rangeModels = new ArrayList<>(16);
		if (CollectionUtils.isNotEmpty(getFloatInfos(isRow))) {
			getFloatInfos(isRow).forEach(f -> rangeModels.add(new QuickFloatBean(this, f).getFloatDataRange()));
		}
		return rangeModels;
	}

	@Override
	public List<RangeModel> getFloatRangeModels(boolean isRow) {
		List<RangeModel> rangeModels = new ArrayList<>(16);
		if (CollectionUtils.isNotEmpty(getFloatInfos(isRow))) {
			getFloatInfos(isRow).forEach(f -> rangeModels.add(new QuickFloatBean(this, f).getFloatRange()));
		}
		return rangeModels;
	}

	@Override
    public String getBizModelNum() {
        return bizModelNum;
    }

    @Override
    public void setBizModelNum(String bizModelNum) {
        this.bizModelNum = bizModelNum;
    }

    @Override
    public Long getBizModelId() {
        return bizModelId;
    }

    @Override
    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /**
     * Builds the fields a query must select. Viewpoint entries with neither member nor field scope
     * are diverted into noValFields when excludeNoValue is set. Page entries are always added. Row
     * and column fields follow, using the relation columns in list mode. Relation areas use entry
     * numbers and others use dimension numbers. noValFields is never cleared here, so it
     * accumulates over calls.
     */
    @Override
    public Set<String> getSelectFields(boolean excludeNoValue) {
	    Set<String> selectFields = new HashSet<>(16);
        //1.区域级查询条件--排除无关查询条件
        getAreaViewpointmembentry().forEach(v->{
            if (excludeNoValue && v.getMember() == null && v.getFieldScope() == null) {
                if (noValFields == null) {
                    noValFields = new HashSet<>(16);
                }
                noValFields.add(isRelation() ? v.getNumber() : v.getDimension().getNumber());
            } else {
                selectFields.add(isRelation() ? v.getNumber() : v.getDimension().getNumber());
            }
        });

        //2.页维度
        getPagemembentry().forEach(p -> {
            selectFields.add(isRelation() ? p.getNumber() : p.getDimension().getNumber());
        });


        //3.获取行列维度
        if (isRelationListMode()) {
            selectFields.addAll(getRelationAreaInfo().getCols());
        } else {
            selectFields.addAll(getRowColDims());
        }

	    return selectFields;
    }

    /**
     * The first call fixes hasValFields; later calls reuse it even if the setting changed. A copy
     * is returned, with the empty-valued viewpoint fields added back when excludeNoValue is false.
     */
    @Override
    public Set<String> getSelectFieldsForReport(boolean excludeNoValue) {
	    if (hasValFields == null) {
            hasValFields = getSelectFields(true);
	    }
        Set<String> selectFields = new HashSet<>(hasValFields);
	    if (!excludeNoValue && noValFields != null) {
	        selectFields.addAll(noValFields);
        }
	    return selectFields;
    }

	@Override
	public DataAreaUsageEnum getUsage() {
		return usage;
	}

	@Override
	public void setUsage(DataAreaUsageEnum usage) {
		this.usage = usage;
	}

	@Override
    public boolean hasListNonDimensionScopes() {
        if (isRelationListMode()) {
            return getRelationAreaInfo().getFieldScopes().values().stream()
                    .anyMatch(e -> CollectionUtils.isNotEmpty(e.getFieldScopes()) && e.getRowColDimensionEntry() == null);
        }
        return false;
    }

    @Override
    public boolean hasVar(String dimOrFieldNumber) {
        if (isRelationListMode()) {
            return VarLogicHelper.hasVarScopeInfo(relationAreaInfo.getFieldScopes().get(dimOrFieldNumber));
        }
        if (rowColHasVar(dimOrFieldNumber, true) || rowColHasVar(dimOrFieldNumber, false)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean rowColHasVar(String dimOrFieldNumber, boolean isRow) {
        for (IHeaderInfo hi : (isRow ? rowHeaders : colHeaders)) {
            if (hi.getNumber().equals(dimOrFieldNumber)) {
                if (VarLogicHelper.hasVarHeaderObject(hi.getHeaderObjects())) {
                    return true;
                }
            }
        }
        for (IFloatInfo fi : getFloatInfos(isRow)) {
            if (VarLogicHelper.hasVarFloatInfo(fi, dimOrFieldNumber)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public Map<String, IHeaderInfo> getRowColHeaderMap() {
        Map<String, IHeaderInfo> rowColHeaderMap = new HashMap<>(16);
        rowHeaders.stream()
                .filter(h -> h.isDimension() || h.isRelationField())
                .forEach(h -> {
                    rowColHeaderMap.put(h.getNumber(), h);
                });
        colHeaders.stream()
                .filter(h -> h.isDimension() || h.isRelationField())
                .forEach(h -> {
                    rowColHeaderMap.put(h.getNumber(), h);
                });
        return rowColHeaderMap;
    }

    @Override
    public void transFilterDimMem(IDimension dimension, ReportContext ctx) {
        if (dimension == null || CollectionUtils.isEmpty(dimension.getMembers())) {
            return;
        }
        String dimOrFieldNumber = dimension.isRelationField() ? dimension.getFieldNum() : dimension.getNumber();
        IDimMember m = dimension.getMembers().get(0);
        //列表型只能处理IScopeInfo
        if (isRelationListMode()) {
            IScopeInfo scopeInfo;
            if ((scopeInfo = getRelationAreaInfo().getFieldScopes().get(dimOrFieldNumber)) != null) {
                TemplateProcessHelper.transFilterDimMem(scopeInfo, m, ctx);
            }
        } else {
            IHeaderInfo hi = getRowColHeaderMap().get(dimOrFieldNumber);
            if (hi != null && dimOrFieldNumber.equals(hi.getNumber())) {
                TemplateProcessHelper.transFilterDimMem(hi, m, ctx);
            }
            for (IFloatInfo floatInfo : getRowColFloatInfos()) {
                if (floatInfo.getPartition() != null && floatInfo.getPartition().getRowColScopeInfos() != null) {
                    floatInfo.getPartition().getRowColScopeInfos().forEach(si -> {
                        if (si == null || !si.getNumber().equals(dimOrFieldNumber) || si.getRowColDimensionEntry() == null) {
                            return;
                        }
                        TemplateProcessHelper.transFilterDimMem(si, m, ctx);
                    });
                }
            }
        }
    }

    @Override
    public void transYearOrPeriodVarView(String fieldNum, String viewNum) {
        if (isRelationListMode()) {
            TemplateProcessHelper.transFilterDimView(getRelationAreaInfo().getFieldScopes().get(fieldNum), viewNum);
        } else {
            IHeaderInfo hi = getRowColHeaderMap().get(fieldNum);
            if (hi != null && fieldNum.equals(hi.getNumber())) {
                hi.getHeaderObjects().forEach(h -> {
                    if (h != null && h.isVarType()) {
                        h.setViewNumber(viewNum);
                    }
                });
            }
            //浮动
            for (IFloatInfo floatInfo : getFloatInfos()) {
                if (floatInfo.getPartition() != null && floatInfo.getPartition().getRowColScopeInfos() != null) {
                    floatInfo.getPartition().getRowColScopeInfos().forEach(si -> {
                        if (StringUtils.equals(si.getNumber(),fieldNum)) {
                            TemplateProcessHelper.transFilterDimView(si, viewNum);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void removeRowCols(Set<String> removedRowCols) {
	    if (CollectionUtils.isNotEmpty(removedRowCols)) {
	        if (isRelationListMode()) {
                getRelationAreaInfo().getCols(true).removeAll(removedRowCols);
                getColHeaders().removeIf(h -> ("RelField".equals(h.getType()) && removedRowCols.contains(h.getNumber())) ||
                        ("Property".equals(h.getType()) && removedRowCols.contains(h.getRefField())));
                getRelationAreaInfo().getFieldScopes().entrySet().removeIf(e -> removedRowCols.contains(e.getKey()));
            } else if (isRelation()) {
	            for (String fieldNum : removedRowCols) {
	                if (getRelationAreaInfo().getCols(true).remove(fieldNum)) {
                        removeRowColFromHeaders(fieldNum, false, false);
                    } else if (getRelationAreaInfo().getRows(true).remove(fieldNum)) {
                        removeRowColFromHeaders(fieldNum, true, false);
                    }
                }
            } else {
                for (String dimNum : removedRowCols) {
                    if (getRowdims(true).remove(dimNum)) {
                        removeRowColFromHeaders(dimNum, true, true);
                    } else if (getColdims(true).remove(dimNum)) {
                        removeRowColFromHeaders(dimNum, false, true);
                    }
                }
            }
            //移除关联排序维度的行列维度
            for (IFloatInfo fi : getFloatInfos()) {
                if (CollectionUtils.isNotEmpty(fi.getSortDimInfos())) {
                    fi.getSortDimInfos().removeIf(e -> e.getSortType() == SortTypeEnum.FIELD
                            && removedRowCols.contains(e.getOrderBy()));
                }
            }
        }
    }


    /**
     * Removes the header of the given type and number, plus property headers that refer to it by
     * referenced dimension or field; true when anything was removed.
     */
    private boolean removeRowColFromHeaders(String number, boolean isRow, boolean isDimension) {
	    List<IHeaderInfo> headers = isRow ? getRowHeaders() : getColHeaders();
        String type = isDimension ? "Dimension" : "RelField";
        return headers.removeIf(h ->  (StringUtils.equals(h.getType(), type) && StringUtils.equals(number, h.getNumber())) ||
            (StringUtils.equals("Property",h.getType()) && StringUtils.equals(number, isDimension ? h.getRefDimension() : h.getRefField()))
        );
    }

    @Override
    public List<IHeaderInfo> getFilterHeaders(Set<String> withTypes, Set<String> withoutTypes, boolean isRow) {
	    List<IHeaderInfo> headers = isRow ? rowHeaders : colHeaders;
        return headers.stream().filter(hi -> (withTypes == null || withTypes.contains(hi.getType()))
                && (withoutTypes == null || !withoutTypes.contains(hi.getType())))
                .collect(Collectors.toList());
    }

    @Override
    public boolean hasVarForReport(String dimOrFieldNumber) {
        if (dimVarMap == null) {
            dimVarMap = new HashMap<>(16);
        }
        return dimVarMap != null && dimVarMap.computeIfAbsent(dimOrFieldNumber, v -> hasVar(dimOrFieldNumber));
    }

    @Override
    public Map<String, String> getField2DimMap() {
        if (field2DimMap == null) {
            field2DimMap = new HashMap<>(16);
            addField2DimMap(rowHeaders);
            addField2DimMap(colHeaders);
        }
        return field2DimMap;
    }

    /**
     * Writes into field2DimMap, which must already exist.
     */
    protected void addField2DimMap(List<IHeaderInfo> headerInfos) {
        headerInfos.forEach(h -> {
            if (h.isDimension()) {
                field2DimMap.put(h.getNumber(), h.getRefDimension());
            }
        });
    }

    /**
     * Cache for isQueryArea4Report; null until the first call.
     */
    private transient Boolean isLock;
    @Override
    public boolean isQueryArea4Report() {
        if (isLock == null) {
            isLock = DataAreaUsageEnum.QUERY == getUsage()
                    || FloatTypeEnum.ROWCOL == getFloatOnWhere();
            if (!isLock) {
                Predicate<IViewPointDimensionEntry> predicate = viewEntry -> viewEntry.getDimension() == null
                        && viewEntry.getFieldScope() != null && viewEntry.getFieldScope().isSum();
                isLock = getAreaViewpointmembentry().stream().anyMatch(predicate::test);
            }
        }
        return isLock;
    }
    @Override
    public List<RangeModel> getLockFloatRC4Report(List<RangeModel> floatRanges) {
        List<RangeModel> lockRangeModels = new ArrayList<>(16);
        FloatTypeEnum floatOnWhere = getFloatOnWhere();
        if (DataAreaUsageEnum.EDIT == getUsage()
                && isRelation()
                && !isRelationListMode()
                && FloatTypeEnum.ROWCOL != floatOnWhere) {
            boolean isRowFloat = FloatTypeEnum.ROW == floatOnWhere;
            for (IFloatInfo floatInfo : getFloatInfos(isRowFloat)) {
                QuickFloatBean qfb = new QuickFloatBean(this, floatInfo);
                RangeModel floatDataRange = qfb.getFloatDataRange();
                if (floatInfo.hasNotDimFiledCondition()) {
                    lockRangeModels.add(floatDataRange);
                    floatRanges.add(qfb.getFloatRange());
                }
            }
        }
        return lockRangeModels;
    }

    @Override
    public List<RangeModel> getBlockFloatRMs() {
        List<RangeModel> blockFloatRMs = new ArrayList<>(16);
        FloatTypeEnum floatOnWhere = getFloatOnWhere();
        if (floatOnWhere == null || FloatTypeEnum.ROWCOL == floatOnWhere) {
            return blockFloatRMs;
        }
        boolean isRowFloat = FloatTypeEnum.ROW == floatOnWhere;
        for (IFloatInfo floatInfo : getFloatInfos(isRowFloat)) {
            QuickFloatBean qfb = new QuickFloatBean(this, floatInfo);
            if (floatInfo.isBlockFloat()) {
                blockFloatRMs.add(qfb.getFloatDataRange());
                blockFloatRMs.add(qfb.getFloatRange());
            }
        }
        return blockFloatRMs;
    }

    @Override
    public List<Integer> getFloatRCs(boolean isRowFloat) {
        List<Integer> floatRCs = new ArrayList<>(16);
        for (IFloatInfo floatInfo : getFloatInfos(isRowFloat)) {
            floatRCs.addAll(new QuickFloatBean(this, floatInfo).getFloatDataRange().getAllRowOrCols(isRowFloat));
        }
        return floatRCs;
    }

	/**
	 * Walks every row or column of the area that does not float. For that line it takes the first
	 * header that is neither dimension nor property and has a field scope. A metric field with
	 * sub-scopes sends the line to metricHasFilterRMs; a sum sends it to lockRangeModels. Example:
	 * area rows 3 to 10 with row 5 floating skips 5, and a filtered metric at row 6 adds a
	 * full-width range for row 6.
	 */
	public void addLockFixRC(List<Integer> floatRCs, boolean isRow, List<RangeModel> lockRangeModels, List<RangeModel> metricHasFilterRMs) {
		RangeModel rangeModel = new RangeModel(getAreaRange());
		int start = isRow ? rangeModel.getY_start() : rangeModel.getX_start();
		int end = isRow ? rangeModel.getY_end() : rangeModel.getX_end();
		Set<Integer> floats = new HashSet<>(floatRCs);
		for (int i = start; i <= end; i++) {
			//过滤行列表头维度、浮动以及属性数据区
			if (!floats.contains(i)) {
				for (IHeaderInfo header : (isRow ? rowHeaders : colHeaders)) {
					if (!header.isDimension() && !header.isProperty()) {
						IScopeInfo scopeInfo;
						IHeaderObject ho = header.getHeaderObjects().get(i - start);
						FieldScope fs;
						if (ho != null && (scopeInfo = ho.getScopeInfo()) != null && (fs = scopeInfo.getFieldScope()) != null) {
                            if (header.isMetricField() && CollectionUtils.isNotEmpty(fs.getScopes())) {
                                addLockFixRangeModel(metricHasFilterRMs, i, rangeModel, isRow);
                                break;
                            } else if (fs.isSum()) {
                                addLockFixRangeModel(lockRangeModels, i, rangeModel, isRow);
                                break;
                            }
						}
					}
				}
			}
		}
	}

	/**
	 * A row lock spans the full area width for that one row; a column lock spans the full area
	 * height for that one column.
	 */
	private void addLockFixRangeModel(List<RangeModel> rangeModels, int i, RangeModel rangeModel, boolean isRow) {
		if (isRow) {
			rangeModels.add(new RangeModel(rangeModel.getX_start(), rangeModel.getX_end(), i, i));
		} else {
			rangeModels.add(new RangeModel(i, i, rangeModel.getY_start(), rangeModel.getY_end()));
		}
	}

	@Override
	public Tuple<List<RangeModel>, List<RangeModel>> getLockFixRC(List<RangeModel> metricHasFilterRMs) {
		List<RangeModel> rlrangeModels = new ArrayList<>(16);
		List<RangeModel> clrangeModels = new ArrayList<>(16);
        addLockFixRC(getFloatRCs(true), true, rlrangeModels, metricHasFilterRMs);
        addLockFixRC(getFloatRCs(false), false, clrangeModels, metricHasFilterRMs);
        return Tuple.newOne(rlrangeModels, clrangeModels);
    }

    @Override
    public Optional<IHeaderInfo> getMetricHeaderInfo() {
	    Optional<IHeaderInfo> optional = Optional.empty();
	    if (relationAreaInfo != null) {
            if (relationAreaInfo.isMetricInRow()) {
                optional = Optional.ofNullable(rowHeaders.stream().filter(h -> h.isMetricField()).findFirst().orElse(null));
            } else {
                optional = Optional.ofNullable(colHeaders.stream().filter(h -> h.isMetricField()).findFirst().orElse(null));
            }
        }
	    return optional;
    }
    
    @Override
    public Map<String, Set<String>> getRefDimProperties() {
        Map<String, Set<String>> refDimProperties = new HashMap<>(16);
        rowHeaders.stream()
                .filter(hi -> hi.isProperty() && hi.getNumber() != null && !hi.getNumber().startsWith("sys#"))
                .forEach(hi -> refDimProperties.computeIfAbsent(hi.getRefDimension(), k -> new HashSet<>(16)).add(hi.getNumber()));
        colHeaders.stream()
                .filter(hi -> hi.isProperty() && hi.getNumber() != null && !hi.getNumber().startsWith("sys#"))
                .forEach(hi -> refDimProperties.computeIfAbsent(hi.getRefDimension(), k -> new HashSet<>(16)).add(hi.getNumber()));
        return refDimProperties;
    }

}
