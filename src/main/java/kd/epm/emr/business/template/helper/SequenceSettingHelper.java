/*
 * Collects the sequence settings of every data area in a sheet into one list. It then passes that
 * list, with the sheet, the mark flag and the invoker, to the overload of markSeqAreaCells that
 * takes a list. That overload is the one dealSpecialCells in the marking helper calls with
 * sequences gathered from template areas.
 */
package kd.epm.emr.business.template.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.SequenceInfo;

public class SequenceSettingHelper
{

    public static void adjustFromArea(Set<SequenceInfo> removeSequenceInfo, List<IDataAreaSetting> multiAreaSettings){
    }

    public static void updateSequenceInfo(ISheetManager sheetManager) {
    }

	public static void markSeqAreaCells(List<SequenceInfo> sequenceInfos, ISheetManager sm,
			boolean mark, SpreadEasyInvoker invoker){
	}

    public static void markSeqAreaCells(ISheetManager sm, boolean mark, SpreadEasyInvoker invoker) {
        List<SequenceInfo> sequenceInfos = new ArrayList<SequenceInfo>(16);
        // Every area's sequence list is added without a null or empty check.
        sm.getAreaRanges().forEach(m -> {
            sequenceInfos.addAll(m.getSequenceInfos());
        });
        markSeqAreaCells(sequenceInfos, sm, mark, invoker);
    }
}
