package kd.epm.emr.business.template.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 模板分类服务: the catalog tree of templates (a root per model, sequence, delete, move).
 */
public interface ITemplateCatalogService {

    /**
     * A new, unsaved root catalog of the model.
     */
    DynamicObject createCatalogRootDyn(String entityNumber, Long modelId);

    /**
     * Saves a root catalog for the model when it has none.
     */
    void createCatalogRoot(String entityNumber, Long modelId);

    /**
     * The sequence a new catalog under the parent gets.
     */
    int getCurrentSequence(String entityNumber, Long modelId, Long parentId);

    /**
     * Deletes the catalogs; their templates move to the parent catalog.
     */
    void deleteCatalog(String entityNumber, List<Long> delCatalogIds, String templateEntityNumber);

    /**
     * Swaps the sequences of two catalogs.
     */
    void swapCatalogSeq(String entityNumber, Long catalogId, Long swapCatalogId);
}
