/*
 * Builds, once at class load, a read-only table for each adjustment page that maps control keys to
 * their permission type, split into buttons and text controls. Callers ask by page enum and get an
 * unmodifiable map. A page with no entry gets an empty map rather than null.
 */
package kd.epm.emr.common.adjust.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.common.adjust.enums.AdjustSrcPageControlEnum;

/**
 * The controls of the adjustment pages that the page strategies show, hide, enable or disable,
 * with their permission type: 0 = governed by the bill status and the operation permission,
 * 1 = always left as it is by those checks.
 */
public class EmrAdjustControlConstant {

    /**
     * Both outer maps are written only in the static block below and are only read afterwards.
     */
    private static final Map<AdjustSrcPageControlEnum, Map<String, Integer>> BTN_CONTROLS = new HashMap<>(4);
    private static final Map<AdjustSrcPageControlEnum, Map<String, Integer>> TEXT_CONTROLS = new HashMap<>(4);

    static {
        Map<String, Integer> manualBtns = new HashMap<>(16);
        // Every key in this array gets type 0, so listing a new button here puts it under the
        // status and permission checks.
        for (String key : new String[]{"btn_tempsave", "btn_save", "btn_audit", "btn_back", "btn_clearlinkage",
                "btn_addentry", "btn_delentry", "btn_group", "btn_autogroup", "btn_cleargroup", "btn_clearallgroup"}) {
            manualBtns.put(key, 0);
        }
        manualBtns.put("btn_refresh", 1);
        manualBtns.put("btn_close", 1);
        Map<String, Integer> manualTexts = new HashMap<>(8);
        manualTexts.put("description", 0);
        manualTexts.put("balancetype", 0);
        manualTexts.put("linkinfo", 1);
        // Wrapped unmodifiable so that callers cannot alter the shared table through the map they
        // receive.
        BTN_CONTROLS.put(AdjustSrcPageControlEnum.MANUAL_ADJUST, Collections.unmodifiableMap(manualBtns));
        TEXT_CONTROLS.put(AdjustSrcPageControlEnum.MANUAL_ADJUST, Collections.unmodifiableMap(manualTexts));
    }

    private EmrAdjustControlConstant() {
    }

    public static Map<String, Integer> getBtnControls(AdjustSrcPageControlEnum srcPage) {
        // getOrDefault gives an empty immutable map for a page with no entry, and also for null,
        // because a HashMap lookup accepts a null key.
        return BTN_CONTROLS.getOrDefault(srcPage, Collections.emptyMap());
    }

    public static Map<String, Integer> getTextControls(AdjustSrcPageControlEnum srcPage) {
        return TEXT_CONTROLS.getOrDefault(srcPage, Collections.emptyMap());
    }
}
