/*
 * Holds a filter in two forms, a condition string and a serialized QFilter text. getQFilter and
 * setQFilter convert between that text and a QFilter object, and are marked JsonIgnore so JSON
 * mapping skips them and keeps only the text properties.
 */
package kd.epm.emr.business.adanalytics.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class FiltersResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 格式 {|{|{status}|in|{01,06}|,|and,|{},|and,|{1237937122746133504}|}
     */
    private String condition;

    /**
     * 高级过滤器
     */
    private String qFilterJSON;

    public FiltersResult() {

    }

    public FiltersResult(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String filterCondition) {
        condition = filterCondition;
    }

    public String getqFilterJSON() {
        return qFilterJSON;
    }

    public void setqFilterJSON(String qFilterJSON) {
        this.qFilterJSON = qFilterJSON;
    }

    @JsonIgnore
    public QFilter getQFilter(){
        // Null or empty text yields null instead of a parse attempt, which matches setQFilter
        // storing an empty string when given null.
        if (StringUtils.isEmpty(this.qFilterJSON)){
            return null;
        }
        return QFilter.fromSerializedString(this.qFilterJSON);
    }

    @JsonIgnore
    public void setQFilter(QFilter qFilter){
        if (qFilter == null){
            this.qFilterJSON = "";
        }else {
            this.qFilterJSON = qFilter.toSerializedString();
        }
    }

}
