/*
 * Result wrapper whose payload is a table of strings, one inner list per row; the constructor
 * starts it as an empty outer list.
 */
package kd.epm.emr.business.analysis.qing.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.analysis.qing.base.ResultDto;

/**
 * 取数结果，按行返回数据
 */
public class GetDataResult extends ResultDto<List<List<String>>> implements Serializable {
    private static final long serialVersionUID = 1L;

    public GetDataResult() {
        super();
        this.data = new ArrayList<>(1);
    }
}
