package kd.epm.emr.common.spread;

/** Constants shared by the spread helpers. */
public interface ISpreadConstant {
}
