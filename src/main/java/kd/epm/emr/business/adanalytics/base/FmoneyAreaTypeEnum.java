/*
 * Names the three layout areas, column 0, row 1 and page 2, each with a localized label. Static
 * helpers convert between area indexes: they fall back to row or column for an unknown index and
 * swap row with column. They also resolve a negative value index to the number of entries in the
 * value area, read from a RelationModelParam map or a RelationModelParamVo id list.
 */
package kd.epm.emr.business.adanalytics.base;

import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParamVo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum FmoneyAreaTypeEnum {
	COLAREA(0,new MultiLangEnumBridge("列维", "FmoneyAreaTypeEnum_1", "epm-emr-common")),
	ROWAREA(1,new MultiLangEnumBridge("行维", "FmoneyAreaTypeEnum_2", "epm-emr-common")),
	PAGEAREA(2,new MultiLangEnumBridge("页面维", "FmoneyAreaTypeEnum_3", "epm-emr-common"));

	/**
	 * setIndex changes this on the shared enum constant, which affects every later getEnumByIndex
	 * and getIndexByParam call.
	 */
	private int	index;
	private MultiLangEnumBridge text;

	private FmoneyAreaTypeEnum(int index,MultiLangEnumBridge text) {
		this.index = index;
		this.text = text;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}


	/**
	 * Linear search over the constants; an index with no match, such as 5, gives null.
	 */
	public static FmoneyAreaTypeEnum getEnumByIndex(int index) {
		for (FmoneyAreaTypeEnum e : values()) {
			if (e.index==index) {
				return e;
			}
		}
		return null;
	}

	/**
	 * An unknown area type falls back by value placement: for example, 7 with isValIsInCol true
	 * gives 0 and with false gives 1, while a valid 2 is returned unchanged.
	 */
	public static int getIndexByParam(int areaType, boolean isValIsInCol) {
		if(getEnumByIndex(areaType)==null) {
			return isValIsInCol ? COLAREA.index : ROWAREA.index;
		}
		return areaType;
	}

	/**
	 * Swaps column and row (0 gives 1, 1 gives 0); any other input, including 2 or an unknown
	 * value, gives 2.
	 */
	public static int reverseValAreaType(int areaType) {
		if (areaType == COLAREA.getIndex()) {
			return ROWAREA.getIndex();
		}

		if (areaType == ROWAREA.getIndex()) {
			return COLAREA.getIndex();
		}

		return PAGEAREA.getIndex();
	}

	/**
	 * 根据维表获取真实的值 索引
	 * @param index
	 * @param relationModelParam
	 * @return
	 */
	public static int getRealValIndex(int index, RelationModelParam  relationModelParam) {
		// A non-negative index is returned as is. A negative index means "after the last entry"
		// and becomes the entry count of the value area's map. For example, with the value area
		// set to ROWAREA and three row entries, -1 gives 3; a value area type matching no constant
		// gives 0.
		if (index >= 0) {
			return index;
		}

		int realIndex = 0;
		if (relationModelParam.getValAreaType() == FmoneyAreaTypeEnum.PAGEAREA.getIndex()) {
			realIndex = relationModelParam.getPageMap().size() ;
		} else if (relationModelParam.getValAreaType() ==FmoneyAreaTypeEnum. ROWAREA.getIndex()) {
			realIndex = relationModelParam.getRowMap().size();
		} else if (relationModelParam.getValAreaType() ==FmoneyAreaTypeEnum. COLAREA.getIndex()) {
			realIndex = relationModelParam.getColMap().size();
		}
		return realIndex;
	}

	/**
	 * Same resolution as the RelationModelParam overload, but counts the page, row or column id
	 * lists.
	 */
	public static int getRealValIndex(int index, RelationModelParamVo  relationModelParamVo) {
		if (index >= 0) {
			return index;
		}

		int realIndex = 0;
		if (relationModelParamVo.getValAreaType() == FmoneyAreaTypeEnum.PAGEAREA.getIndex()) {
			realIndex = relationModelParamVo.getPageIds().size() ;
		} else if (relationModelParamVo.getValAreaType() ==FmoneyAreaTypeEnum. ROWAREA.getIndex()) {
			realIndex = relationModelParamVo.getRowIds().size();
		} else if (relationModelParamVo.getValAreaType() ==FmoneyAreaTypeEnum. COLAREA.getIndex()) {
			realIndex = relationModelParamVo.getColIds().size();
		}
		return realIndex;
	}
}
