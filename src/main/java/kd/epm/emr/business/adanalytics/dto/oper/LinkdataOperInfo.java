/*
 * Marker IOperInfo for drill-down with no fields; its type alone carries the meaning.
 */
package kd.epm.emr.business.adanalytics.dto.oper;

import java.io.Serializable;

import kd.epm.emr.business.adanalytics.base.IOperInfo;

/**
 * 钻取
 */
public class LinkdataOperInfo implements IOperInfo, Serializable {
    private static final long serialVersionUID = 1L;
}
