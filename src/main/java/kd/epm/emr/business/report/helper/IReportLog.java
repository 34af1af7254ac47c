/*
 * Logs the milliseconds elapsed since a start time under a stage label and returns the current
 * time, so the next stage can be timed from it.
 */
package kd.epm.emr.business.report.helper;

import kd.epm.epbs.common.log.WatchLogger;

public interface IReportLog {

   default long logUseTime(WatchLogger log,long starTime,String stage) {

       long rt = System.currentTimeMillis();
       log.info( stage + "---->use time: "+ (rt-starTime) +"ms");

       return rt;
   }
}
