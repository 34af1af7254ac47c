// Stand-in for the host platform: value handling before a multi-dimensional save.
package kd.epm.epbs.business.mservice.helper;

public class MDDSaveServiceHelper {

    /** A dimension value as the member number stored in the cube (blank -> null). */
    public static Object handleExtDimMember(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : s;
    }
}
