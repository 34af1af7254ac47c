/*
 * Holds one field of an adjustment entry: its id, dimension id, number, display name, data type,
 * required, unique, metric and dynamic flags, dimension type, length and enumeration options.
 * Instances are plain mutable, serializable holders. DataAdjustBillHelper reads getDimId to tell
 * dimension fields from plain ones. It uses getLowerCaseNumber both to build the entity property
 * name and as the key in row data maps. The lower-case number and eunmSets are derived values that
 * the setters keep in step with their sources.
 */
package kd.epm.emr.business.dataadjust;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;

public class FieldInfo implements Serializable {
    private static final long serialVersionUID = 6133630171204051491L;
    private Long id;
    private Long dimId;
    private String number;

    /**
     * Lazily filled cache of number in lower case; setNumber clears it so that the two never
     * disagree.
     */
    private String lowerCaseNumber;
    private String name;
    private BizModelErDataTypeEnum type;
    private boolean isRequest;
    private boolean isUnique;
    private Long eunmId;

    private boolean isMetric;
    private List<Pair<String, Object>> eunmItems;

    /**
     * Starts as an empty immutable set and is only replaced by a set built in setEunmItems, so
     * getEunmSets never returns null.
     */
    private Set<String> eunmSets = Collections.emptySet();
    private String eunmShowType;

    private DimTypeEnum dimType;

    private int fieldLength;

    /**
     * 是否是动态字段
     */
    private boolean isDynamic;

    public FieldInfo() {
    }

    /**
     * Fields not passed here (isMetric, dimType, fieldLength, isDynamic and the enumeration data)
     * keep Java defaults of false, null or 0.
     */
    public FieldInfo(Long id, Long dimId, String number, String name, BizModelErDataTypeEnum type,
                     boolean isRequest, boolean isUnique) {
        this.id = id;
        this.dimId = dimId;
        this.number = number;
        this.name = name;
        this.type = type;
        this.isRequest = isRequest;
        this.isUnique = isUnique;
    }

    public FieldInfo(Long id, Long dimId, String number, String name, BizModelErDataTypeEnum type,
                     boolean isRequest, boolean isUnique, boolean isMetric, DimTypeEnum dimType, int fieldLength, boolean isDynamic) {
        this.id = id;
        this.dimId = dimId;
        this.number = number;
        this.name = name;
        this.type = type;
        this.isRequest = isRequest;
        this.isUnique = isUnique;
        this.isMetric = isMetric;
        this.dimType = dimType;
        this.fieldLength = fieldLength;
        this.isDynamic = isDynamic;
    }


    /**
     * Besides the fields skipped by the longer constructors, isRequest and isUnique also stay
     * false here.
     */
    public FieldInfo(Long id, Long dimId, String number, String name, BizModelErDataTypeEnum type) {
        this.id = id;
        this.dimId = dimId;
        this.number = number;
        this.name = name;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Computes the value once and then reuses it; for example "Entity" gives "entity". It returns
     * null while number is null and caches nothing in that case.
     */
    public String getLowerCaseNumber() {
        if(lowerCaseNumber != null){
            return lowerCaseNumber;
        }
        if(number == null){
            return null;
        }
        // Locale.ENGLISH keeps the result independent of the server's default locale, so that the
        // same number always maps to the same key.
        lowerCaseNumber = number.toLowerCase(Locale.ENGLISH);
        return lowerCaseNumber;
    }

    public void setNumber(String number) {
        this.number = number;
        this.lowerCaseNumber = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BizModelErDataTypeEnum getType() {
        return type;
    }

    public void setType(BizModelErDataTypeEnum type) {
        this.type = type;
    }

    public boolean isRequest() {
        return isRequest;
    }

    public void setRequest(boolean request) {
        isRequest = request;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public void setUnique(boolean unique) {
        isUnique = unique;
    }

    public boolean isMetric() {
        return isMetric;
    }

    public void setMetric(boolean metric) {
        isMetric = metric;
    }

    public List<Pair<String, Object>> getEunmItems() {
        return eunmItems;
    }

    public void setEunmItems(List<Pair<String, Object>> eunmItems) {
        this.eunmItems = eunmItems;
        // Rebuilds the set from each pair's p1 only when the list has items, so a key can be
        // tested without scanning the list; for example, items ("A",1) and ("B",2) give {"A","B"}.
        if(CollectionUtils.isNotEmpty(eunmItems)){
            eunmSets = eunmItems.stream().map(e -> e.p1).collect(Collectors.toSet());
        }
    }

    public Set<String> getEunmSets() {
        return eunmSets;
    }

    public String getEunmShowType() {
        return eunmShowType;
    }

    public void setEunmShowType(String eunmShowType) {
        this.eunmShowType = eunmShowType;
    }

    public Long getEunmId() {
        return eunmId;
    }

    public void setEunmId(Long eunmId) {
        this.eunmId = eunmId;
    }

    public DimTypeEnum getDimType() {
        return dimType;
    }

    public void setDimType(DimTypeEnum dimType) {
        this.dimType = dimType;
    }

    public boolean isFromOrRoute() {
        // True only for the From and Route dimension types; a null dimType gives false.
        return dimType != null && (dimType == DimTypeEnum.From || dimType == DimTypeEnum.Route);
    }

    public int getFieldLength() {
        return fieldLength;
    }

    public void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }


    public boolean isDynamic() {
        return isDynamic;
    }

    public void setDynamic(boolean dynamic) {
        isDynamic = dynamic;
    }
}
