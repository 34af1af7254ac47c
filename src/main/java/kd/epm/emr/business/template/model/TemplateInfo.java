/*
 * Holds one report template as a property map with lowercase keys. It is loaded from a platform
 * DynamicObject and read and written through typed getters and setters. When a bizTemplate map is
 * supplied, put and get use it instead of the inherited storage, so the template can wrap an
 * existing map. Loading runs genModel, then loadDynaObj2Model, then transferDynaObj2Model, which
 * copies each base field with a default, optionally adds the sheet entries as TemplateSheet
 * objects, caches the parsed custom params and ends with a subclass hook. The single-sheet helpers
 * treat sheet 0 as the template's only sheet and create it when needed.
 */
package kd.epm.emr.business.template.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.common.template.enums.TemplateTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.DynaEntityObject;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ISupportGZip;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import lombok.SneakyThrows;

public class TemplateInfo extends DynaEntityObject implements ISupportGZip {
    private static final long serialVersionUID = 1L;

    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String TEMPLATECATALOG = "templatecatalog";
    public static final String TEMPLATETYPE = "templatetype";
    public static final String STATUS = "status";
    public static final String GROUP = "group";
    public static final String VERSIONNUMBER = "versionnumber";
    public static final String EFFECTIVEDATE = "effectivedate";
    public static final String EXPIRINGDATE = "expiringdate";
    public static final String VERSIONDESCRIPTION = "versiondescription";
    public static final String SHEETENTRY = "sheetentry";
    public static final String SHEETDATA = "sheetdata";
    public static final String SHEETSPREADJSON = "sheetspreadjson";
    public static final String SHEETPARAMS = "sheetparams";
    public static final String SHEETENTRY_SHEETPARAMS = "sheetentry.sheetparams";
    public static final String BUSINESSDOMAIN = "businessdomain";
    public static final String ID = "id";
    public static final String CREATETIME = "createtime";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String MODIFYTIME = "modifytime";
    public static final String DESCRIPTION = "description";
    public static final String SEQUENCE = "sequence";
    public static final String MODEL = "model";
    public static final String PARAMS = "params";
    public static final String ISMULTISHEET = "ismultisheet";

    /**
     * 大对象字段
     */
    public static final Set<String> BigFields = Sets.newHashSet(SHEETENTRY + "." + SHEETDATA, SHEETENTRY + "." + SHEETSPREADJSON);

    /**
     * 模板基本信息(非大字段)
     */
    public static final Set<String> baseFields = Sets.newHashSet("id", NUMBER, NAME, TEMPLATECATALOG, TEMPLATETYPE, STATUS, GROUP, VERSIONNUMBER, EFFECTIVEDATE, EXPIRINGDATE, VERSIONDESCRIPTION, BUSINESSDOMAIN, CREATETIME, CREATOR, MODIFIER, MODIFYTIME, DESCRIPTION, SEQUENCE, MODEL, PARAMS, ISMULTISHEET);

    /**
     * 模型是否可修改
     */
    private boolean isModify = true;

    /**
     * When non-null, this map replaces the inherited storage for every put and for every get
     * except dataEntityNumber. Keys are lowercased with Locale.ENGLISH, so "modifyTime" and
     * "modifytime" reach the same entry.
     */
    protected Map<String, Object> bizTemplate;

    protected String memberQuoteEntityNumber = null;

    /**
     * The data entity number starts null, so getBaseInfoFields, genModel and loadTemplateSheet
     * need a subclass or caller to set it first.
     */
    public TemplateInfo() {
        this.setDataEntityNumber(null);
        // Every template starts with an empty, appendable sheet list. In the bizTemplate
        // constructor this runs before the map is assigned, so the list goes into the inherited
        // storage, not into bizTemplate.
        put(SHEETENTRY, Lists.newArrayList());
    }

    public TemplateInfo(Map<String, Object> bizTemplate) {
        this();
        this.bizTemplate = bizTemplate;
    }


