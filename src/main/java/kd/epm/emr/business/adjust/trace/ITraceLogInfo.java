/*
 * Serializable read view of one trace entry: user name, operation date, trace id and description.
 */
package kd.epm.emr.business.adjust.trace;

import java.io.Serializable;
import java.util.Date;

/**
 * description: 日志info
 *
 */
public interface ITraceLogInfo extends Serializable {

    String getUserName();

    Date getOpdate();

    String getTraceId();

    String getOpDesc();
}
