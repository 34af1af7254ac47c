/*
 * Fills a formula with a property of the page dimension member bound to a field. The member can be
 * shifted by an offset, and the result can be prefixed. The field-to-dimension map is built once
 * from the context's common dimensions and reused; the year and period dimension numbers are read
 * lazily from context properties.
 */
package kd.epm.emr.business.formula.calculate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.formula.model.GetPovDimFormula;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.epbs.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.business.formula.model.CalMember;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

public class GetPovDimCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula formula) {
        // Formulas of any other type are left without a value.
        if (!(formula instanceof GetPovDimFormula)) {
            return;
        }
        GetPovDimFormula f = (GetPovDimFormula) formula;
        String prefix = f.getPrefix();
        String fieldNumber = f.getFieldNumber();
        String propNumber = f.getPropNumber();
        String viewNumber = null;
        String memNumber = null;
        int offset = f.getOffset();
        long modelId = _ctx.getModelId();

        Map<String, CalCommonDim> commonPageDimMember = getCommonPageDimMember(_ctx.getCalCommonDims());
        CalCommonDim commonDim = commonPageDimMember == null ? null : commonPageDimMember.get(fieldNumber);
        CalMember member;
        // When the field has no common dimension or that dimension has no member, the formula's
        // value is not set.
        if (commonDim != null && (member = commonDim.getMember()) != null) {
            String dimNumber = commonDim.getDimNum();
            String val = "";
            MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, dimNumber, member.getId());
            memNumber = member.getNumber();
            viewNumber = member.getViewNumber();

            // An offset of zero, or a member bean that cannot be found, keeps the member's own
            // number. Only the number is shifted; the view number stays the original member's.
            if (offset != 0 && mb != null) {
                try {
                    MemberBean offsetMember = getModelCache().getOffsetMember(mb, offset);
                    memNumber = offsetMember.getNumber();
                } catch (Exception e) {
                    // The error message becomes the cell value and the property lookup is skipped.
                    f.setValue(e.getMessage());
                    return;
                }

            }
            val = DimPropertyHelper.getDisplayPropertyValue(modelId, dimNumber, viewNumber, memNumber, propNumber);
            // A prefix is added only when it is not blank; for example, prefix "Q" with value "1"
            // gives "Q1".
            if (StringUtils.isNotBlank(prefix)) {
                val = prefix + val;
            }
            f.setValue(val);
        }

    }

    private EpbsModelCache getModelCache() {
        return EpbsModelCacheHelper.get(_ctx.getModelId().longValue());
    }

    /**
     * Built on the first call with a non-null list and returned unchanged on later calls, whatever
     * list they pass. When field numbers repeat, the last entry wins.
     */
    private Map<String, CalCommonDim> commonPageDimMemberMap = null;

    public Map<String, CalCommonDim> getCommonPageDimMember(List<CalCommonDim> calCommonDims) {
        if (commonPageDimMemberMap == null && calCommonDims != null) {
            commonPageDimMemberMap = new HashMap<>(calCommonDims.size());
            calCommonDims.forEach(c -> {
                commonPageDimMemberMap.put(c.getFieldNum(), c);
            });
        }
        return commonPageDimMemberMap;
    }

    private String yearDimNum = null;

    /**
     * The property is cached once it is non-null; a null property is read again on every call.
     */
    public String getYearDimNum() {
        if (yearDimNum == null)
            yearDimNum = (String) _ctx.getProperty("yearDimNum");
        return yearDimNum;
    }

    private String periodDimNum = null;

    public String getPeriodDimNum() {
        if (periodDimNum == null)
            periodDimNum = (String) _ctx.getProperty("periodDimNum");
        return periodDimNum;
    }
}
