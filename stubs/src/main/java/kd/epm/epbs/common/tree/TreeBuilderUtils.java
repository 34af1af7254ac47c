// Stand-in for the host platform: the text of a tree node from a row's number and name.
package kd.epm.epbs.common.tree;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.ShowTypeEnum;

public class TreeBuilderUtils {
    public static String getShowText(ShowTypeEnum showType, DynamicObject dy) {
        String number = dy.getString("number");
        String name = dy.getString("name");
        if (showType == ShowTypeEnum.NUMBER || showType == ShowTypeEnum.SHOWNUMBER) {
            return number;
        }
        if (showType == ShowTypeEnum.NAME) {
            return name;
        }
        return number + " " + name;
    }
}
