/*
 * Holds the amortization part of an exported share factor as plain values. These are the method
 * and special method, whether a specified start applies, the input type, a metric number, the
 * number of amortizations, the period dimension and period member by number, and the ratio rows.
 * It is filled through setters and has no checks or derived values.
 */
package kd.epm.emr.common.model.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * The amortization settings of an exported share factor.
 */
public class ShareFactorAmortizeConfig {

    private String method;
    private String specMethod;
    /**
     * A boxed Boolean, so it can be unset (null) as well as true or false; reading it as a
     * primitive needs a null check.
     */
    private Boolean isSpecStart;
    private String amortizeInputType;
    private String amortizeMetricNumber;
    /**
     * A primitive, so an unset count reads as 0.
     */
    private int amortizeNum;
    private String periodDimNumber;
    private String periodMemberNumber;
    /**
     * Starts empty; setRatioEntries keeps the list it is given, null included.
     */
    private List<AmortizeRatioEntry> ratioEntries = new ArrayList<>();

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getSpecMethod() {
        return specMethod;
    }

    public void setSpecMethod(String specMethod) {
        this.specMethod = specMethod;
    }

    public Boolean getIsSpecStart() {
        return isSpecStart;
    }

    public void setIsSpecStart(Boolean isSpecStart) {
        this.isSpecStart = isSpecStart;
    }

    public String getAmortizeInputType() {
        return amortizeInputType;
    }

    public void setAmortizeInputType(String amortizeInputType) {
        this.amortizeInputType = amortizeInputType;
    }

    public String getAmortizeMetricNumber() {
        return amortizeMetricNumber;
    }

    public void setAmortizeMetricNumber(String amortizeMetricNumber) {
        this.amortizeMetricNumber = amortizeMetricNumber;
    }

    public int getAmortizeNum() {
        return amortizeNum;
    }

    public void setAmortizeNum(int amortizeNum) {
        this.amortizeNum = amortizeNum;
    }

    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    public void setPeriodDimNumber(String periodDimNumber) {
        this.periodDimNumber = periodDimNumber;
    }

    public String getPeriodMemberNumber() {
        return periodMemberNumber;
    }

    public void setPeriodMemberNumber(String periodMemberNumber) {
        this.periodMemberNumber = periodMemberNumber;
    }

    public List<AmortizeRatioEntry> getRatioEntries() {
        return ratioEntries;
    }

    public void setRatioEntries(List<AmortizeRatioEntry> ratioEntries) {
        this.ratioEntries = ratioEntries;
    }

    /**
     * One row of a specified amortization: the ratio (as text, to keep its precision) and its order.
     */
    public static class AmortizeRatioEntry {

        /**
         * Stored as text, so the digits stay exactly as written, with no rounding through a binary
         * double.
         */
        private String ratio;
        /**
         * The row's order is kept as a number, separate from its position in the list.
         */
        private int seq;

        /**
         * The no-argument constructor and the setters let the row be filled one field at a time.
         */
        public AmortizeRatioEntry() {
        }

        public AmortizeRatioEntry(String ratio, int seq) {
            this.ratio = ratio;
            this.seq = seq;
        }

        public String getRatio() {
            return ratio;
        }

        public void setRatio(String ratio) {
            this.ratio = ratio;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }
    }
}
