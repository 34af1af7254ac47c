// Stand-in for the host platform: an element of a generated page; its control gets the custom style when built.
package kd.epm.epbs.business.page.model;

import java.util.function.Consumer;

import kd.bos.metadata.form.ControlAp;

public abstract class Element {

    private final String name;
    private final String sign;
    private final String entityNumber;
    private boolean dbIgnore;
    private Consumer<ControlAp> customStyle;

    protected Element(String name, String sign, String entityNumber) {
        this.name = name;
        this.sign = sign;
        this.entityNumber = entityNumber;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setCustomStyle(Consumer<ControlAp> customStyle) {
        this.customStyle = customStyle;
    }

    /** The element's control, with the custom style applied. */
    public ControlAp buildControlAp() {
        ControlAp ap = newControlAp(sign);
        if (customStyle != null) {
            customStyle.accept(ap);
        }
        return ap;
    }

    protected abstract ControlAp newControlAp(String key);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + sign + " '" + name + "' entity=" + entityNumber
                + (dbIgnore ? " dbIgnore" : "") + " " + buildControlAp() + "}";
    }
}
