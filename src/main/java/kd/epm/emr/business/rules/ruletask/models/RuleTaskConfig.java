/*
 * Polymorphic rule task configuration: when reading JSON, Jackson uses the @type property to
 * choose the class, mapping "common", "etlTask" and "subTask" to the three implementations.
 */
package kd.epm.emr.business.rules.ruletask.models;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,property = "@type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = RuleTaskConfigCommon.class,name="common"),
        @JsonSubTypes.Type(value = RuleTaskConfigEtlTask.class,name="etlTask"),
        @JsonSubTypes.Type(value = RuleTaskConfigSubTask.class,name="subTask")
})
public interface RuleTaskConfig {

    Log LOG = LogFactory.getLog(RuleTaskConfig.class);

    // Reads a property through its public get accessor, so "etlTaskId" calls getEtlTaskId.
    // Failures are logged and return null, and the unchecked cast means a wrong expected type
    // fails at the caller.
    default <T> T getProperty(String property){
        try {
            return (T)this.getClass().getMethod("get" + property.substring(0, 1).toUpperCase(Locale.ROOT)+ property.substring(1)).invoke(this);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            LOG.error("获取属性失败。", e);
        }
        return null;
    }

}
