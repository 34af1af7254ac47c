/*
 * Fills a caller-supplied CardTraceQueryContext from a JSON request for each kind of card-trace
 * query: list pages, detail, tree expansion, tree children and tree search. Each public builder
 * sets a query type and its own parameters, then calls setDataLocator. setDataLocator parses the
 * locator string, then overlays the clicked row's values and the selected tree node onto the
 * locator's fields. The row overlay runs before the node overlay, so for the target dimension the
 * node's id, number and name take effect last. A null context is never filled; an empty new
 * context is returned instead and the params are ignored.
 */
package kd.epm.emr.business.cardtrace;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.cardtrace.dto.BaseInfoDTO;
import kd.epm.emr.business.cardtrace.dto.DataLocatorDTO;
import kd.epm.emr.business.cardtrace.dto.DimensionInfoDTO;
import kd.epm.emr.business.cardtrace.dto.FieldInfoDTO;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.business.cardtrace.query.CardTraceResultConverter;
import kd.epm.emr.business.cardtrace.util.CardTraceHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.StringUtils;

public class CardTraceContextBuilder {

    private CardTraceContextBuilder() {
    }

    /**
     * Page index defaults to 1 and page size to 10 when the key is missing, zero or negative.
     * Expand member and target dimension name are copied only when dimensionNumber is non-blank.
     * Column filters are copied with values turned into strings and nulls kept, e.g. {"amt": 5}
     * becomes "amt" -> "5".
     */
    public static CardTraceQueryContext buildListContext(String queryType, JSONObject params, CardTraceQueryContext ctx) {
        if (ctx == null) {
            return new CardTraceQueryContext();
        }
        ctx.setQueryType(queryType);
        ctx.setPageIndex(getIntValue(params, "pageIndex", 1));
        ctx.setPageSize(getIntValue(params, "pageSize", 10));

        // setDataLocator also stores dimensionNumber as targetDimNum, while the check below reads
        // the same key again for the list-only fields.
        setDataLocator(ctx, params);

        String dimensionNumber = params.getString("dimensionNumber");
        if (StringUtils.isNotBlank(dimensionNumber)) {
            ctx.setExpandDimMemId(params.getString("expandDimMemId"));
            ctx.setTargetDimName(params.getString("dimensionName"));
        }

        JSONObject columnFiltersJson = params.getJSONObject("columnFilters");
        if (columnFiltersJson != null && !columnFiltersJson.isEmpty()) {
            Map<String, String> columnFilters = new HashMap<>(16);
            columnFiltersJson.forEach((k, v) -> {
                columnFilters.put(k, v == null ? null : v.toString());
            });
            ctx.setColumnFilters(columnFilters);
        }

        return ctx;
    }

    /**
     * Detail queries take the event name itself as the query type and need only the locator, so no
     * paging values are set.
     */
    public static CardTraceQueryContext buildGetDetailContext(String eventName, JSONObject params, CardTraceQueryContext baseContext) {
        if (baseContext == null) {
            return new CardTraceQueryContext();
        }
        baseContext.setQueryType(eventName);
        setDataLocator(baseContext, params);
        return baseContext;
    }

    /**
     * Unlike the list builder, tree expansion always copies the expand member and dimension name
     * and uses a larger default page size of 500.
     */
    public static CardTraceQueryContext buildTreeContext(JSONObject params, CardTraceQueryContext ctx) {
        if (ctx == null) {
            return new CardTraceQueryContext();
        }
        ctx.setQueryType("expandToChild");
        ctx.setTreeCardId(params.getString("treeCardId"));
        ctx.setExpandDimMemId(params.getString("expandDimMemId"));
        ctx.setTargetDimName(params.getString("dimensionName"));
        ctx.setPageSize(getIntValue(params, "pageSize", 500));
        setDataLocator(ctx, params);
        return ctx;
    }

