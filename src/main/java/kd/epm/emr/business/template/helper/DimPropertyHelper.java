/*
 * Links dimension headers to the property headers of a template area. A property header belongs to
 * a dimension when its type is Property and its refDimension and refField match.
 * setMemberProperties uses that match to write members into the dimension header's object list. It
 * also emits one cell per property header with each member's value, all fetched in one batch from
 * the member service. The remaining methods build property entries (system ones prefixed "sys#",
 * custom ones from a supplied list), derive "@"-joined keys, and read a member's displayed
 * property value through EpbsThreadCache.
 */
package kd.epm.emr.business.template.helper;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.emr.business.template.areasetting.AreaInfo;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.service.ITemplateMemberService;
import kd.epm.emr.common.enums.SysPropEnum;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.command.rangedefined.OneCell;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.PropertyEntry;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.MemberPropBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ICell;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * <a>维度帮助类</a>
 */
public class DimPropertyHelper {

	public static final String PROP_TYPE_SYS = "1";
	public static final String PROP_TYPE_CUS = "2";

	/**
	 * 从headerInfo中获取维度属性在列表中的位置
	 */
	public static Map<String, Integer> getDimPropPosMap(String dimNumber, String fieldNumber, List<IHeaderInfo> headerInfos) {
		// The LinkedHashMap keeps header order, so entries iterate by ascending position. A null
		// dimNumber or headerInfos gives an empty map.
		Map<String, Integer> dimsIndex = new LinkedHashMap<>(16);
		if (dimNumber == null || headerInfos == null) {
			return dimsIndex;
		}
		for (int i = 0; i < headerInfos.size(); i++) {
			IHeaderInfo headerInfo = headerInfos.get(i);
			if (headerInfo != null
					&& IHeaderInfo.PROPERTY.equals(headerInfo.getType())
					&& StringUtils.equals(dimNumber, headerInfo.getRefDimension())
					&& StringUtils.equals(fieldNumber, headerInfo.getRefField())) {
				// If two matching headers share a number, the later position overwrites the
				// earlier: property "p1" at indices 2 and 5 maps to 5.
				dimsIndex.put(headerInfo.getNumber(), i);
			}
		}
		return dimsIndex;
	}

