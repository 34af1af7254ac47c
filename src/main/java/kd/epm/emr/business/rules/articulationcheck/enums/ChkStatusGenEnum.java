/*
 * Three generation types carried as the string codes "0", "1" and "2".
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

public enum ChkStatusGenEnum {
    OLD("0"), OLD1("1"), NEW("2");
    private String generateType;

    ChkStatusGenEnum(String generateType) {
        this.generateType = generateType;
    }

    public String getGenerateType() {
        return generateType;
    }
}
