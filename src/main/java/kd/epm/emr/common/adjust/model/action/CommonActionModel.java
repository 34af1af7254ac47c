/*
 * The instruction is a fresh shallow copy of the properties map, so properties added later do not
 * change an instruction already built.
 */
package kd.epm.emr.common.adjust.model.action;

import java.util.LinkedHashMap;

/**
 * An action whose instruction is just its properties.
 */
public class CommonActionModel extends ActionModel {

    public CommonActionModel(String actionSign) {
        super(actionSign);
    }

    @Override
    public Object createInstruction() {
        return new LinkedHashMap<>(properties);
    }
}