    /**
     * 按成员更新维度表头对象，并生成对应维度属性的单元格值
     */
    public static List<ICell> setMemberProperties(int r, int c, boolean row, String dimNumber, //维度编码
                                                  String fieldNumber, //关联字段编码
                                                  List<IDimMember> members,
                                                  IDataAreaSetting areaSetting,//当前模板单元格数据,不需要全部的数据，只需要当前单元格所在的模版区域内的动态成员数据
                                                  ITemplateMemberService memberService) {

        List<ICell> cells = new LinkedList<>();
        // Missing inputs yield an empty list, so callers get no cells and the header objects stay
        // unchanged.
        if (dimNumber == null || CollectionUtils.isEmpty(members) || areaSetting == null || memberService == null) {
            return cells;
        }
        AreaInfo areaInfo = new AreaInfo(areaSetting, r, c, row);
        new CellArea(areaSetting.getAreaRange());
        // areaRowColIndex is the first slot in dimHeaderObjects to fill, and maxAreaRowColIndex
        // caps how far the member loop may go.
        int areaRowColIndex = areaInfo.getRelatedRowCol();
        int maxAreaRowColIndex = areaInfo.getMaxRelatedRowCol();
        List<IHeaderInfo> headerInfos = areaInfo.getHeaderInfos();
        // The float flag is read once at the starting index and applied to every HeaderObject
        // created below.
        boolean isFloat = areaSetting.isFloat(areaRowColIndex, row); //常量
        Map<String, IHeaderInfo> propHeadersMap = new HashMap<>(16);
        Map<String, Integer> propPosMap = new HashMap<>(16);
        IHeaderInfo dimHeaderInfo = null;
        List<IHeaderObject> dimHeaderObjects = null;
        // Collects the property headers of this dimension and field, with their positions. It also
        // picks the header that owns the members: a Dimension header numbered dimNumber, or a
        // RelField header numbered fieldNumber. Because && binds tighter than ||, each alternative
        // is a complete test, and if several headers match, the last one wins.
        for (int i = 0; i < headerInfos.size(); i++) {
            IHeaderInfo headerInfo = headerInfos.get(i);
            if (IHeaderInfo.PROPERTY.equals(headerInfo.getType())
                    && StringUtils.equals(dimNumber, headerInfo.getRefDimension())
                    && StringUtils.equals(fieldNumber, headerInfo.getRefField())) {
                propHeadersMap.put(headerInfo.getNumber(), headerInfo);
                propPosMap.put(headerInfo.getNumber(), i);
            } else if (IHeaderInfo.DIMENSION.equals(headerInfo.getType()) && StringUtils.equals(dimNumber, headerInfo.getNumber())
                    || IHeaderInfo.RELFIELD.equals(headerInfo.getType()) && StringUtils.equals(fieldNumber, headerInfo.getNumber())) {
                dimHeaderInfo = headerInfo;
                dimHeaderObjects = headerInfo.getHeaderObjects();
            }
        }
        if (dimHeaderInfo == null || dimHeaderObjects == null)
            return cells;
        // Null members are left out of the lookup, and the Set removes duplicate view and member
        // pairs. The result is keyed by member number, then property number.
        Set<Pair<String, String>> viewMemNumbers = members.stream().filter(e -> e != null)
                .map(o -> Pair.onePair(o.getViewNumber(), o.getNumber())).collect(Collectors.toSet());
        Map<String, Map<String, String>> memPropValues = memberService.getMemberPropValues(dimNumber, viewMemNumbers);
        int i = 0;
        for (IDimMember member : members) {
            // Members past the area's last slot are ignored: with start index 3 and maximum 5,
            // only the first three members are processed.
            if (areaRowColIndex + i > maxAreaRowColIndex) {
                break;
            }
            // A null member clears its slot and emits a null cell for every property header, so
            // old values in those cells are overwritten.
            if (member == null) {
                //把表头中的内容置空
                dimHeaderObjects.set(areaRowColIndex + i, null);
                for (Map.Entry<String, IHeaderInfo> entry : propHeadersMap.entrySet()) {
                    int propPos = propPosMap.get(entry.getKey());
                    // In row mode the member offset is added to r and the header position supplies
                    // the other coordinate; otherwise it is added to c. For example, row=true,
                    // r=10, i=2 and propPos=4 give OneCell(12, 4, value).
                    if (row) {
                        cells.add(new OneCell(r + i, propPos, null));
                    } else {
                        cells.add(new OneCell(propPos, c + i, null));
                    }
                }
            } else {
                IHeaderObject ho = dimHeaderObjects.get(areaRowColIndex + i);
                // The slot is kept when it already holds the member's number, or when the member
                // number is null. Otherwise it is replaced by a new member-type HeaderObject,
                // which drops the old slot's offset, scope and extra values.
                if (ho == null || (member.getNumber() != null && !member.getNumber()
                        .equals(ho.getNumber()))) {
                    dimHeaderObjects.set(areaRowColIndex + i,
                            new HeaderObject(isFloat, member.getNumber(), member.getName(), QuoteTypeEnum.MEMBER.getValue(),
                                    member.getViewId(), member.getViewNumber(), member.getParentNum()));
                }
                // Values are found by member number only, so members with the same number in
                // different views share one values map.
                Map<String, String> propValues = memPropValues.get(member.getNumber());
                if (propValues != null) {
                    for (Map.Entry<String, IHeaderInfo> entry : propHeadersMap.entrySet()) {
                        String propNum = entry.getKey();
                        String propVal = propValues.get(propNum);
                        int propPos = propPosMap.get(propNum);
                        // A missing value still produces a null cell, so every processed member
                        // yields exactly one cell per matched property header.
                        if (propVal != null) {
                            if (row) {
                                cells.add(new OneCell(r + i, propPos, propVal));
                            } else {
                                cells.add(new OneCell(propPos, c + i, propVal));
                            }
                        } else {
                            if (row) {
                                cells.add(new OneCell(r + i, propPos, null));
                            } else {
                                cells.add(new OneCell(propPos, c + i, null));
                            }
                        }
                    }
                } else {
                    for (Map.Entry<String, IHeaderInfo> entry : propHeadersMap.entrySet()) {
                        int propPos = propPosMap.get(entry.getKey());
                        if (row) {
                            cells.add(new OneCell(r + i, propPos, null));
                        } else {
                            cells.add(new OneCell(propPos, c + i, null));
                        }
                    }
                }
            }
            // Counts null members too, so slot and cell offsets stay aligned with positions in the
            // members list.
            i++;
        }
        return cells;
    }

