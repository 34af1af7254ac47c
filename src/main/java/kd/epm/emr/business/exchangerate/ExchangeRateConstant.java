/*
 * String keys and select lists for exchange-rate records. Dotted paths such as "year.number" read
 * the number or name of a referenced record. Plain keys name the rate columns and precision. The
 * two comma-separated lists give the columns fetched for editing and for export.
 */
package kd.epm.emr.business.exchangerate;

public class ExchangeRateConstant {

    public static final String RATESCHEME_NUMBER = "ratescheme.number";
    public static final String RATESCHEME_NAME = "ratescheme.name";
    public static final String YEAR_NUMBER = "year.number";
    public static final String YEAR_NAME = "year.name";
    public static final String PERIOD_NUMBER = "period.number";
    public static final String PERIOD_NAME = "period.name";
    public static final String SOURCE_NUMBER = "source.number";
    public static final String SOURCE_NAME = "source.name";
    public static final String TARGET_NUMBER = "target.number";
    public static final String TARGET_NAME = "target.name";
    /**
     * The six numeric columns from here through USERDEFINE are the ones the export blanks when
     * zero and ExchangeRateHelper rounds to PRECISION.
     */
    public static final String BEGIN_YEAR = "beginyear";
    public static final String BOYAVERAGERATE = "boyaveragerate";
    public static final String BOYUSERDEFINEDRATE = "boyuserdefinedrate";
    public static final String PERIODEND = "periodend";
    public static final String AVERAGE = "average";
    public static final String USERDEFINE = "userdefine";
    public static final String PRECISION = "precision";

    /**
     * Uses _id columns for references, and adds modifier, modifytime and eseq, which arrangeRate
     * sets on loaded records.
     */
    public static final String QUERY_EXCHANGERATE_SELECT = "id,year_id,period_id,source_id,target_id,beginyear,boyaveragerate,boyuserdefinedrate,periodend,average,userdefine,precision,modifier,modifytime,eseq";
    public static final String EXPORT_EXCHANGERATE_SELECT = "id,ratescheme.number,ratescheme.name,source.number,source.name,target.number,target.name,year.number,year.name,period.number,period.name,beginyear,boyaveragerate,boyuserdefinedrate,periodend,average,userdefine,precision";
}
