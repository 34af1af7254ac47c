/*
 * Chooses the query service for a data trace form from its context: when isMultiAndNotExtModel is
 * true an OLAP-based service is built, otherwise an ORM-based one, and each is given the same
 * context. The private constructor limits the class to its static method.
 */
package kd.epm.emr.business.datatrace.utils;

import kd.epm.emr.business.datatrace.DatatraceFormQueryContext;
import kd.epm.emr.business.datatrace.service.DatatraceQueryService;
import kd.epm.emr.business.datatrace.service.OlapDatatraceFormQueryService;
import kd.epm.emr.business.datatrace.service.OrmDatatraceFormQueryService;

public class DatatraceQueryServiceFactory {

    private DatatraceQueryServiceFactory(){

    }

    public static DatatraceQueryService getDatatraceQueryService(DatatraceFormQueryContext datatraceFormQueryContext){

        if(datatraceFormQueryContext.isMultiAndNotExtModel()){
            return new OlapDatatraceFormQueryService(datatraceFormQueryContext);
        }else{
            return new OrmDatatraceFormQueryService(datatraceFormQueryContext);
        }

    }

}
