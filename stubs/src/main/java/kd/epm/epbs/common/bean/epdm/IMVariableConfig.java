// Stand-in for the host platform: a variable that integration flows can use.
package kd.epm.epbs.common.bean.epdm;

import java.io.Serializable;

import kd.epm.epbs.common.enums.epdm.IMVariableConfigTypeEnum;
import kd.epm.epbs.common.enums.epdm.IMVariableTypeEnum;

public class IMVariableConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String number;
    private final String name;
    private final IMVariableTypeEnum type;
    private final boolean enable;
    private final IMVariableConfigTypeEnum configType;
    private final IMVariableConfigValue configValue;
    private final String description;

    public IMVariableConfig(String number, String name, IMVariableTypeEnum type, boolean enable,
            IMVariableConfigTypeEnum configType, IMVariableConfigValue configValue, String description) {
        this.number = number;
        this.name = name;
        this.type = type;
        this.enable = enable;
        this.configType = configType;
        this.configValue = configValue;
        this.description = description;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public IMVariableTypeEnum getType() {
        return type;
    }

    public boolean isEnable() {
        return enable;
    }

    public IMVariableConfigTypeEnum getConfigType() {
        return configType;
    }

    public IMVariableConfigValue getConfigValue() {
        return configValue;
    }

    public String getDescription() {
        return description;
    }
}
