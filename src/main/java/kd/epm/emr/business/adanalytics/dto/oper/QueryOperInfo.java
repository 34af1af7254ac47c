/*
 * Query operation info: an IOperInfo that carries the AdanalyticsSavaDto a query runs with.
 */
package kd.epm.emr.business.adanalytics.dto.oper;

import java.io.Serializable;

import kd.epm.emr.business.adanalytics.base.IOperInfo;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;

/**
 * 查询
 */
public class QueryOperInfo implements IOperInfo, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Starts as a new empty AdanalyticsSavaDto, so getSavaDto returns non-null unless a null is
     * passed in.
     */
    private AdanalyticsSavaDto savaDto = new AdanalyticsSavaDto();

    public QueryOperInfo() {
    }

    public QueryOperInfo(AdanalyticsSavaDto savaDto) {
        this.savaDto = savaDto;
    }

    public AdanalyticsSavaDto getSavaDto() {
        return savaDto;
    }

    public void setSavaDto(AdanalyticsSavaDto savaDto) {
        this.savaDto = savaDto;
    }

}
