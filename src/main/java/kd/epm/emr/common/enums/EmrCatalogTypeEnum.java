/*
 * Maps each catalog kind to the entity number its catalog is stored in; there is a single kind.
 */
package kd.epm.emr.common.enums;

/**
 * Catalog kinds of the module; the name is the catalog entity.
 */
public enum EmrCatalogTypeEnum {

    REPORTSCHEMECATALOG("emr_rptscheme_catalog");

    private final String name;

    EmrCatalogTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
