/*
 * Lists four kinds of data change: update, save, insert and delete.
 */
package kd.epm.emr.business.serviceHelper.enums;

public enum DmlTypeEnum {
    UPDATE, SAVE, INSERT, DELETE;

}
