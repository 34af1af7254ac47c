/*
 * Marker IOperInfo for export with no fields, so instances differ only by their type.
 */
package kd.epm.emr.business.adanalytics.dto.oper;

import java.io.Serializable;

import kd.epm.emr.business.adanalytics.base.IOperInfo;

/**
 * 导出
 */
public class ExportOperInfo implements IOperInfo, Serializable {
    private static final long serialVersionUID = 1L;
}
