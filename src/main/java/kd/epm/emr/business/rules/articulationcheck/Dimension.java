/*
 * Dynamic entity object bound to the emr_dimension entity, whose extra attributes (model id, short
 * number, member entity number, field mapping) are stored as named properties through put and get.
 * It can be built from an IDimension, copying its name and number, and can turn itself into a
 * one-row collection.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.epbs.common.model.DynaEntityObject;

public class Dimension extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public Dimension() {
        setDataEntityNumber("emr_dimension");
    }

    public Dimension(IDimension dim, String entityNumber) {
        this();
        setName(dim.getName());
        setNumber(dim.getNumber());
        put("memberEntityNumber", entityNumber);
    }

    public void setModelId(String modelId) {
        put("modelId", modelId);
    }

    public String getModelId() {
        return (String) get("modelId");
    }

    public void setShortNumber(String shortNumber) {
        put("shortNumber", shortNumber);
    }

    public String getShortNumber() {
        return (String) get("shortNumber");
    }

    public void setMemberEntityNumber(String memberEntityNumber) {
        put("memberEntityNumber", memberEntityNumber);
    }

    public String getMemberEntityNumber() {
        return (String) get("memberEntityNumber");
    }

    public void setFieldmapped(String fieldmapped) {
        put("fieldmapped", fieldmapped);
    }

    public String getFieldmapped() {
        return (String) get("fieldmapped");
    }

    /**
     * Wraps the simple DynamicObject form of this dimension in a collection owned by parent, with
     * spreaddimension 0 and seq taken from the shared incrementer, so successive calls with one
     * incrementer get consecutive seq values.
     */
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna.set("spreaddimension", 0L);
        dyna.set("seq", incrementer.getAndIncrement());
        coll.add(dyna);
        return coll;
    }
}
