/*
 * Reads the report display and export limits from system properties. A property that is unset or
 * blank falls back to a built-in default. Each call builds a fresh value object, so property
 * changes show up on the next call.
 */
package kd.epm.emr.common.report.param;

import java.io.Serializable;

/**
 * The report parameters: EMR001 (display: page size, sheet cell cap) and EMR002 (export limits).
 * Each value can be set as a system property "emr.param.GROUP.name" (e.g. emr.param.EMR001.maxCellSize);
 * otherwise the parameter's default applies.
 */
public class ReportParmProvider {

    private ReportParmProvider() {
    }

    public static EMR001VO getEMR001VO() {
        // The defaults are 500 rows per page and 1,000,000 cells per sheet.
        return new EMR001VO(read("EMR001", "singlePageSize", 500), read("EMR001", "maxCellSize", 1000000));
    }

    public static EMR002VO getEMR002VO() {
        // The defaults are 5,000,000 cells for a whole table, 100,000 floating rows, and 1,000
        // measures for both cross floating and cross fixed areas.
        return new EMR002VO(read("EMR002", "wholeTableMaxExportCellSize", 5000000),
                read("EMR002", "rowFloatMaxExportRows", 100000),
                read("EMR002", "crossFloatMaxExportMeasures", 1000),
                read("EMR002", "crossFixedMaxExportMeasures", 1000));
    }

    private static Integer read(String group, String name, int defaultValue) {
        // The property name is built from the group and name, for example
        // "emr.param.EMR002.rowFloatMaxExportRows".
        String v = System.getProperty("emr.param." + group + "." + name);
        // A value that is only whitespace counts as unset and falls back to the default.
        if (v == null || v.trim().isEmpty()) {
            return defaultValue;
        }
        // The value is trimmed before parsing, so " 200 " becomes 200. Text that is not an integer
        // throws NumberFormatException.
        return Integer.valueOf(v.trim());
    }

    /** Display parameters. */
    public static class EMR001VO implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Integer singlePageSize;
        private final Integer maxCellSize;

        public EMR001VO(Integer singlePageSize, Integer maxCellSize) {
            this.singlePageSize = singlePageSize;
            this.maxCellSize = maxCellSize;
        }

        /** Rows of a floating area shown per page. */
        public Integer getSinglePageSize() {
            return singlePageSize;
        }

        /** Most cells a sheet may hold. */
        public int getMaxCellSize() {
            // Unboxes the stored Integer. Values from getEMR001VO come from read, which never
            // returns null.
            return maxCellSize;
        }
    }

    /** Export parameters. */
    public static class EMR002VO implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Integer wholeTableMaxExportCellSize;
        private final Integer rowFloatMaxExportRows;
        private final Integer crossFloatMaxExportMeasures;
        private final Integer crossFixedMaxExportMeasures;

        /**
         * The constructor takes the four limits in order: cells, rows, floating measures, fixed
         * measures. None of them is checked.
         */
        public EMR002VO(Integer wholeTableMaxExportCellSize, Integer rowFloatMaxExportRows,
                Integer crossFloatMaxExportMeasures, Integer crossFixedMaxExportMeasures) {
            this.wholeTableMaxExportCellSize = wholeTableMaxExportCellSize;
            this.rowFloatMaxExportRows = rowFloatMaxExportRows;
            this.crossFloatMaxExportMeasures = crossFloatMaxExportMeasures;
            this.crossFixedMaxExportMeasures = crossFixedMaxExportMeasures;
        }

        public Integer getWholeTableMaxExportCellSize() {
            return wholeTableMaxExportCellSize;
        }

        public Integer getRowFloatMaxExportRows() {
            return rowFloatMaxExportRows;
        }

        public Integer getCrossFloatMaxExportMeasures() {
            return crossFloatMaxExportMeasures;
        }

        public Integer getCrossFixedMaxExportMeasures() {
            return crossFixedMaxExportMeasures;
        }
    }
}
