/*
 * Three effect settings, each pairing localized display text with a string index "1", "2" or "3",
 * and resolvable back from that index.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 检查结果对上报动作的影响
 *
 */
public enum CHKCheckEffectEnum {

    TipAndNotReport(getTipAndNotReport(), "1"),
    NoteAndReport(getNoteAndReport(), "2"),

    TipAndReport(getTipAndReport(), "3");

    /**
     * Loaded once when the constants are created; getName prefers a fresh load.
     */
    private String name;

    private String index;

    CHKCheckEffectEnum(String name, String index) {

        this.name = name;

        this.index = index;

    }

    public String getName() {
        // Reloads the text on each call so it follows the current language. The default branch is
        // reached by none of the three constants.
        switch (index) {
            case "1":
                return getTipAndNotReport();
            case "2":
                return getNoteAndReport();
            case "3":
                return getTipAndReport();
            default:
                return name;
        }
    }

    public String getIndex() {
        return index;
    }

    public static CHKCheckEffectEnum getCHKCheckEffectByIndex(String index) {

        // An unknown or null index throws RuntimeException instead of returning null, because
        // equals against null is false for every constant.
        for (CHKCheckEffectEnum p : CHKCheckEffectEnum.values()) {

            if (p.getIndex().equals(index)) {

                return p;

            }

        }

        throw new RuntimeException("error permEnum value : " + index);

    }

    private static String getTipAndNotReport() {
        return ResManager.loadKDString("提示且禁止上报", "CHKCheckEffectEnum_0", "fi-bcm-common");
    }

    private static String getNoteAndReport() {
        return ResManager.loadKDString("批注后可上报", "CHKCheckEffectEnum_1", "fi-bcm-common");
    }

    private static String getTipAndReport() {
        return ResManager.loadKDString("仅提示可上报", "CHKCheckEffectEnum_2", "fi-bcm-common");
    }
}
