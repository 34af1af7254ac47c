/*
 * Contract for a merge process log record: read and write properties, append log text, set status
 * and operation, persist, and report failure.
 */
package kd.epm.emr.business.allinone.model.log;

public interface IMcProcessLog {

    <T> T getProperty(String property);

    void setProperty(String property, Object value);

    void setLog(String log);

    void setRuleLog(String rulelog);

    void setStatus(String status);

    void setOperation(String operation);

    void update();

    boolean isError();

    long getId();
}
