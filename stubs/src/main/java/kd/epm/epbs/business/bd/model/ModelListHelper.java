// Stand-in for the host platform: which apps' models a source app may use: its own.
package kd.epm.epbs.business.bd.model;

public class ModelListHelper {
    public static String[] getModelEffectiveApps(String srcAppType) {
        return srcAppType == null ? new String[0] : new String[] {srcAppType};
    }
}
