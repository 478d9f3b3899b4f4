// Stand-in of the host platform (kd.bos): what listens to tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent e) {
    }
}
