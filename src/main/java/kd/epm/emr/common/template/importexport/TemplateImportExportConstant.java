package kd.epm.emr.common.template.importexport;

/** Constants shared by template import and export. */
public interface TemplateImportExportConstant {
}