    public static CardTraceQueryContext buildTreeChildrenContext(JSONObject params, CardTraceQueryContext ctx) {
        if (ctx == null) {
            return new CardTraceQueryContext();
        }
        ctx.setQueryType("loadTreeChildren");
        ctx.setTreeCardId(params.getString("treeCardId"));
        ctx.setExpandDimMemId(params.getString("expandDimMemId"));
        ctx.setParentNodeId(params.getString("parentNodeId"));
        // Read without a default, so a missing offset becomes 0, the first child.
        ctx.setNodeOffset(params.getIntValue("offset"));
        ctx.setPageSize(getIntValue(params, "pageSize", 500));
        setDataLocator(ctx, params);
        return ctx;
    }

    public static CardTraceQueryContext buildSearchContext(JSONObject params, CardTraceQueryContext ctx) {
        if (ctx == null) {
            return new CardTraceQueryContext();
        }
        ctx.setQueryType("searchTree");
        ctx.setTreeCardId(params.getString("treeCardId"));
        ctx.setKeyword(params.getString("keyword"));
        setDataLocator(ctx, params);
        return ctx;
    }

    /**
     * Copies values from the clicked grid row into the locator fields whose numbers appear as row
     * keys; other fields keep their parsed values. Fields that already carry a referenced member
     * are resolved through the business model, and the rest take raw row values.
     */
    private static void applyCurrentRowToLocator(CardTraceQueryContext ctx, JSONObject params) {
        if (!params.containsKey("currentRow")) {
            return;
        }
        JSONObject currentRow = params.getJSONObject("currentRow");
        if (currentRow == null || currentRow.isEmpty()) {
            return;
        }

        DataLocatorDTO locator = ctx.getDataLocatorDTO();
        if (locator == null) {
            return;
        }
        List<FieldInfoDTO> fields = locator.getFields();
        if (fields == null || fields.isEmpty()) {
            return;
        }

        BizModelBean bizModel = ctx.getBizModel();

        for (FieldInfoDTO field : fields) {
            if (field == null) {
                continue;
            }
            String fieldNum = field.getNumber();
            if (!currentRow.containsKey(fieldNum)) {
                continue;
            }

            if (field.getRefDimensionMember() != null) {
                applyDimFieldFromRow(field, fieldNum, currentRow, bizModel);
            } else {
                applyNonDimFieldFromRow(field, fieldNum, currentRow);
            }
        }
    }

    /**
     * The member code comes from the row's code column for this field and is looked up in the
     * model dimension of the same number. On a hit the referenced member's id, number and name are
     * overwritten, and canExpand is true only for non-leaf members. A missing code, dimension or
     * member leaves the field as parsed.
     */
    private static void applyDimFieldFromRow(FieldInfoDTO field, String fieldNum, JSONObject currentRow, BizModelBean bizModel) {
        Object memberCode = currentRow.get(CardTraceResultConverter.getCodeKey(fieldNum));
        if (memberCode == null) {
            return;
        }
        IBizModelDim bizModelDim = bizModel.getBizModelDim(fieldNum);
        if (bizModelDim == null) {
            return;
        }
        MemberBean mb = bizModelDim.getMember(memberCode.toString());
        if (mb == null) {
            return;
        }
        DimensionInfoDTO refMember = field.getRefDimensionMember();
        refMember.setId(mb.getId());
        refMember.setNumber(mb.getNumber());
        refMember.setName(mb.getNameString());
        refMember.setCanExpand(!mb.isLeaf());
    }

    private static void applyNonDimFieldFromRow(FieldInfoDTO field, String fieldNum, JSONObject currentRow) {
        // rows carrying a sum value for this field leave the field untouched
        if (currentRow.containsKey(CardTraceResultConverter.getSumKey(fieldNum))) {
            return;
        }

        // Once the row supplies a concrete value, the field no longer expands and its scope is
        // cleared.
        field.setCanExpand(false);
        field.setFieldScope(null);

        // When a code column exists, the code becomes the value and the plain column becomes the
        // display text. Otherwise the plain column becomes the value, so an explicit null in the
        // row clears it.
        Object codeVal = currentRow.get(CardTraceResultConverter.getCodeKey(fieldNum));
        if (codeVal != null) {
            field.setValue(codeVal.toString());
            Object disp = currentRow.get(fieldNum);
            if (disp != null) {
                field.setValueDisp(disp.toString());
            }
        } else {
            Object val = currentRow.get(fieldNum);
            field.setValue(val != null ? val.toString() : null);
        }
    }

