// Stand-in for the host platform: a generated page made of areas.
package kd.epm.epbs.business.page.model;

import java.util.ArrayList;
import java.util.List;

public class Page {

    private final List<Area> areas = new ArrayList<>();

    public void addArea(Area area) {
        areas.add(area);
    }

    public List<Area> getAreas() {
        return areas;
    }

    @Override
    public String toString() {
        return "Page" + areas;
    }
}