    /*-------------------------------轻量级自定义模型操作---------------------------------*/
    @Override
    public final Object put(String key, Object value) {
        // isModify becomes false only through genImmutableModel or genSimpleImmutableModel. After
        // that, every write here throws UnsupportedOperationException, including the typed
        // setters, putParam and setParamsByCustom.
        if (isModify) {
            if (null != bizTemplate) {
                return bizTemplate.put(key.toLowerCase(Locale.ENGLISH), value);
            }
            return super.put(key.toLowerCase(Locale.ENGLISH), value);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public <T> T get(final String key) {
        // dataEntityNumber is always read from the inherited storage, even when bizTemplate is
        // set. Only the bizTemplate path lowercases the key.
        if ("dataEntityNumber".equals(key) || null == bizTemplate) {
            return super.get(key);
        }
        return (T) this.bizTemplate.get(key.toLowerCase(Locale.ENGLISH));
    }

    public Map<String, Object> getBizTemplate() {
        return bizTemplate;
    }

    public void setBizTemplate(Map<String, Object> bizTemplate) {
        this.bizTemplate = bizTemplate;
    }

    public String getMemberQuoteEntityNumber() {
        return memberQuoteEntityNumber;
    }

    public void setMemberQuoteEntityNumber(String memberQuoteEntityNumber) {
        this.memberQuoteEntityNumber = memberQuoteEntityNumber;
    }

    public long getCreatorId() {
        // An absent creator reads as 0. A stored value must be a Long to be unboxed by this cast.
        return get(CREATOR) == null ? 0 : (long) this.get(CREATOR);
    }

    public void setCreatorId(long creatorId) {
        put(CREATOR, creatorId);
    }

    public Date getCreateTime() {
        return this.get(CREATETIME);
    }

    public void setCreateTime(Date createTime) {
        this.put(CREATETIME, createTime);
    }

    public long getModifierId() {
        return get(MODIFIER) == null ? 0 : (long) this.get(MODIFIER);
    }

    public void setModifierId(long modifierId) {
        this.put(MODIFIER, modifierId);
    }

    public Date getModifyTime() {
        return this.get(MODIFYTIME);
    }

    public void setModifyTime(Date modifyTime) {
        // put lowercases the key, so this writes the same "modifytime" entry that getModifyTime
        // reads.
        this.put("modifyTime", modifyTime);
    }

    public String getNameString() {
        Object obj = this.get("name");
        if (obj instanceof ILocaleString) {
            return ((ILocaleString) obj).toString();
        }
        return obj.toString();
    }

    public Object getTemplatecatalog() {
        // An absent catalog reads as 0L, a Long, so getTemplatecatalogId returns 0 for it.
        return this.get(TEMPLATECATALOG) == null ? 0L : this.get(TEMPLATECATALOG);
    }

    public void setTemplatecatalog(Object templatecatalog) {
        this.put(TEMPLATECATALOG, templatecatalog);
    }

    public long getTemplatecatalogId() {
        Object catalog = this.getTemplatecatalog();
        // Only a stored Long counts as an id; a stored value of any other type yields 0.
        if (catalog instanceof Long) {
            return (long) catalog;
        }
        return 0L;
    }

    public String getTemplatetype() {
        return this.get(TEMPLATETYPE);
    }

    public void setTemplatetype(String templatetype) {
        this.put(TEMPLATETYPE, templatetype);
    }

    public String getDescription() {
        return this.get(DESCRIPTION);
    }

    public void setDescription(String description) {
        this.put(DESCRIPTION, description);
    }

    public int getSequence() {
        // An absent sequence reads as 0 here, while loading from a record without the property
        // stores 1.
        return this.get(SEQUENCE) == null ? 0 : (int) this.get(SEQUENCE);

    }

    public void setSequence(int sequence) {
        this.put(SEQUENCE, sequence);
    }

    public String getStatus() {
        return this.get(STATUS);
    }

    public void setStatus(String status) {
        this.put(STATUS, status);
    }

    public Date getEffectivedate() {
        return this.get(EFFECTIVEDATE);
    }

    public void setEffectivedate(Date effectivedate) {
        this.put(EFFECTIVEDATE, effectivedate);
    }

    public Date getExpiringdate() {
        return this.get(EXPIRINGDATE);
    }

    public void setExpiringdate(Date expiringdate) {
        this.put(EXPIRINGDATE, expiringdate);
    }

    public void setModelId(long modelId) {
        this.put(MODEL, modelId);
    }

    public long getModelId() {
        return this.get(MODEL) == null ? 0L : (long) this.get(MODEL);
    }

    public String getParams() {
        return this.get(PARAMS);
    }

    public void setParams(String params) {
        this.put(PARAMS, params);
    }

    public void setGroup(long group) {
        this.put(GROUP, group);
    }

    public long getGroup() {
        return this.get(GROUP) == null ? 0L : (long) this.get(GROUP);
    }

    public void setVersionNumber(BigDecimal versionnumber) {
        this.put(VERSIONNUMBER, versionnumber);
    }

    public BigDecimal getVersionNumber() {
        return this.get(VERSIONNUMBER);
    }

    public void setVersionDescription(Object versiondescription) {
        this.put(VERSIONDESCRIPTION, versiondescription);
    }

    public ILocaleString getVersionDescription() {
        return this.get(VERSIONDESCRIPTION);
    }

    public List<TemplateSheet> getTemplateSheet() {
        // Returns the live list stored under SHEETENTRY, which addSingleTemplateSheet and
        // loadTemplateSheet change in place. These are list changes, not put calls, so isModify
        // does not block them.
        return this.get(SHEETENTRY);
    }

    public Boolean isMultisheet() {
        return this.get(ISMULTISHEET);
    }

    public void setIsMultisheet(Boolean ismultisheet) {
        this.put(ISMULTISHEET, ismultisheet);
    }

    public Long getBusinessDomain() {
        return this.get(BUSINESSDOMAIN) == null ? 0L : (Long) this.get(BUSINESSDOMAIN);
    }

    public void setBusinessDomain(Long businessDomain) {
        this.put(BUSINESSDOMAIN, businessDomain);
    }

    /*-------------------------------轻量级自定义模型操作---------------------------------*/


    public void loadDynaObj2Model(DynamicObject dyna) {
        // Loads every field, including sheet entries.
        this.loadDynaObj2Model(dyna, false);
    }

    /**
     * 将DynamicObject的属性值设置到该模板信息容器中，不存在的属性取默认值
     *
     * @param dyna
     * @param onlyBaseInfo 是否仅加载基本信息
     */
    public void loadDynaObj2Model(DynamicObject dyna, boolean onlyBaseInfo) {
        try {
            transferDynaObj2Model(dyna, onlyBaseInfo);
        } catch (Throwable t) {
            // Any failure, checked or unchecked, is rethrown as KDBizException carrying the
            // template number and the full cause text.
            throw new KDBizException(String.format("load [%s] template to model error!\n %s", dyna.getString("number"), ThrowableHelper.toString(t)));
        }
    }

    protected void transferDynaObj2Model(DynamicObject dyna, boolean onlyBaseInfo) {
        // pexist tells whether the record's entity has a property. When it does not, each field
        // below takes the default passed beside it. For example, a record without templatetype
        // gets "1", without sequence gets 1, without versionnumber gets BigDecimal.ZERO, and
        // without status gets StatusEnum.DISABLE's code.
        Predicate<String> pexist = this.getPexist(dyna);
        this.setId(dyna.getLong("id"));
        this.setName(defaultIfNotExist(pexist, NAME, new LocaleString(), () -> dyna.get(NAME)));
        this.setNumber(defaultIfNotExist(pexist, NUMBER, "", () -> dyna.getString(NUMBER)));
        this.setCreateTime(defaultIfNotExist(pexist, CREATETIME, null, () -> dyna.getDate(CREATETIME)));
        this.setCreatorId(defaultIfNotExist(pexist, CREATOR, 0L, () -> getDynaId(dyna, CREATOR)));
        this.setModifierId(defaultIfNotExist(pexist, MODIFIER, 0L, () -> getDynaId(dyna, MODIFIER)));
        this.setModifyTime(defaultIfNotExist(pexist, MODIFYTIME, null, () -> dyna.getDate(MODIFYTIME)));

        this.setTemplatecatalog(defaultIfNotExist(pexist, TEMPLATECATALOG, 0L, () -> getDynaId(dyna, TEMPLATECATALOG)));
        this.setTemplatetype(defaultIfNotExist(pexist, TEMPLATETYPE, "1", () -> dyna.getString(TEMPLATETYPE)));
        this.setDescription(defaultIfNotExist(pexist, DESCRIPTION, "", () -> dyna.getString(DESCRIPTION)));
        this.setSequence(defaultIfNotExist(pexist, SEQUENCE, 1, () -> dyna.getInt(SEQUENCE)));
        this.setStatus(defaultIfNotExist(pexist, STATUS, StatusEnum.DISABLE.getCode(), () -> dyna.getString(STATUS)));
        this.setGroup(defaultIfNotExist(pexist, GROUP, 0L, () -> dyna.getLong(GROUP)));
        this.setEffectivedate(defaultIfNotExist(pexist, EFFECTIVEDATE, null, () -> dyna.getDate(EFFECTIVEDATE)));
        this.setExpiringdate(defaultIfNotExist(pexist, EXPIRINGDATE, null, () -> dyna.getDate(EXPIRINGDATE)));
        this.setModelId(defaultIfNotExist(pexist, MODEL, 0L, () -> getDynaId(dyna, MODEL)));
        this.setParams(defaultIfNotExist(pexist, PARAMS, "", () -> dyna.getString(PARAMS)));

        this.setVersionNumber(defaultIfNotExist(pexist, VERSIONNUMBER, BigDecimal.ZERO, () -> dyna.getBigDecimal(VERSIONNUMBER)));
        this.setVersionDescription(defaultIfNotExist(pexist, VERSIONDESCRIPTION, new LocaleString(), () -> dyna.get(VERSIONDESCRIPTION)));
        this.setIsMultisheet(defaultIfNotExist(pexist, ISMULTISHEET, false, () -> dyna.getBoolean(ISMULTISHEET)));
        this.setBusinessDomain(defaultIfNotExist(pexist, BUSINESSDOMAIN, 0L, () -> getDynaId(dyna, BUSINESSDOMAIN)));
        // Sheet entries are skipped for base-only loads and whenever the entity has no sheetentry
        // property. Loaded sheets are appended to whatever list is already present.
        if (!onlyBaseInfo && pexist.test(SHEETENTRY)) {
            this.getTemplateSheet().addAll(new TemplateSheet(this).loadDynaObject(dyna.getDynamicObjectCollection(SHEETENTRY), () -> this));
        }
        //加载自定义参数值
        getParamsByCustom();
        // Runs last, so a subclass override sees every base field and the sheets already set.
        transferDynaObj2ModelCustom(dyna, onlyBaseInfo);
    }

    /**
     * 自定义对象属性
     *
     * @param dyna
     */
    protected void transferDynaObj2ModelCustom(DynamicObject dyna, boolean onlyBaseInfo) {
    }

    /**
     * 获取大对象字段清单
     *
     * @return
     */
    protected Set<String> getBigFields() {
        // Subclasses can override this to add more big fields; getBaseInfoFields and cloneBaseInfo
        // both take their exclusions from it.
        return BigFields;
    }

    /**
     * 获取模板基本信息属性集合 -> 非大字段（多行文本）
     *
     * @return
     */
    public Set<String> getBaseInfoFields() {
        // An empty DynamicObject of the entity is created only to read its property metadata.
        DynamicObject orm = ORM.create().newDynamicObject(getDataEntityNumber());
        DataEntityPropertyCollection propertys = orm.getDataEntityType().getProperties();
        // Drops names ending in _id and the multilanguagetext property. The steps below then add
        // the sheetentry fields and remove the big fields, leaving the select list for a base-info
        // load.
        Set<String> props = propertys.stream().map(e -> e.getName()).collect(Collectors.toList()).stream().filter(e -> !e.endsWith("_id") && !e.equals("multilanguagetext")).collect(Collectors.toSet());
        Set<String> sheetEntryProps = getEntryFields(propertys, SHEETENTRY);
        if (CollectionUtils.isNotEmpty(sheetEntryProps)) {
            props.addAll(sheetEntryProps);
        }
        props.removeAll(this.getBigFields());
        return props;
    }

    public TemplateInfo genSimpleModel(Long templateId) {
        return this.genModel(templateId, true);
    }

    /**
     * 根据主键templateId加载模板实体
     *
     * @param templateId
     * @return
     */
    public TemplateInfo genModel(Long templateId, boolean onlyBaseInfo) {
        DynamicObject dyna = null;
        if (!onlyBaseInfo) {
            dyna = BusinessDataServiceHelper.loadSingle(templateId, this.getDataEntityNumber());
        } else {
            // Base-only loads select just the comma-joined base fields, leaving out the big sheet
            // columns.
            dyna = BusinessDataServiceHelper.loadSingle(templateId, this.getDataEntityNumber(), String.join(",", this.getBaseInfoFields()));
        }
        return this.genModel(dyna, onlyBaseInfo);
    }

    /**
     * 根据DynamicObject加载模板实体
     *
     * @param dyna
     * @return
     */
    public TemplateInfo genModel(DynamicObject dyna, boolean onlyBaseInfo) {
        // Fills this same instance and returns it, so calling again overwrites base fields and
        // appends any loaded sheets to the existing list.
        this.loadDynaObj2Model(dyna, onlyBaseInfo);
        return this;
    }

    public final TemplateInfo genImmutableModel(DynamicObject dyna) {
        TemplateInfo object = this.genModel(dyna, false);
        // Freezing comes after loading because loading itself writes through put.
        object.isModify = false;
        return object;
    }

    public final TemplateInfo genSimpleImmutableModel(DynamicObject dyna) {
        TemplateInfo object = this.genModel(dyna, true);
        object.isModify = false;
        return object;
    }

    /*------------------------自定义模板参数--------------------------*/

    /**
     * 获取自定义的客制化模板参数
     *
     * @return
     */
    public Map<String, Object> getParamsByCustom() {
        // customparams acts as a cache: it is parsed once from the params JSON, then returned as
        // stored. The result is null when there is neither a cache nor a non-empty params string.
        Map<String, Object> paramsMap = this.get("customparams");
        if (null == paramsMap && StringUtils.isNotEmpty(this.getParams())) {
            paramsMap = paramsFromJson();
            this.put("customparams", paramsMap);
        }
        return paramsMap;
    }

    /**
     * 设置自定义的客制化模板参数
     *
     * @param paramsMap
     */
    public void setParamsByCustom(Map<String, Object> paramsMap) {
        // Keeps the cache and the params JSON string in step; a null map stores a null params
        // string.
        this.put("customparams", paramsMap);
        String params = paramsToJson(paramsMap);
        this.setParams(params);
    }

    /**
     * 设置模板参数
     *
     * @param key
     * @param value
     */
    public void putParam(String key, Object value) {
        // Empty keys and null values are ignored, so this method cannot clear a parameter.
        if (StringUtils.isEmpty(key) || null == value) {
            return;
        }

        Map<String, Object> paramsMap = this.getParamsByCustom();
        if (null == paramsMap) {
            // With no existing params, a new map is started; setParamsByCustom then writes both
            // the cache and the JSON string.
            paramsMap = Maps.newHashMap();
        }
        paramsMap.put(key, value);
        this.setParamsByCustom(paramsMap);
    }

    /**
     * 客户化模板参数转换成json
     *
     * @param paramsMap
     * @return
     */
    private String paramsToJson(Object paramsMap) {
        if (null == paramsMap) {
            return null;
        }
        return JSONUtils.toString(paramsMap);
    }

    /**
     * json内容序列化成map
     *
     * @param <T>
     * @return
     */
    private <T> T paramsFromJson() {
        return JSONUtils.parse(this.getParams(), new TypeReference<T>() {
        });
    }

    /*------------------------自定义模板参数--------------------------*/

    /**
     * -- 序列化成字符串
     *
     * @param obj
     * @return
     */
    public static String toByteSerialized(Object obj) {
        return ObjectSerialUtil.toByteSerialized(obj);
    }

    /**
     * -- 反序列化成对象
     *
     * @param serial
     * @return
     */
    public static <T> T deSerializedBytes(String serial) {
        return ObjectSerialUtil.deSerializedBytes(serial);
    }

    /**
     * 拷贝出来仅仅含有基本信息
     *
     * @param <T>
     * @return
     */
    @SneakyThrows
    public <T extends TemplateInfo> T cloneBaseInfo() {
        // @SneakyThrows lets a clone failure escape as an unchecked throw.
        T cloneObj = (T) this.clone();
        // Each big-field key is removed from the copy and from every sheet the copy holds, leaving
        // only base information.
        getBigFields().forEach(e -> {
            cloneObj.remove(e);
            cloneObj.getTemplateSheet().forEach(s -> {
                s.remove(e);
            });
        });
        return cloneObj;
    }

    /**
     * 添加一个页签 ** 模板信息内含有单行单页
     * rules :
     * 1: 如果一个页签都没有，新增一个页签
     * 2: 如果有，则修改第一个页签名字
     *
     * @param sheetName
     */
    public TemplateSheet addSingleTemplateSheet(String sheetName) {
        // With no sheets, addSingleTemplateSheet("Main") adds sheet seq 0 named Main. With sheets
        // present, it renames sheet 0 only for a non-empty name, so passing null just makes sure
        // sheet 0 exists.
        if (CollectionUtils.isEmpty(getTemplateSheet())) {
            TemplateSheet sheet = new TemplateSheet(this);
            sheet.setSeq(0);
            sheet.setSheetName(sheetName);
            getTemplateSheet().add(sheet);
        } else {
            if (StringUtils.isNotEmpty(sheetName)) {
                getTemplateSheet().get(0).setSheetName(sheetName);
            }
        }
        return getTemplateSheet().get(0);
    }

    /**
     * 获取单页JSON数据 ** 模板信息内含有单行单页
     *
     * @return
     */
    public String getData() {
        // Loads sheets from storage only when the list is empty. It then returns sheet 0's data,
        // or "" when there is still no sheet, for example when the id has no stored record.
        this.loadTemplateSheet(false);
        return CollectionUtils.isNotEmpty(this.getTemplateSheet()) ? this.getTemplateSheet().get(0).getData() : "";
    }

    /**
     * 设置单页JSON数据 ** 模板信息内含有单行单页
     *
     * @param data
     */
    public void setData(String data) {
        // Creates sheet 0 if needed before writing to it.
        addSingleTemplateSheet(null);
        this.getTemplateSheet().get(0).setData(data);
    }

    /**
     * 获取单页JSON数据 ** 模板信息内含有单行单页
     *
     * @return
     */
    public String getSpreadJson() {
        this.loadTemplateSheet(false);
        return CollectionUtils.isNotEmpty(this.getTemplateSheet()) ? this.getTemplateSheet().get(0).getSpreadJson() : "";
    }

    /**
     * 设置单页JSON数据 ** 模板信息内含有单行单页
     *
     * @param spreadjson
     */
    public void setSpreadJson(String spreadjson) {
        // Needs at least one sheet: unlike setData, this does not create sheet 0, so an empty list
        // throws IndexOutOfBoundsException.
        this.getTemplateSheet().get(0).setSpreadJson(spreadjson);
    }

    /**
     * 加载页签内容 ** 模板信息内含有单行单页
     *
     * @param isForce ：是否强制刷新
     */
    public void loadTemplateSheet(boolean isForce) {
        // Equivalent to isForce or an empty list. A forced reload replaces the existing sheets
        // with the loaded ones. Nothing loads when the id has no stored record.
        if (isForce || (!isForce && CollectionUtils.isEmpty(this.getTemplateSheet()))) {
            if (QueryServiceHelper.exists(this.getDataEntityNumber(), this.getId())) {
                DynamicObject orm = ORM.create().newDynamicObject(this.getDataEntityNumber());
                DataEntityPropertyCollection propertys = orm.getDataEntityType().getProperties();
                // Selects only the sheetentry columns; the base fields are already in the model.
                DynamicObject dyna = BusinessDataServiceHelper.loadSingle(this.getId(), this.getDataEntityNumber(), String.join(",", getEntryFields(propertys, SHEETENTRY)));
                // Clearing first stops a forced reload from duplicating sheets.
                this.getTemplateSheet().clear();
                this.getTemplateSheet().addAll(new TemplateSheet(this).loadDynaObject(dyna.getDynamicObjectCollection(SHEETENTRY), () -> this));
            }
        }
    }

    /**
     * 获取单一页签模板类型
     *
     * @return
     */
    public TemplateTypeEnum getSingleSheetType() {
        // Each single-sheet accessor first makes sure sheet 0 exists. A read on a template with no
        // sheets therefore adds an unnamed sheet as a side effect.
        addSingleTemplateSheet(null);
        return this.getTemplateSheet().get(0).getSheetType();
    }

    /**
     * 设置单一页签模板类型
     *
     * @param typeEnum
     */
    public void setSingleSheetType(TemplateTypeEnum typeEnum) {
        addSingleTemplateSheet(null);
        this.getTemplateSheet().get(0).setSheetType(typeEnum);
    }

    /**
     * 单一页签添加参数
     */
    public void putSingleSheetParam(String key, Object value) {
        addSingleTemplateSheet(null);
        this.getTemplateSheet().get(0).putParam(key, value);
    }

    /**
     * 获取单一页签参数
     *
     * @param key
     * @return
     */
    public Object getSingleSheetParam(String key) {
        addSingleTemplateSheet(null);
        return this.getTemplateSheet().get(0).getParam(key);
    }

    /**
     * 获取单一页签参数
     *
     * @return
     */
    public Map<String, Object> getSingleSheetParam() {
        addSingleTemplateSheet(null);
        return this.getTemplateSheet().get(0).getSheetParamsMap();
    }

    /**
     * 设置单一页签参数
     *
     * @param paramsMap
     */
    public void setSingleSheet(Map<String, Object> paramsMap) {
        addSingleTemplateSheet(null);
        this.getTemplateSheet().get(0).setSheetParamsMap(paramsMap);
    }


}
