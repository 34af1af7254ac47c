package kd.epm.emr.common.template;

/** Constants shared by template helpers. */
public interface ITemplateConstant {
}
