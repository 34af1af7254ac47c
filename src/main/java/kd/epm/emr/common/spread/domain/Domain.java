/*
 * Base for dimension groups, holding a final ordered list. Callers add dimensions through
 * addDimension or through the live list getDimensions returns. Nulls and duplicates are not
 * rejected.
 */
package kd.epm.emr.common.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.common.spread.model.IDimension;

/** A group of sheet dimensions (page, view point or condition dimensions). */
public abstract class Domain implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IDimension> dimensions = new ArrayList<>();

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public void addDimension(IDimension dimension) {
        dimensions.add(dimension);
    }
}