    /**
     * 属性索引和属性所对应维度构成一个map
     *
     * @param headerInfos
     * @param dimHeaderInfoMap
     * @return
     */
    public static Map<Integer, String> groupProIndexToDimMap(List<IHeaderInfo> headerInfos, Map<String, IHeaderInfo> dimHeaderInfoMap) {
        // Also fills the caller's dimHeaderInfoMap with dimension headers keyed by number. Each
        // property index maps to its refField when that is non-blank, otherwise to its
        // refDimension. For example, a property at index 3 with refDimension "d1" and a blank
        // refField gives 3→"d1".
        Map<Integer, String> map = new HashMap<>(16);
        for (int i = 0; i < headerInfos.size(); i++) {
            IHeaderInfo info = headerInfos.get(i);
            if (info != null) {
                if (isPropertyHeader(info)) {
                    map.put(i, info.hasRefField() ? info.getRefField() :
                            info.getRefDimension());
                }
                if (info.isDimension()) {
                    dimHeaderInfoMap.put(info.getNumber(), info);
                }
            }
        }
        return map;
    }

    public static List<EmrPropertyEntry> getSysPropEntryByDimType(DimTypeEnum dimTypeEnum, final String refDim,
                                                                  String refField) {
        // Each system property becomes an entry from its enum name and value, tagged with the
        // given dimension and field.
        return getSysPropByDimType(dimTypeEnum).stream()
                .map(e -> new EmrPropertyEntry(e.getName(), e.getValue(), refDim, refField))
                .collect(Collectors.toList());
    }

    /**
     * 获取系统属性
     *
     * @param dimTypeEnum
     * @return
     */
    public static List<SysPropEnum> getSysPropByDimType(DimTypeEnum dimTypeEnum) {
        // Number, name and short name are always included. Entity dimensions also get the default
        // currency, which works because Lists.newArrayList returns a mutable list.
        List<SysPropEnum> propNums = Lists.newArrayList(SysPropEnum.NUMBER,
                SysPropEnum.NAME, SysPropEnum.SHORTNAME);
        if (dimTypeEnum == DimTypeEnum.Entity)
            propNums.add(SysPropEnum.DEFCURRENCY);
        return propNums;
    }

    /**
     * 根据维度编码、属性编码、关联字段编码，获取属性实体
     *
     * @param dimNumber
     * @param propNumber
     * @param fieldNumber
     * @param custProps
     * @return
     */
    public static EmrPropertyEntry getPropertyEntry(String dimNumber, String propNumber,
                                                    String fieldNumber, final List<PropertyEntry> custProps) {
        // A "sys#" number is built from SysPropEnum without consulting custProps. For other
        // numbers, the first custom property whose refDimNumber and number both match is used.
        // Null is returned when nothing matches or custProps is null.
        if (StringUtils.isEmpty(dimNumber) || StringUtils.isEmpty(propNumber))
            return null;//跳过
        if (DimPropertyHelper.isSysProperty(propNumber)) {
            SysPropEnum sysPropEnum = SysPropEnum.getByValue(propNumber);
            return new EmrPropertyEntry(sysPropEnum.getName(), propNumber, dimNumber, fieldNumber);
        }else if(custProps != null){
            for (PropertyEntry p : custProps) {
                if (dimNumber.equals(p.getRefDimNumber())
                        && propNumber.equals(p.getNumber())) {
                    return new EmrPropertyEntry(p.getId(), p.getName(), propNumber, dimNumber, fieldNumber);
                }
            }
        }
        return null;
    }

    public static EmrPropertyEntry getPropertyFromHeader(IHeaderInfo hi){
        if(hi != null && IHeaderInfo.PROPERTY.equals(hi.getType())) {
            // System property names come from the enum; custom ones take the header's own name.
            if (isSysProperty(hi.getNumber())) {
                return new EmrPropertyEntry(SysPropEnum.getByValue(hi.getNumber()).getName(),
                        hi.getNumber(), hi.getRefDimension(), hi.getRefField());
            } else {
                return new EmrPropertyEntry(hi.getName(), hi.getNumber(), hi.getRefDimension(), hi.getRefField());
            }
        }
        return null;
    }

