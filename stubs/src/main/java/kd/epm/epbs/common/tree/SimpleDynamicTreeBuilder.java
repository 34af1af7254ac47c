// Stand-in for the host platform: a tree builder over a dynamic tree context.
package kd.epm.epbs.common.tree;

public class SimpleDynamicTreeBuilder extends AbstractTreeBuilder {
    public SimpleDynamicTreeBuilder(DynamicTreeContext context) {
        super(context);
    }
}
