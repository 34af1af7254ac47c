// Stand-in for the host platform: model constants: the currency members that are no real currency (default,
// entity and parent currency) and the default exchange-rate scheme's name.
package kd.epm.epbs.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class ModelConstant {
    public static final List<String> FILTER_CURRENCYNUMS = Collections.unmodifiableList(Arrays.asList("DC", "EC", "PC"));

    public static String getDefaultRateSchemeName() {
        return ResManager.loadKDString("默认汇率方案", "ModelConstant_0", "epm-epbs-common");
    }
}
