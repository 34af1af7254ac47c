/*
 * Each call builds a new Style whose margin is 20px left, 1px top and right, and 10px bottom.
 */
package kd.epm.emr.business.report.helper;

import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;

public class ReportDataHelper {

    public static Style getDefaultStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("1px");
        margin.setLeft("20px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }

}
