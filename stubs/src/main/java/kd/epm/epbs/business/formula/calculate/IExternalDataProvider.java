// Stand-in for the host platform: values of cell references (A1) that formulas read.
package kd.epm.epbs.business.formula.calculate;

public interface IExternalDataProvider {
    Object get(String key);

    boolean containsKey(String key);
}
