// Stand-in of the host platform (kd.bos): what listens to tree node checks.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent e);
}
