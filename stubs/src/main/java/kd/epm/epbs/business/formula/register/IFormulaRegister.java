// Stand-in for the host platform: an application's formula registrations; implementations are listed in
// META-INF/services/kd.epm.epbs.business.formula.register.IFormulaRegister.
package kd.epm.epbs.business.formula.register;

public interface IFormulaRegister {
    void register(FormulaRegister register);
}
