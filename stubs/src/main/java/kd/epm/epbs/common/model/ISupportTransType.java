// Stand-in for the host platform: marker of objects with a transfer type.
package kd.epm.epbs.common.model;

public interface ISupportTransType {

    /** Where the object comes from (e.g. a member, a variable). */
    String getOriginType();

    void setOriginType(String originType);

    boolean isOriginType(String originType);
}
