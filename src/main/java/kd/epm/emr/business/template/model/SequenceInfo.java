/*
 * Holds the settings for one sequence-number range tied to a data area: numbering type, start
 * value, optional prefix and suffix, a referenced source sequence, a fixed value and the direction
 * numbering extends in. initAllValue sets these together and clears whichever fields the chosen
 * type does not use. Through IAdjustRange, adjustRange moves the sequence range when rows or
 * columns change, narrows it to a single line along its direction, and keeps the previous range in
 * oriSeqArea whenever it changed.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;

import kd.epm.emr.common.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.epm.emr.common.spread.domain.view.builder.dynamic.event.IAdjustRange;
import kd.epm.emr.common.template.enums.SeqTypeEnum;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

public class SequenceInfo implements Serializable,IAdjustRange {

	private static final long serialVersionUID = 1L;

	/**
	 * DIRECT_H and DIRECT_V are the values direct is compared with; isDirectHoriz uses DIRECT_H,
	 * while adjustRange tests the literal 1.
	 */
	public static final int DIRECT_H = 1;
	
	public static final int DIRECT_V = 2;
	
	/** 数据区域 **/
	private String dataArea;
	
	/** 序号区域 **/
	private String seqArea;
	
	private String oriSeqArea;
	/** 序号编制类型：重编、引用、不重编 **/
	private SeqTypeEnum typeEnum;
	
	/** 起始value **/
	private int initvalue;
	
	/** 终点value,只是在取数时作为结果值 **/
	private int endValue;
	
	private SequenceInfo fromArea; // 引用序号所在区域
	
	/** 前缀，不重编时会去掉 **/
	private String prefix;
	
	/** 后缀，不重编时会去掉 **/
	private String suffix;
	
	/** 取数延伸方向:1水平，2垂直 **/
	private int direct;
	
	private String fixValue;
	
	/**
	 * 
	 * @param dataArea 作为存在相对数据区位置序号的标记
	 * @param typeEnum  序号编制类型
	 */
	public SequenceInfo(String dataArea,SeqTypeEnum typeEnum) {
		super();
		this.dataArea = dataArea;
		this.typeEnum = typeEnum;
	}

	public boolean isRecount() {
		return SeqTypeEnum.RECOUNT == typeEnum;
	}
	
	public boolean isFixValue() {
		return SeqTypeEnum.FIX == typeEnum;
	}
	
	public String getFixValue() {
		return fixValue;
	}

	public void setFixValue(String fixValue) {
		this.fixValue = fixValue;
	}

	public void initAllValue(String seqArea,	SeqTypeEnum typeEnum ,		int initvalue,	SequenceInfo fromArea,
			String prefix	,String suffix,	int direct	,	String fixValue) {
		// Non-empty ranges are rewritten through RangeModel so they are stored in getAreaRangeStr
		// form; null or empty input is stored as given.
		if (StringUtils.isNotEmpty(seqArea)) {
			seqArea = new RangeModel(seqArea).getAreaRangeStr();
		}
		this.typeEnum = typeEnum;
		this.seqArea = seqArea;
		this.direct = direct;
		// For FIX the passed initvalue, fromArea, prefix and suffix are ignored: initvalue becomes
		// -1 and the rest are cleared. Every other type drops fixValue instead.
		if (SeqTypeEnum.FIX == typeEnum) {
			this.initvalue = -1;
			this.fromArea = null;
			this.prefix = null;
			this.suffix = null;
			this.fixValue = fixValue;
		}else {
			this.initvalue = initvalue;
			this.fromArea = fromArea;
			this.prefix = prefix;
			this.suffix = suffix;
			this.fixValue = null;
		}
	}
	
	public SeqTypeEnum getTypeEnum() {
		return typeEnum;
	}

	public void setTypeEnum(SeqTypeEnum typeEnum) {
		this.typeEnum = typeEnum;
	}

	public String getDataArea() {
		return dataArea;
	}
	
	public void setDataArea(String dataArea) {
		this.dataArea = dataArea;
	}

	public String getSeqArea() {
		return seqArea;
	}

	public void setSeqArea(String seqArea) {
		if (StringUtils.isNotEmpty(seqArea)) {
			seqArea = new RangeModel(seqArea).getAreaRangeStr();
		}
		this.seqArea = seqArea;
	}

	public int getInitvalue() {
		return initvalue;
	}

	public void setInitvalue(int initvalue) {
		this.initvalue = initvalue;
	}
	

	public SequenceInfo getFromArea() {
		return fromArea;
	}

	public void setFromArea(SequenceInfo fromArea) {
		// A non-null source also switches the type to QUOTE; passing null clears the source but
		// leaves the type unchanged.
		if (fromArea != null) {
			//从序号坐标或公式坐标转换为公式
			this.typeEnum = SeqTypeEnum.QUOTE;
		}
		this.fromArea = fromArea;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public int getDirect() {
		return direct;
	}

	public void setDirect(int direct) {
		this.direct = direct;
	}


	public boolean isDirectHoriz() {
		return DIRECT_H == direct ;
	}

	

	public String getOriSeqArea() {
		return oriSeqArea;
	}

	public void setOriSeqArea(String oriSeqArea) {
		this.oriSeqArea = oriSeqArea;
	}


	@Override
	public void adjustRange(AdjustRangeEvent event, boolean isFromReport) {
		// Start and end are adjusted in two separate doAdjustRange calls, false for the start and
		// true for the end, and both receive the original end point.
		String oldSeqArea = getSeqArea();
		RangeModel oldSeqRM = new RangeModel(oldSeqArea);
		
		String endPs = oldSeqRM.getEndPoint().toString();
		String startPos = doAdjustRange(event,oldSeqRM.getStartPoint().toString() , false,endPs);
		
		// If either point comes back as "#", dealSpecialRange replaces the range and the method
		// returns at once, so oriSeqArea is not recorded in that case.
		if (dealSpecialRange(startPos)) {
			return;
		}
		String endPos =  doAdjustRange(event,endPs, true,endPs);
		
		if (dealSpecialRange(endPos)) {
			return;
		}
		
		RangeModel rangeModel = new RangeModel(startPos + ":" + endPos);
		// Only when the start is not past the end on either axis: direct 1 sets Y start to Y end,
		// any other value sets X start to X end, so the range spans one line along the other axis.
		if (rangeModel.getX_start() <= rangeModel.getX_end() && rangeModel.getY_start() <= rangeModel.getY_end()) {
			boolean isDrect = direct == 1;//1水平，2垂直
			if (isDrect) {
				rangeModel.setY_start(rangeModel.getY_end());
			} else {
				rangeModel.setX_start(rangeModel.getX_end());
			}
		}
		seqArea = rangeModel.getAreaRangeStr();
		// oriSeqArea changes only when the adjusted range string differs from the one before.
		if (! oldSeqArea.equals(seqArea)) {
			setOriSeqArea(oldSeqArea);
		}
		
	}
	/**
	 * 目前策略：序号范围相关的行列删除，返回的就是这种"#"
	 */
	private boolean dealSpecialRange(String pos) {
		if ("#".equals(pos)) {
			// The replacement range is reversed, with start B1 after end A1.
			this.seqArea = "B1:A1";
			return true;
		}
		return false;
	}

	
	

	public int getEndValue() {
		return endValue;
	}

	public void setEndValue(int endValue) {
		this.endValue = endValue;
	}

	/**
	 * 存在有效的序号，针对的是序列化后的数据
	 */
	public boolean isExitEffectValue(){
		// Only the two numbers are compared; initvalue 1 with endValue 1 gives false, initvalue 1
		// with endValue 5 gives true.
		return initvalue != endValue;
	}
}
