/*
 * Declares the target step of a share run. The source and factor services are handed in through
 * setters, and target rows are built from them either as one data set or batch by batch, where
 * each batch is saved with its offset rows.
 */
package kd.epm.emr.business.rules.sharerule.service;

import kd.bos.algo.DataSet;

/**
 * 分摊目标: builds the target rows from the source rows and the factors, and saves them.
 */
public interface ShareRuleTarget {

    void setShareRuleSourceService(ShareRuleSource shareRuleSourceService);

    void setShareRuleFactorService(ShareRuleFactor shareRuleFactorService);

    /**
     * All target rows in one data set (used for the debug preview).
     */
    DataSet createShareRuleTargetData();

    /**
     * Builds the target rows batch by batch and saves each batch with its source offset rows.
     */
    void batchCreateAndSaveShareRuleTargetData();

    void saveShareRuleTargetData(DataSet dataSet);
}
