// Stand-in for the host platform: the date format JSON is written with (yyyy-MM-dd HH:mm:ss).
package kd.epm.epbs.common.elasticsearch;

import java.text.SimpleDateFormat;

public class LocalDateFormat extends SimpleDateFormat {
    private static final long serialVersionUID = 1L;

    public LocalDateFormat() {
        super("yyyy-MM-dd HH:mm:ss");
    }
}
