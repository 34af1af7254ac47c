// Stand-in for the host platform: filter columns of an entity type's head fields: fieldName, fieldCaption, type
// (text, number, datetime, basedata) and compareTypes (the filter's compare types, "=" and "!=" first).
// A reference gives the columns "ref.number" and "ref.name".
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PKFieldProp;

public class EntityTypeUtil {
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty p : parameter.getEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty || p instanceof PKFieldProp) {
                continue;
            }
            if (p instanceof BasedataProp) {
                columns.add(column(p.getName() + ".number", p, "basedata"));
                columns.add(column(p.getName() + ".name", p, "basedata"));
            } else {
                Class<?> t = p.getPropertyType();
                String type = Date.class.isAssignableFrom(t) ? "datetime"
                        : Number.class.isAssignableFrom(t) || t == BigDecimal.class ? "number" : "text";
                columns.add(column(p.getName(), p, type));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, IDataEntityProperty p, String type) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("fieldName", fieldName);
        c.put("fieldCaption", p.getDisplayName() != null ? p.getDisplayName().getLocaleValue() : p.getName());
        c.put("type", type);
        ArrayList<CompareTypeDto> compareTypes = new ArrayList<>();
        for (CompareTypeEnum e : CompareTypeEnum.values()) {
            CompareTypeDto dto = new CompareTypeDto();
            dto.setId(e.getId());
            dto.setName(e.getCp());
            compareTypes.add(dto);
        }
        c.put("compareTypes", compareTypes);
        return c;
    }
}
