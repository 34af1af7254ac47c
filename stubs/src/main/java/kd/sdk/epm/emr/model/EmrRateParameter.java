// Stand-in for the host platform: SDK request: write exchange rates of a scheme.
package kd.sdk.epm.emr.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class EmrRateParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String modelNumber;
    private String domainNumber;
    private String schemeNumber;
    private List<EmrRateData> rateData;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getDomainNumber() {
        return domainNumber;
    }

    public void setDomainNumber(String domainNumber) {
        this.domainNumber = domainNumber;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public List<EmrRateData> getRateData() {
        return rateData;
    }

    public void setRateData(List<EmrRateData> rateData) {
        this.rateData = rateData;
    }

    /** One rate row. */
    public static class EmrRateData implements Serializable {
        private static final long serialVersionUID = 1L;
        private String yearNumber;
        private String periodNumber;
        private String sourceCurrencyNumber;
        private String targetCurrencyNumber;
        private Integer precision;
        private BigDecimal avgRate;
        private BigDecimal endRate;
        private BigDecimal customRate;
        private BigDecimal yearAvgRate;
        private BigDecimal yearDefRate;
        private BigDecimal yearStartRate;

        public String getYearNumber() {
            return yearNumber;
        }

        public void setYearNumber(String yearNumber) {
            this.yearNumber = yearNumber;
        }

        public String getPeriodNumber() {
            return periodNumber;
        }

        public void setPeriodNumber(String periodNumber) {
            this.periodNumber = periodNumber;
        }

        public String getSourceCurrencyNumber() {
            return sourceCurrencyNumber;
        }

        public void setSourceCurrencyNumber(String sourceCurrencyNumber) {
            this.sourceCurrencyNumber = sourceCurrencyNumber;
        }

        public String getTargetCurrencyNumber() {
            return targetCurrencyNumber;
        }

        public void setTargetCurrencyNumber(String targetCurrencyNumber) {
            this.targetCurrencyNumber = targetCurrencyNumber;
        }

        public Integer getPrecision() {
            return precision;
        }

        public void setPrecision(Integer precision) {
            this.precision = precision;
        }

        public BigDecimal getAvgRate() {
            return avgRate;
        }

        public void setAvgRate(BigDecimal avgRate) {
            this.avgRate = avgRate;
        }

        public BigDecimal getEndRate() {
            return endRate;
        }

        public void setEndRate(BigDecimal endRate) {
            this.endRate = endRate;
        }

        public BigDecimal getCustomRate() {
            return customRate;
        }

        public void setCustomRate(BigDecimal customRate) {
            this.customRate = customRate;
        }

        public BigDecimal getYearAvgRate() {
            return yearAvgRate;
        }

        public void setYearAvgRate(BigDecimal yearAvgRate) {
            this.yearAvgRate = yearAvgRate;
        }

        public BigDecimal getYearDefRate() {
            return yearDefRate;
        }

        public void setYearDefRate(BigDecimal yearDefRate) {
            this.yearDefRate = yearDefRate;
        }

        public BigDecimal getYearStartRate() {
            return yearStartRate;
        }

        public void setYearStartRate(BigDecimal yearStartRate) {
            this.yearStartRate = yearStartRate;
        }
    }

}
