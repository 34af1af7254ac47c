/*
 * Keeps 1-based row counters for a data-adjustment check. The counter used depends on the
 * adjustment type and on whether a row's "mark" value is blank. Type "2" has a single counter, and
 * isNeedCheck skips its unmarked rows. Type "1" keeps separate counters and message prefixes for
 * blank-mark rows and marked rows. Callers read getIndex for the current row, then call addIndex
 * to advance past it.
 */
package kd.epm.emr.business.dataadjust.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.util.StringUtils;

public class DataAdjIndex implements Serializable {

    private static final long serialVersionUID = 5725149878254360100L;

    private String adjType;

    /**
     * Every counter starts at 1, so the first row reported under any counter is row 1.
     */
    private int addIndex = 1;

    private int beforeIndex = 1;

    private int afterIndex = 1;

    private String checkInfoPerfix;

    public DataAdjIndex(String adjType) {
        this.adjType = adjType;
    }

    public boolean isNeedCheck(Map<String, Object> data) {
        // Only a type "2" row with a blank mark is skipped; rows of type "1" or of any other type
        // are always checked.
        if ("2".equals(this.adjType) && StringUtils.isBlank((String) data.get("mark"))) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing for types other than "1" and "2". For those types, getIndex keeps returning 0.
     */
    public void addIndex(Map<String, Object> data) {
        if ("2".equals(this.adjType)) {
            this.addIndex++;
        }
        if ("1".equals(this.adjType)) {
            if (StringUtils.isBlank((String) data.get("mark"))) {
                beforeIndex++;
            } else {
                afterIndex++;
            }
        }
    }

    /**
     * Example: with type "1", after two blank-mark rows have been passed to addIndex, a third
     * blank-mark row gets beforeIndex 3, while afterIndex is still 1.
     */
    public int getIndex(Map<String, Object> data) {
        if ("2".equals(this.adjType)) {
            return addIndex;
        }
        if ("1".equals(this.adjType)) {
            if (StringUtils.isBlank((String) data.get("mark"))) {
                return beforeIndex;
            } else {
                return afterIndex;
            }
        }
        return 0;
    }

    /**
     * Returns an empty prefix unless the type is "1". For type "1", the prefix is one of two
     * resource strings, chosen by whether the mark is blank.
     */
    public String getCheckInfoPerfix(Map<String, Object> data) {
        String chekeInfoPerfix = "";
        if ("1".equals(this.adjType)) {
            if (StringUtils.isBlank((String) data.get("mark"))) {
                chekeInfoPerfix = ResManager.loadKDString("调整前生成的冲销数，", "DataAdjIndex_2", "epm-emr-business", new Object[0]);
            } else {
                chekeInfoPerfix = ResManager.loadKDString("调整后的数据，", "DataAdjIndex_1", "epm-emr-business", new Object[0]);
            }
        }
        return chekeInfoPerfix;
    }

}