    /**
     * Writes the selected tree node onto the first locator field whose number equals the target
     * dimension number, creating the referenced member if the field has none. canExpand is
     * refreshed from the cached member only when the field has a referenced dimension and the
     * member is found; otherwise it keeps its earlier value.
     */
    private static void applyCurrentNodeToRefMember(CardTraceQueryContext ctx, JSONObject params) {
        if (!params.containsKey("currentNode")) {
            return;
        }
        JSONObject currentNode = params.getJSONObject("currentNode");
        if (currentNode == null) {
            return;
        }
        String targetDimNum = ctx.getTargetDimNum();
        DataLocatorDTO locator = ctx.getDataLocatorDTO();
        if (targetDimNum == null || locator == null || locator.getFields() == null) {
            return;
        }
        for (FieldInfoDTO field : locator.getFields()) {
            if (field == null || !targetDimNum.equals(field.getNumber())) {
                continue;
            }
            DimensionInfoDTO refMember = field.getRefDimensionMember();
            if (refMember == null) {
                refMember = new DimensionInfoDTO();
                field.setRefDimensionMember(refMember);
            }
            refMember.setId(currentNode.getLong("nodeId"));
            refMember.setNumber(currentNode.getString("number"));
            refMember.setName(currentNode.getString("name"));

            BaseInfoDTO refDimension = field.getRefDimension();
            if (refDimension != null) {
                MemberBean mb = EpbsThreadCache.findMemberBeanById(ctx.getModelId(), refDimension.getNumber(),
                        currentNode.getLong("nodeId"));
                if (mb != null) {
                    refMember.setCanExpand(!mb.isLeaf());
                }
            }
            break;
        }
    }

    /**
     * currentCard takes precedence: when that key is present the locator comes from it, or is null
     * if the card is null, and parentDimensionInfo is not read.
     */
    private static String getLocatorStr(JSONObject params) {
        if (params.containsKey("currentCard")) {
            JSONObject currentCard = params.getJSONObject("currentCard");
            return currentCard != null ? currentCard.getString("dataLocator") : null;
        }
        return params.getString("parentDimensionInfo");
    }

    private static void setDataLocator(CardTraceQueryContext ctx, JSONObject params) {
        String locatorStr = getLocatorStr(params);

        // The presence of the key alone marks the context as a root card, even when its value is
        // null.
        if (params.containsKey("currentCard")) {
            ctx.setRootCard(true);
            JSONObject currentCard = params.getJSONObject("currentCard");
            if (currentCard != null) {
                JSONObject measure = currentCard.getJSONObject("measure");
                if (measure != null) {
                    ctx.setMeasureFormattedValue(measure.getString("formattedValue"));
                }
            }
        }

        String targetDimNum = params.getString("dimensionNumber");
        if (StringUtils.isNotBlank(targetDimNum)) {
            ctx.setTargetDimNum(targetDimNum);
        }

        // If no locator is returned, any locator already on the context stays, and the overlays
        // below act on that one.
        DataLocatorDTO locator = CardTraceHelper.getDataLocatorDTO(locatorStr);
        if (locator != null) {
            ctx.setDataLocatorDTO(locator);
        }

        // The node overlay relies on targetDimNum set above and runs after the row overlay, so its
        // id, number and name replace those written from the row.
        applyCurrentRowToLocator(ctx, params);
        applyCurrentNodeToRefMember(ctx, params);
    }

    /**
     * A missing key reads as 0. Any value of zero or below falls back to the default, e.g.
     * pageSize -3 with default 10 gives 10.
     */
    private static int getIntValue(JSONObject params, String key, int defaultValue) {
        int value = params.getIntValue(key);
        return value > 0 ? value : defaultValue;
    }
}
