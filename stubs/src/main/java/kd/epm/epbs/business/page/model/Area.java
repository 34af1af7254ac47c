// Stand-in for the host platform: an area of a generated page holding elements.
package kd.epm.epbs.business.page.model;

import java.util.ArrayList;
import java.util.List;

public class Area {

    private final String sign;
    private final List<Element> elements = new ArrayList<>();

    public Area(String sign) {
        this.sign = sign;
    }

    public void addElement(Element element) {
        elements.add(element);
    }

    public List<Element> getElements() {
        return elements;
    }

    @Override
    public String toString() {
        return "Area{" + sign + " " + elements + "}";
    }
}
