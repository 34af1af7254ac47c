// Stand-in for the host platform: a tree control.
package kd.bos.form.control;

public class TreeView extends Control {
}
