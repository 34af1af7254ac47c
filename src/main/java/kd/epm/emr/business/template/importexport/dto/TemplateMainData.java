/*
 * One exported template as it appears in the "templates" array of the export JSON, with its code,
 * localized names, type, business domain code, sheets and member quotes. Jackson fills it through
 * the setters and ignores unknown keys. The lists and the name map stay null when the JSON lacks
 * them.
 */
package kd.epm.emr.business.template.importexport.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateMainData {

    /** 模板编码 */
    private String number;

    /** 模板名称（多语言） */
    private Map<String, String> nameI18n;

    /** 模板类型 */
    private String templateType;

    /** 所属业务域编码 */
    private String bizDomainNumber;

    /** Sheet 数据 */
    private List<TemplateSheetData> sheets;

    /** 成员引用（带业务模型来源标识） */
    private List<TemplateMemberQuoteData> memberQuotes;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The template name in several languages, one map entry per language.
     */
    public Map<String, String> getNameI18n() {
        return nameI18n;
    }

    public void setNameI18n(Map<String, String> nameI18n) {
        this.nameI18n = nameI18n;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    /**
     * The business domain is carried by code, the kind of key
     * TemplateImportPackage.bizDomainCodeToId maps to an id.
     */
    public String getBizDomainNumber() {
        return bizDomainNumber;
    }

    public void setBizDomainNumber(String bizDomainNumber) {
        this.bizDomainNumber = bizDomainNumber;
    }

    public List<TemplateSheetData> getSheets() {
        return sheets;
    }

    public void setSheets(List<TemplateSheetData> sheets) {
        this.sheets = sheets;
    }

    public List<TemplateMemberQuoteData> getMemberQuotes() {
        return memberQuotes;
    }

    public void setMemberQuotes(List<TemplateMemberQuoteData> memberQuotes) {
        this.memberQuotes = memberQuotes;
    }
}
