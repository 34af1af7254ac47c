// Stand-in for the host platform: the tree an F7 page keeps in its page cache (as JSON) under a key.
package kd.epm.epbs.common.member.f7;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;

public class F7TreeUtils {
    /** The cached tree, or null when the page holds none under the key. */
    public static TreeNode getCacheTreeNodeData(IPageCache pageCache, String key) {
        String json = pageCache.get(key);
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, TreeNode.class);
    }
}
