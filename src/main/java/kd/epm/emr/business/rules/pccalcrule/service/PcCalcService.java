/*
 * Single entry point for running one rule calculation.
 */
package kd.epm.emr.business.rules.pccalcrule.service;

public interface PcCalcService {
    void pcCalc();
}
