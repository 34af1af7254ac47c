/*
 * A HashMap from string keys to any values. The no-argument form starts with capacity 8, and the
 * map form copies the given entries.
 */
package kd.epm.emr.common.spread.model;

import java.util.HashMap;
import java.util.Map;

/** The user object of a cell or sheet: free key/value pairs kept with the grid. */
public class UserObject extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public UserObject() {
        super(8);
    }

    public UserObject(Map<String, ?> map) {
        super(map);
    }
}
