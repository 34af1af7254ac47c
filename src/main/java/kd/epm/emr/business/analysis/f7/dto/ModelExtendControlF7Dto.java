/*
 * Binds one F7 item description to the page Element it is shown in. Both references come in
 * through the constructor and can later be swapped by the setters. It does not implement
 * Serializable, unlike the item it wraps.
 */
package kd.epm.emr.business.analysis.f7.dto;

import kd.epm.epbs.business.page.model.Element;

public class ModelExtendControlF7Dto {
    private ModelExtendControlF7Item modelExtendControlF7Item;
    private Element element;

    /**
     * Stores both arguments as given, with no null checks.
     */
    public ModelExtendControlF7Dto(ModelExtendControlF7Item modelExtendControlF7Item, Element element) {
        this.modelExtendControlF7Item = modelExtendControlF7Item;
        this.element = element;
    }

    public ModelExtendControlF7Item getModelExtendControlF7Item() {
        return modelExtendControlF7Item;
    }

    public void setModelExtendControlF7Item(ModelExtendControlF7Item modelExtendControlF7Item) {
        this.modelExtendControlF7Item = modelExtendControlF7Item;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }
}
