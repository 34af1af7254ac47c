// Stand-in for the host platform: the result code of a job.
package kd.epm.epbs.common.util.job;

import java.io.Serializable;

public class JobResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String code;

    public JobResult(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
