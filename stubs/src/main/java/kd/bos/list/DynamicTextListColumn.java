// Stand-in for the host platform: a list column whose text the code supplies.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {
}
