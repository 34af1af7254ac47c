/*
 * Static factory for BizModelSaveService instances bound to a model and business model, with the
 * increment flag left off or set as given; the private constructor blocks instantiation.
 */
package kd.epm.emr.business.rules.sharerule.service;

/**
 * 数据服务工厂
 */
public class DataServiceFactory {
    private DataServiceFactory() {
    }

    public static DataSaveService getDataSaveService(long modelId, long bizModelId) {
        return new BizModelSaveService(modelId, bizModelId);
    }

    public static DataSaveService getDataSaveService(long modelId, long bizModelId, boolean isIncrement) {
        BizModelSaveService bizModelSaveService = new BizModelSaveService(modelId, bizModelId);
        bizModelSaveService.setIncrement(isIncrement);
        return bizModelSaveService;
    }
}
