// Stand-in for the host platform: the target model of a model import.
package kd.epm.epbs.business.model.transfer.context;

public class ModelImportContext extends ModelContext {
    public ModelImportContext(long modelId) {
        super(modelId);
    }
}
