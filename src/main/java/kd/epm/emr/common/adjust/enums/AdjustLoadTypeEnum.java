/*
 * Plain constants without codes or labels, told apart only by identity and name.
 */
package kd.epm.emr.common.adjust.enums;

/**
 * How adjustment rows are loaded: as dataset rows, as data entities without or with all fields,
 * from the cache, or through a query.
 */
public enum AdjustLoadTypeEnum {
    DataSetRow, LoadNoFields, LoadWithFields, LoadFromCache, Query
}
