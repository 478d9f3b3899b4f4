// Stand-in of the host platform (kd.bos): a tree view: its nodes, its checked ids and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private boolean multi = true;

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return clickListeners;
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return checkListeners;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void checkNodes(List<TreeNode> checked) {
        for (TreeNode node : checked) {
            if (!treeState.checked.contains(node.getId())) {
                treeState.checked.add(node.getId());
            }
        }
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The checked state of the tree. */
    public static class TreeState {
        private final List<String> checked = new ArrayList<>();

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public void setChecked(String nodeId, boolean isChecked) {
            checked.remove(nodeId);
            if (isChecked) {
                checked.add(nodeId);
            }
        }
    }
}
