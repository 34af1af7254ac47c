/*
 * Checks a relation data area on top of the base checks. For each float, every row or column that
 * holds data or a float member must have its must-input fields filled, and no two may carry the
 * same header members. The walk stops at the first failure with one message.
 */
package kd.epm.emr.business.report.verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.report.cache.MemberGroupKey;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 关系类数据区域校验
 */
public class RelationCrossVerificationStrategy extends DefaultVerificationStrategy {

	public RelationCrossVerificationStrategy(ReportContext ctx, ISheetManager sm, IDataAreaSetting dsa,
			boolean isClearData) {
		super(ctx, sm, dsa, isClearData);
	}

	// 关系的校验，校验必录项
	@Override
	public VerifyResult execute() {
		VerifyResult vr = super.execute();

		Map<MemberGroupKey, Integer> floatMemberMap = new HashMap<>(16);
		for (IFloatInfo floatInfo : getDsa().getFloatInfos()) {
			boolean isRowFloat = FloatTypeEnum.ROW == floatInfo.getFloatType();

			// Cleared for each float info, so duplicates are only sought within one float.
			floatMemberMap.clear();
			QuickFloatBean qfb = new QuickFloatBean(getDsa(), floatInfo);
			int offset = qfb.getSOffset();
			int x = 0;
			int y = 0;
			for (int i = qfb.getStart(); i <= qfb.getEnd(); i++) {
				String fieldNum = null;
				// 判断每浮动行或列是否有数值
				boolean isExitData = FloatLogicHelper.isExitDataFromWholeRC(qfb, getEffectiveSheet(), i);
				boolean isExitFloat = false;
				// 获取当前行或列的所有的表头成员
				List<Object> mems = new ArrayList<>(16);
				for (IHeaderInfo headerInfo : qfb.getHeaderInfos()) {
					// Headers with no object at this offset add nothing to mems.
					if (offset >= headerInfo.getHeaderObjects().size()) {
						continue;
					}
					if (!headerInfo.isProperty()) {
						IHeaderObject ho = headerInfo.getHeaderObjects().get(offset);
						Object val = null;
						// isExitFloat follows the latest header with a member and is true unless
						// that header is the metric field. A missing must-input member records its
						// field and point, with the float index on the float axis.
						if (ho != null && StringUtils.isNotBlank(ho.getNumber())) {
							val = ho.getNumber();
							// 存在值时，忽略指标维度
							isExitFloat = headerInfo.isMetricField() ? false : true;
						} else if (getMustInputFields().contains(headerInfo.getNumber())) {
							fieldNum = headerInfo.getNumber();
							if (isRowFloat) {
								y = i;
								x = qfb.getFloatDimIndexMap().getOrDefault(headerInfo.getNumber(), 0);
							} else {
								x = i;
								y = qfb.getFloatDimIndexMap().getOrDefault(headerInfo.getNumber(), 0);
							}
						}
						// Null is kept for headers without a member, so positions in the duplicate
						// key stay aligned with header order.
						mems.add(val);
					}
				}
				offset++;

				// 行有数据必录入验证，只针对关系数据表
				// 没有数据，不再校验
				if (!isExitData && !isExitFloat) {
					continue;
				}
				// fieldNum stays null when no must-input member is missing, and a false return
				// ends the walk.
				if (!FloatLogicHelper.verifyMustInputTips(getRelationDataPermService().getModelBean(), qfb.getDataRange(), vr, fieldNum,
									null, new Point(x, y).toString())) {
					return vr;
				}

				// mems出现重复性时，不允许提交
				Integer index = floatMemberMap.putIfAbsent(MemberGroupKey.create(mems), i);
				if (index != null) {
					vr.addVerifyMsg(FloatLogicHelper.getRepeatFloatDataTips(isRowFloat, qfb.getDataRange(), index, i));
					return vr;
				}
			}
		}
		return vr;
	}

	@Override
	public DataVerifyResult verifyUpdateValues(List<Map<String, Object>> cellValues, boolean isNeedModify) {
		DataVerifyResult result = super.verifyUpdateValues(cellValues, isNeedModify);
		return getCrossCellDataVerifyResult(cellValues, isNeedModify, result);
	}

}
