/*
 * Carries the input for an analysis form in one of two modes, tagged by sourceType. The scheme
 * constructor identifies the content by schemeId, while the general constructor supplies an
 * AdanalyticsSavaDto directly. Both constructors also record oldSchemeId.
 */
package kd.epm.emr.business.adanalytics.dto.form;

import java.io.Serializable;

import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.analysis.base.SourceTypeEnum;

public class AdanalyticParamsInput implements Serializable {
    private String schemeId;
    private String oldSchemeId;
    private AdanalyticsSavaDto adanalyticsSavaDto;
    /**
     * Holds the string from SourceTypeEnum.getType(). It stays null after the no-argument
     * constructor until setSourceType is called.
     */
    private String sourceType;//SourceTypeEnum: Scheme 、 General

    public AdanalyticParamsInput() {
    }

    /**
     * Leaves adanalyticsSavaDto null, so readers of a Scheme input must rely on schemeId.
     */
    public AdanalyticParamsInput(String schemeId, String oldSchemeId) {
        this.schemeId = schemeId;
        this.oldSchemeId = oldSchemeId;
        this.sourceType = SourceTypeEnum.Scheme.getType();
    }

    /**
     * Leaves schemeId null; the DTO itself carries the content.
     */
    public AdanalyticParamsInput(AdanalyticsSavaDto adanalyticsSavaDto, String oldSchemeId) {
        this.adanalyticsSavaDto = adanalyticsSavaDto;
        this.oldSchemeId = oldSchemeId;
        this.sourceType = SourceTypeEnum.General.getType();
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getOldSchemeId() {
        return oldSchemeId;
    }

    public void setOldSchemeId(String oldSchemeId) {
        this.oldSchemeId = oldSchemeId;
    }

    public AdanalyticsSavaDto getAdanalyticsSavaDto() {
        return adanalyticsSavaDto;
    }

    public void setAdanalyticsSavaDto(AdanalyticsSavaDto adanalyticsSavaDto) {
        this.adanalyticsSavaDto = adanalyticsSavaDto;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
}
