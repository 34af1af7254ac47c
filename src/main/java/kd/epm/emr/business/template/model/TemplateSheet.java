/*
 * Models one sheet row of a template's sheet entry. Each column (name, data, spread JSON, type,
 * params) is a key in the inherited dynamic map, and the entity number is the host entity number
 * plus ".sheetentry". loadDynaObject builds one TemplateSheet per row of a DynamicObjectCollection
 * and fills columns it cannot read with defaults. genDynamicObjectCollection turns one sheet back
 * into a single-row collection. Sheet params are stored as a JSON string, which getSheetParamsMap
 * parses once into paramsMap; putParam and getParam work on that cached map, and once the map
 * exists, writing back serialises it in place of the string.
 */
package kd.epm.emr.business.template.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.emr.common.template.enums.TemplateTypeEnum;
import kd.epm.epbs.common.model.DynaEntryObject;
import kd.epm.epbs.common.model.ILoader;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

public class TemplateSheet extends DynaEntryObject
        implements ILoader<DynamicObjectCollection, List<TemplateSheet>, Object> {

    /**
     * Parsed form of the sheetparams JSON, built lazily by getSheetParamsMap or set directly;
     * while it is null, the raw sheetparams string is the only copy of the params.
     */
    private Map<String, Object> paramsMap;

    /**
     * 根据模板对象初始化实体编码
     */
    public TemplateSheet(final TemplateInfo template) {
        // For a template whose entity number is "tpl", the sheet entity number becomes
        // "tpl.sheetentry".
        this.setDataEntityNumber(String.join(".", template.getDataEntityNumber(), "sheetentry"));
    }

    /**
     * 根据宿主实体编码初始化实体编码
     */
    public TemplateSheet(final String templateEntityNumber) {
        this.setDataEntityNumber(String.join(".", templateEntityNumber, "sheetentry"));
    }

    public String getSheetName() {
        return (String) this.get("sheetname");
    }

    public void setSheetName(final String sheetname) {
        this.put("sheetname", sheetname);
    }

    public String getData() {
        return (String) this.get("sheetdata");
    }

    public void setData(final String data) {
        this.put("sheetdata", data);
    }

    public String getSpreadJson() {
        return (String) this.get("sheetspreadjson");
    }

    public void setSpreadJson(final String spreadjson) {
        this.put("sheetspreadjson", spreadjson);
    }

    public TemplateTypeEnum getSheetType() {
        final String sheettype = (String) this.get("sheettype");
        // The type is kept as the string form of the enum's int value; null or empty maps to FIX,
        // while a non-numeric string makes Integer.parseInt throw NumberFormatException.
        if (StringUtils.isEmpty(sheettype)) {
            return TemplateTypeEnum.FIX;
        }
        return TemplateTypeEnum.valueOf(Integer.parseInt((String) this.get("sheettype")));
    }

    public void setSheetType(final TemplateTypeEnum typeEnum) {
        // Stored as a numeric string such as "0", matching what getSheetType parses back.
        this.put("sheettype", String.valueOf(typeEnum.getValue()));
    }

    public String getSheetParams() {
        return (String) this.get("sheetparams");
    }

    public void setSheetParams(final String params) {
        this.put("sheetparams", params);
    }

    /**
     * Returns the cache as it stands, which is null if nothing has parsed or set it yet; unlike
     * getSheetParamsMap, it never parses the JSON.
     */
    public Map<String, Object> getParamsMap() {
        return this.paramsMap;
    }

    protected Map<String, Object> getSheetParamsMap() {
        // Parsing happens only on the first call, so a later setSheetParams call is not seen here
        // while the cache exists.
        if (null != this.paramsMap) {
            return this.paramsMap;
        }
        final String seria = this.getSheetParams();
        // An empty or null string gives a fresh empty HashMap, so putParam always has a map to
        // write into.
        this.paramsMap = StringUtils.isNotEmpty(seria)
                ? JSONUtils.parse(seria, new TypeReference<Map<String, Object>>() {
                }) : Maps.newHashMap();
        return this.paramsMap;
    }

    public void setSheetParamsMap(final Map<String, Object> paramsMap) {
        // Null is ignored and the existing cache is kept.
        if (null == paramsMap) {
            return;
        }
        this.paramsMap = paramsMap;
    }

    public void putParam(final String key, final Object value) {
        // Null or empty keys are dropped silently.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // Writes only into the cache; getSheetParams still returns the old string, and the value
        // reaches a stored row through genDynamicObjectCollection, which serialises paramsMap.
        this.getSheetParamsMap().put(key, value);
    }

    public Object getParam(final String key) {
        return this.getSheetParamsMap().get(key);
    }

    @Override
    public List<TemplateSheet> loadDynaObject(final DynamicObjectCollection t, final Supplier<Object> s) {
        final List<TemplateSheet> entries = new ArrayList<>();
        final Object object = s.get();
        if (CollectionUtils.isNotEmpty(t)) {
            // Column presence is probed only on the first row, and the resulting predicate is
            // applied to every row.
            final Predicate<String> pexist = getPexist(t.get(0));
            for (final DynamicObject o : t) {
                TemplateSheet entry;
                if (object instanceof TemplateInfo) {
                    entry = new TemplateSheet((TemplateInfo) object);
                } else {
                    entry = new TemplateSheet((String) object);
                }
                entry.setId(o.getLong("id"));
                // Each reader is passed as a lambda together with a default, so defaultIfNotExist
                // decides whether o is read at all.
                entry.setSeq(defaultIfNotExist(pexist, "seq", 0, () -> o.getInt("seq")));
                entry.setSheetName(defaultIfNotExist(pexist, "sheetname", "", () -> o.getString("sheetname")));
                entry.setData(defaultIfNotExist(pexist, "sheetdata", "", () -> o.getString("sheetdata")));
                entry.setSpreadJson(
                        defaultIfNotExist(pexist, "sheetspreadjson", "", () -> o.getString("sheetspreadjson")));
                // An empty sheettype value in the row reaches Integer.parseInt and throws, whereas
                // getSheetType maps an empty value to FIX.
                entry.setSheetType(defaultIfNotExist(pexist, "sheettype", TemplateTypeEnum.FIX,
                        () -> TemplateTypeEnum.valueOf(Integer.parseInt(o.getString("sheettype")))));
                // Params are copied as the raw string, so the new entry's paramsMap stays null
                // until getParam or putParam first runs.
                entry.setSheetParams(defaultIfNotExist(pexist, "sheetparams", "", () -> o.getString("sheetparams")));
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Builds a collection holding exactly one row for this sheet, typed from
     * convert2SimpleDynamicObject and attached to parent.
     */
    public DynamicObjectCollection genDynamicObjectCollection(final DynamicObject parent,
                                                              final AtomicInteger incrementer) {
        final DynamicObjectCollection coll = new DynamicObjectCollection(this.convert2SimpleDynamicObject().getDynamicObjectType(), parent);
        final DynamicObject dyna = newSimpleDynamicObject();
        dyna.set("id", this.getId());
        dyna.set("seq", this.getSeq());
        dyna.set("sheetname", this.getSheetName());
        dyna.set("sheetdata", this.getData());
        dyna.set("sheetspreadjson", this.getSpreadJson());
        // Goes through getSheetType, so an empty stored type is written as FIX's value.
        dyna.set("sheettype", String.valueOf(this.getSheetType().getValue()));
        // If paramsMap was ever parsed or set, it is serialised to JSON so putParam edits reach
        // the row; otherwise the raw sheetparams string is written unchanged.
        dyna.set("sheetparams", null != this.paramsMap ? JSONUtils.toString(this.paramsMap) : this.getSheetParams());
        coll.add(dyna);
        return coll;
    }

}
