/*
 * Builds and splits the text forms of report members, with "@" between number, view, offset and
 * scope. getSplitMem is the one parser, and the get* readers take its array, so a text is split
 * once and then read many times; each reader handles a short array by returning null or 0. The
 * rest serves consolidation reports: process numbers are mapped through EmrConvertProcessHelper's
 * maps, the default currency comes from the organisation member, and the from-entity and
 * route-root numbers are built from fixed affixes.
 */
package kd.epm.emr.common.util;

import java.util.Map;

import kd.epm.emr.business.serviceHelper.EmrConvertProcessHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * The text form of report members and its parts. A fixed member is "number@view"; a variable
 * (year or period relative to the current one) is "number@view@offset" or
 * "number@view@offset@scope". Also the member rewrites of consolidation reports.
 */
public class DimMemberTranUtils {

    public static final String SEPARATOR = "@";
    /** The from-entity dimension of entity dimension X is numbered PREFIX_FROM_DIM + X. */
    public static final String PREFIX_FROM_DIM = "From";
    /** The root of the route dimension of an entity dimension is its short number + this. */
    public static final String SUFFIX_ROUTE_ROOT = "RTotal";
    public static final String DEFAULT_CURRENCY = "DC";

    private DimMemberTranUtils() {
    }

    public static String getCommonMem(String number, String viewNum) {
        // A null view becomes an empty part, so getCommonMem("A", null) is "A@" and splits back
        // into [A, ""].
        return number + SEPARATOR + (viewNum == null ? "" : viewNum);
    }

    public static String getVariableMem(String number, String viewNum, int offset) {
        return getCommonMem(number, viewNum) + SEPARATOR + offset;
    }

    public static String getVariableMem(String number, String viewNum, int offset, Integer scope) {
        // Without a scope the text has three parts; with one, ("FY", "V", -1, 2) gives
        // "FY@V@-1@2".
        return scope == null ? getVariableMem(number, viewNum, offset) : getVariableMem(number, viewNum, offset) + SEPARATOR + scope;
    }

    /**
     * The parts of a member text; an empty view stays as an empty part.
     */
    public static String[] getSplitMem(String mem) {
        // The -1 limit keeps trailing empty parts, so "A@" splits into two parts instead of one.
        return mem == null ? new String[0] : mem.split(SEPARATOR, -1);
    }

    public static boolean isVariableMem(String mem) {
        // Three or more parts mean an offset is present: "A@V" is fixed, while "A@V@0" is a
        // variable with offset 0.
        return mem != null && getSplitMem(mem).length >= 3;
    }

    public static String getMemNum(String[] split) {
        return split.length > 0 ? split[0] : null;
    }

    public static String getViewNum(String[] split) {
        return split.length > 1 ? split[1] : null;
    }

    public static int getOffset(String[] split) {
        // An absent or empty offset counts as 0; non-numeric text makes parseInt throw
        // NumberFormatException.
        return split.length > 2 && !split[2].isEmpty() ? Integer.parseInt(split[2]) : 0;
    }

    public static Integer getVarScope(String[] split) {
        // Unlike the offset, a missing scope gives null, so callers can tell no scope apart from
        // scope 0.
        return split.length > 3 && !split[3].isEmpty() ? Integer.valueOf(split[3]) : null;
    }

    /**
     * The member of a "number@view" text in the given dimension; null when there is none.
     */
    public static MemberBean getMemberBean(String[] split, String dimNum, long modelId) {
        // Only the number and view parts are used; offset and scope are ignored, so a variable
        // text finds the member as written, not the offset one.
        return EpbsThreadCache.findMemberBeanByNum(modelId, dimNum, getViewNum(split), getMemNum(split));
    }

    /**
     * The process a consolidation report reads for an entity: the entity process members stand
     * for the leaf or the merged process member (e.g. EIRPT is IRPT for a leaf entity, CC for a
     * merged one). Other processes stay as they are.
     */
    public static String exchangeProcess(String processNum, boolean isLeaf) {
        Map<String, String> map = isLeaf ? EmrConvertProcessHelper.convertQueryLeafProcessNumberMap
                : EmrConvertProcessHelper.convertQueryMergeProcessNumberMap;
        // A process missing from the map is returned unchanged, and so is null.
        String exchanged = processNum == null ? null : map.get(processNum);
        return exchanged == null ? processNum : exchanged;
    }

    /**
     * Whether report data may be entered under the process in a consolidation report: only under
     * the entity processes that are stored (entity report and entity report adjustment).
     */
    public static boolean isCanInputProcess(String processNum) {
        // The test is membership among the save-leaf map's keys; the map's values are not used.
        return processNum != null && EmrConvertProcessHelper.convertSaveLeafProcessNumberMap.containsKey(processNum);
    }

    /**
     * The number of the organisation's default currency; "DC" when it has none.
     */
    public static String getDefaultCurrency(MemberBean orgMember) {
        if (orgMember == null || orgMember.getDefCurrencyBean() == null) {
            return DEFAULT_CURRENCY;
        }
        return orgMember.getDefCurrencyBean().getNumber();
    }

    public static String getFromEntityDim(String entityDimNum) {
        // For example, entity dimension Entity gives FromEntity.
        return PREFIX_FROM_DIM + entityDimNum;
    }

    /**
     * The root member of the route dimension that belongs to the entity dimension.
     */
    public static String getRootNodeForRoute(String entityDimNum, long modelId, long bizModelId) {
        // The dimension comes from the model cache by number, and its short number plus RTotal is
        // the root; short number E gives ERTotal.
        DimensionBean dimension = EmrModelCacheHelper.get(modelId).getDimension(entityDimNum);
        return dimension.getShortNumber() + SUFFIX_ROUTE_ROOT;
    }

    /**
     * Text of a year/period variable for messages, e.g. "FY2024(-1)/M03(0)".
     */
    public static String getYearPeriodVarInfo(String yearNum, int yearOffset, String periodNum, int periodOffset) {
        // Offsets print with their sign only when negative, so 0 shows as (0) and -1 as (-1).
        return yearNum + "(" + yearOffset + ")/" + periodNum + "(" + periodOffset + ")";
    }
}
