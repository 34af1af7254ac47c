/*
 * Describes one slot in a header's object list. It holds a member number, name, view, parent, a
 * type string compared with QuoteTypeEnum values, and an optional scope info. For dynamic values
 * it also holds an offset and a level range, plus a free-form map of extra values. The
 * constructors fill different subsets of these fields. copyIHeaderObject makes a partial copy that
 * keeps type and offset only for var-type objects.
 */
package kd.epm.emr.business.template.headerarea;

import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.epbs.common.util.StringUtils;

/**
 * <a>表头信息</a>
 */
public class HeaderObject implements IHeaderObject {

    private static final long serialVersionUID = -1252484428337483287L;
    /**
     * 是否为常量
     */
    private boolean isFloat;
    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private String name;

    /**
     * 类型，动态常量valuefield等
     */
    private String type;

    /**
     * 动态成员引用类型类，便于处理 var、ref 转 member
     */
    private String originType;
    /**
     * 记录一些其他信息，便于扩展
     */
    private Map<String, Object> objects = new HashMap<String, Object>(16);


    /**
     * viewId and parentNum are set only by the seven-argument constructor, the four-string
     * constructor (parentNum) or the setters. copyIHeaderObject keeps viewNumber but not these
     * two.
     */
    private Long viewId;
    private String viewNumber;
    private String parentNum;

    /**
     * Takes part in isEmpty, so a slot carrying only scope info is not empty.
     */
    private IScopeInfo scopeInfo;
    /**
     * 动态取值偏移量
     */
    private Integer offset;
    /**
     *  动态取值父子层级范围
     */
    private Integer scope;

    @Override
    public IScopeInfo getScopeInfo(){
        return this.scopeInfo;
    }

    @Override
    public void setScopeInfo(IScopeInfo scopeInfo) {
        this.scopeInfo = scopeInfo;
    }

    @Override
    public boolean isEmpty() {
        // Both conditions must hold: a slot with number "" and a non-null scopeInfo is not empty.
        return StringUtils.isEmpty(getNumber()) && getScopeInfo() == null ;
    }

    @Override
    public boolean isMemberType() {
        // The enum value is on the left, so a null type gives false instead of throwing.
        return QuoteTypeEnum.MEMBER.getValue().equals(this.type);
    }

    @Override
    public boolean isVarType() {
        return QuoteTypeEnum.VAR.getValue().equals(this.type);
    }

    @Override
    public boolean isOriginType(String otherType) {
        // Matches the current type or the recorded origin type. With type "member" and originType
        // "var", both isOriginType("member") and isOriginType("var") are true. A null argument is
        // always false.
        return  otherType != null && (otherType.equals(type) || otherType.equals(originType));
    }

    public HeaderObject() {
    }
    public HeaderObject(boolean isFloat, Object number) {
        this.isFloat = isFloat;
        // Non-string numbers are stored as text: an Integer 5 becomes "5".
        this.number = number != null ? number.toString() : null;
    }

    /**
     * The parameter order differs from the other constructors: number, parentNum, viewNum, then
     * isFloat last.
     */
    public HeaderObject(String number, String parentNum, String viewNum, boolean isFloat) {
        this.isFloat = isFloat;
        this.number = number;
        this.viewNumber = viewNum;
        this.parentNum = parentNum;
    }

    public HeaderObject(boolean isFloat, String number, String viewNum) {
        this.isFloat = isFloat;
        this.number = number;
        this.viewNumber = viewNum;
    }

    public HeaderObject(boolean isFloat, String number, String name, String type, Long viewId, String viewNumber, String parentNum) {
        this.isFloat = isFloat;
        this.number = number;
        this.name = name;
        this.type = type;
        this.viewId = viewId;
        this.viewNumber = viewNumber;
        this.parentNum = parentNum;
    }

    public HeaderObject(boolean isFloat, String number, String name, String type) {
        this.isFloat = isFloat;
        this.number = number;
        this.name = name;
        this.type = type;
    }

    @Override
   public boolean isFloat() {
        return isFloat;
    }

    @Override
    public void setFloat(boolean aFloat) {
        isFloat = aFloat;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setType(String type){
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getOriginType() {
        return originType;
    }

    @Override
    public void setOriginType(String originType) {
        this.originType = originType;
    }

    @Override
    public void putObject(String key, Object object) {
        // Writes into whichever map is currently held, including one supplied through setObjects.
        objects.put(key, object);
    }

    @Override
    public Object getObject(String key) {
        return objects.get(key);
    }

    @Override
    public void setObjects(Map<String, Object> map) {
        this.objects = map;
    }

    @Override
    public Map<String, Object> getObjects() {
        return objects;
    }

    /**
     * A HashMap argument binds to this overload at compile time; it has the same effect as the Map
     * version.
     */
    public void setObjects(HashMap<String, Object> objects) {
        this.objects = objects;
    }

    public static IHeaderObject copyIHeaderObject(IHeaderObject iHeaderObject) {
        // The copy keeps only isFloat, number and viewNumber from here. Name, viewId, parentNum,
        // originType, scopeInfo, var scope and the extra map are not copied.
        HeaderObject headerObject = new HeaderObject(iHeaderObject.isFloat(), iHeaderObject.getNumber(),
                iHeaderObject.getViewNumber());
        // Type and offset are copied only for var-type sources. A member-type source therefore
        // yields a copy with a null type, and that copy's isMemberType returns false.
        if (iHeaderObject.isVarType()) {
            headerObject.setType(iHeaderObject.getType());
            headerObject.setOffset(iHeaderObject.getOffset());
        }
        return headerObject;
    }

    @Override
    public String getParentNum() {
        return this.parentNum;
    }

    @Override
    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    @Override
    public Long getViewId() {
        return viewId;
    }

    @Override
    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    @Override
    public String getViewNumber() {
        return viewNumber;
    }

    @Override
    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    @Override
    public Integer getOffset() {
        return offset;
    }
    @Override
    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    @Override
    public void setVarScope(Integer scope){
        // Stored separately from scopeInfo; isEmpty does not look at it.
        this.scope = scope;
    }

    @Override
    public Integer getVarScope() {
        return scope;
    }
}
