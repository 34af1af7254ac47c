package kd.epm.emr.business.rules.sharerule.service;

import java.util.ArrayList;
import java.util.function.Supplier;

import kd.bos.algo.Algo;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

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
     * The data set is built on the input and takes ownership of it; closing the data set closes the input.
     */
    default DataSet queryShareSourceDataSet() {
        CustomizedInput customizedInput = queryShareSourceDataInput();
        return Algo.create(ShareRuleSource.class.getName())
                .createDataSet(new Input[]{customizedInput});
    }

}
