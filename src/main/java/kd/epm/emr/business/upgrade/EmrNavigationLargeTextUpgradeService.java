/*
 * Gives the shared large-text upgrade the path of the navigation resource list and this class's
 * loader, through which that path is looked up.
 */
package kd.epm.emr.business.upgrade;

import kd.epm.epbs.business.upgrade.AbstractLargeTextUpgradeService;

/**
 * 导航-大文本升级服务
 **/
public class EmrNavigationLargeTextUpgradeService extends AbstractLargeTextUpgradeService {

    public static final String FILE_LIST_PATH = "emr/preinsdata/xml/kd_1.5_emr_nav_larget_text_20250819192050.txt";

    @Override
    public String getFileListPath() {
        return FILE_LIST_PATH;
    }


    @Override
    public ClassLoader getClassLoader() {
        return EmrNavigationLargeTextUpgradeService.class.getClassLoader();
    }
}
