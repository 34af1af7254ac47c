// Stand-in for the host platform: a list column rendered from a text template.
package kd.bos.list;

public class TemplateTextListColumn extends ListColumn {
}
