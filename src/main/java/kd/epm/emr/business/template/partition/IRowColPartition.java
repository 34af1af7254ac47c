/*
 * Row-and-column partition contract: a serializable holder of a list of scope infos, read and
 * replaced as a whole.
 */
package kd.epm.emr.business.template.partition;

import java.io.Serializable;
import java.util.List;

import kd.epm.emr.business.template.areasetting.IScopeInfo;

/**
 * 行列分区
 *
 */
public interface IRowColPartition extends Serializable {

    List<IScopeInfo> getRowColScopeInfos();

    void setRowColScopeInfos(List<IScopeInfo> scopeInfos);

}
