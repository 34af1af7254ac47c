/*
 * Base for trace query services; stores the query context given at construction so that subclasses
 * can read it in queryData.
 */
package kd.epm.emr.business.datatrace.service;

import kd.epm.emr.business.datatrace.DatatraceFormQueryContext;

public abstract class AbstractDatatraceQueryService  implements DatatraceQueryService {


    protected DatatraceFormQueryContext ctx;

    public  AbstractDatatraceQueryService(DatatraceFormQueryContext ctx){
         this.ctx = ctx;
    }

}
