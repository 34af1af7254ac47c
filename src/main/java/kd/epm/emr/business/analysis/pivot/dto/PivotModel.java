/*
 * Holds two parts of the pivot model as fastjson JSONObjects; this class reads no keys inside
 * them.
 */
package kd.epm.emr.business.analysis.pivot.dto;

import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;

/**
 * Pivot settings sent to the client: the config and fields parts of the saved pivot model.
 */
public class PivotModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored by reference, so changes made to the object after setConfig show through getConfig.
     */
    private JSONObject config;
    /**
     * Also stored by reference; config and fields are set separately and never checked against
     * each other.
     */
    private JSONObject fields;

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public JSONObject getFields() {
        return fields;
    }

    public void setFields(JSONObject fields) {
        this.fields = fields;
    }
}
