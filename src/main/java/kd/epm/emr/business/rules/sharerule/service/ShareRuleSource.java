package kd.epm.emr.business.rules.sharerule.service;

import java.util.ArrayList;
import java.util.function.Supplier;

import kd.bos.algo.Algo;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;

/**
 * Supplies the source rows to be shared and the factor input used to share them.
 */
public interface ShareRuleSource {

    CustomizedInput queryShareSourceDataInput();

    CustomizedInput getFactorDataInput();

    default void setFactorDataInput(Supplier<CustomizedInput> supplier) {
    }

    /**
     * The input is opened only to read its row layout and is closed on return. The data set is
     * empty.
     */
    default DataSet createOffsetDataSet() {
        try (CustomizedInput sourceDataInput = queryShareSourceDataInput()) {
            // empty data set with the source's row layout
            return Algo.create(ShareRuleSource.class.getName()).createDataSet(new ArrayList<>(), sourceDataInput.getRowMeta());
        }
    }

    default DataSet createOffsetDataSet(DataSet sourceDataSet) {
        return Algo.create(ShareRuleSource.class.getName()).createDataSet(new ArrayList<>(), sourceDataSet.getRowMeta());
    }

    /**
     * The input is closed when this method returns; the data set is built from its iterator.
     */
    default DataSet queryShareSourceDataSet() {
        try (CustomizedInput customizedInput = queryShareSourceDataInput()){
            return Algo.create(ShareRuleSource.class.getName())
                    .createDataSet(customizedInput.createIterator(), customizedInput.getRowMeta());
        }
    }

}
