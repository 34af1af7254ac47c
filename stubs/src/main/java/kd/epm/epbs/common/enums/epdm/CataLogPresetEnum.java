// Stand-in for the host platform: the preset catalogs of the data model platform (their ids are never remapped).
package kd.epm.epbs.common.enums.epdm;

public enum CataLogPresetEnum {
    ROOT(1L),
    EPM(2L);

    private final long id;

    CataLogPresetEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