    /**
     * @param propertyNum
     * @param refDimNum
     * @param refFieldNum
     * @return 生成属性编码key
     */
    public static String getPropKey(final String propertyNum,
                                    final String refDimNum,
                                    final String refFieldNum){
        // Joins the three parts with "@", using an empty last part when there is no field: ("p1",
        // "d1", null) gives "p1@d1@".
        return String.join("@", propertyNum, refDimNum, refFieldNum == null ? "" : refFieldNum);
    }

    public static String getPropKey(final EmrPropertyEntry p){
        return getPropKey(p.getNumber(), p.getRefDimNumber(), p.getRefField());
    }

    public static String getPropertySign(final EmrPropertyEntry property){
        if(property == null){
            return "";
        }
        // All parts are lower-cased, so number and refDimNumber must be non-null here. Number
        // "P1", dimension "D1" and no field give "emr_propertydefined@p1@d1@@!" followed by the
        // PROPERTY quote value.
        return String.join("@", "emr_propertydefined",
            property.getNumber().toLowerCase(),
            property.getRefDimNumber().toLowerCase(),
            property.getRefField() == null ? "" : property.getRefField().toLowerCase(),
                "!" + QuoteTypeEnum.PROPERTY.getValue());
    }


    public static boolean isSysProperty(String number){
        // System properties are recognised only by the "sys#" prefix.
        return StringUtils.isNotBlank(number) && number.startsWith("sys#");
    }

    public static boolean isPropertyHeader(IHeaderInfo info){
        return info != null && IHeaderInfo.PROPERTY.equals(info.getType());
    }

    public static String getDisplayPropertyValue(long modelId, String dimNum, String viewNum, String memNum, String proNum){
        // Resolves the model cache and the property cache for this model and dimension, then
        // delegates.
        return getDisplayPropertyValue(EmrModelCacheHelper.get(modelId),
                EpbsPropCacheHelper.get(modelId, dimNum),
                dimNum,  viewNum, memNum, proNum);
    }

    public static String getDisplayPropertyValue(final EpbsModelCache modelCache,
                                                 final EpbsPropCache epbsPropCache,
                                                 final String dimNum,
                                                 final String viewNum,
                                                 String memNum,
                                                 String proNum){
        // A blank view or empty member returns null without touching any cache.
        if(StringUtils.isNotBlank(viewNum) && StringUtils.isNotEmpty(memNum)) {
            // Passes model id, dimension, view, member and property to EpbsThreadCache.get, with
            // the lambda supplying the value computation.
            return (String) EpbsThreadCache.get(((ModelBean) modelCache.getModel()).getId(), dimNum, viewNum, memNum, proNum,
                    ()->{
                        String proVal = null;
                        MemberBean memberBean = EpbsThreadCache.findMemberBeanByNum(((ModelBean) modelCache.getModel()).getId(), dimNum, viewNum, memNum);
                        // An unknown member leaves the value null.
                        if(memberBean != null) {
                            if (isSysProperty(proNum)) {
                                SysPropEnum sysProp = SysPropEnum.getByValue(proNum);
                                // System properties are read from the member bean. A member
                                // without a default currency bean yields "CNY", and any other enum
                                // constant yields null.
                                switch (sysProp) {
                                    case NUMBER:
                                        proVal = memberBean.getNumber();
                                        break;
                                    case NAME:
                                        proVal = memberBean.getNameString();
                                        break;
                                    case SHORTNAME:
                                        proVal = memberBean.getBaseMemberBean().getShortName();
                                        break;
                                    case DEFCURRENCY:
                                        MemberBean currencyBean = memberBean.getBaseMemberBean().getDefCurrencyBean();
                                        proVal = currencyBean != null ? currencyBean.getNameString() : "CNY";
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // Custom properties are looked up by member id and property
                                // number, and the displayed value name is returned.
                                MemberPropBean memberProp = epbsPropCache.getMemberProp(memberBean.getId(), proNum);
                                if (memberProp != null) {
                                    proVal = memberProp.getShowPropValueName();
                                }
                            }
                        }
                        return proVal;
                    });
        }else{
            return null;
        }
    }

}
