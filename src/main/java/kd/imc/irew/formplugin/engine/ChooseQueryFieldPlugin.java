/*
 * Shows a tree of document fields in a dialog and returns one or several field ids to the opening
 * form. The "ismulti" custom param selects the mode. The current choice is kept in the page cache
 * under "nodeids" rather than in a form field. In single mode, a click caches the node id and a
 * double click returns it at once. In multi mode, checking nodes caches the checked ids joined by
 * commas, and ids passed in the "nodeids" custom param are pre-checked. OK returns the cached
 * string, so the parent receives either one id or a list such as "f1,f2", or "" when nothing was
 * cached.
 */
package kd.imc.irew.formplugin.engine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 显示目标单据字段，以树的形式显示。
 */
public class ChooseQueryFieldPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok", "btncancel");
        TreeView tv = this.getView().getControl("tv_fields");
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);
        // Single mode turns multi-selection off here. Multi mode is switched on only in
        // fillTreeNodes, so it applies only when a tree JSON is passed.
        if (!isMultiSelected()) {
            tv.setMulti(false);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String json = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        // Without a tree JSON, only the placeholder root with id "0" is added, and the "nodeids"
        // param is not read.
        if (StringUtils.isNotBlank(json)) {
            fillTreeNodes(json);
        } else {
            addTreeRootNode();
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {

            // The cache holds whatever the last click, check or pre-selection stored. If nothing
            // was stored, "" is returned.
            String currNodeId = getPageCache().get("nodeids");
            if (StringUtils.isNotBlank(currNodeId)) {
                this.getView().returnDataToParent(currNodeId);
            } else {
                this.getView().returnDataToParent("");
            }
            this.getView().close();
        } else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }


    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // In multi mode a click records nothing; the selection comes only from check events.
        if (!isMultiSelected()) {
            String currNodeId = (String) e.getNodeId();
            // The placeholder root is cached as "", so OK after clicking it returns "".
            if ("0".equals(currNodeId)) {
                currNodeId = "";
            }
            getPageCache().put("nodeids", currNodeId);
        }
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
        // Double click works only in single mode, and only a non-blank id closes the dialog.
        if (!isMultiSelected()) {
            String currNodeId = (String) e.getNodeId();
            if ("0".equals(currNodeId)) {
                currNodeId = "";
            }
            if (!StringUtils.isBlank(currNodeId)) {
                this.getView().returnDataToParent(currNodeId);
                this.getView().close();
            }
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        // Caches the checked ids without the root, joined by commas: checked ["0","f1","f2"]
        // becomes "f1,f2". A null list caches "".
        String cacheNodeIds = "";
        TreeView treeView = (TreeView) e.getSource();
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds != null) {
            checkedNodeIds.remove("0");
            cacheNodeIds = StringUtils.join(checkedNodeIds.toArray(), ",");
        }
        getPageCache().put("nodeids", cacheNodeIds);
    }

    private void fillTreeNodes(String strJson) {
        TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = this.getView().getControl("tv_fields");
        tree.addNode(rootNode);
        if (isMultiSelected()) {
            tree.setMulti(true);
            // The passed ids are cached first, so pressing OK without changes returns the same
            // ids. The ids are also looked up in the new tree so they show as checked.
            String cacheNodeIds = (String) this.getView().getFormShowParameter().getCustomParam("nodeids");
            if (StringUtils.isNotBlank(cacheNodeIds)) {
                getPageCache().put("nodeids", cacheNodeIds);
                String[] arr = StringUtils.split(cacheNodeIds, ",");

                List<TreeNode> selectedNodes = new ArrayList<>();
                for (String nodeId : arr) {
                    TreeNode node = rootNode.getTreeNode(nodeId, 5);
                    // Ids that are not found in the tree are skipped, and checkNodes runs only if
                    // at least one node matched.
                    if (node != null) {
                        selectedNodes.add(node);
                    }
                }
                if (selectedNodes.size() > 0) {
                    tree.checkNodes(selectedNodes);
                }
            }
        }
    }

    private void addTreeRootNode() {
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("单据字段列表", "QuerySelectFieldList_0", "bos-designer-plugin", new Object[0]));
        TreeView tree = this.getView().getControl("tv_fields");
        tree.addNode(root);
    }

    /**
     * Reads "ismulti" afresh on each call. Only "true" or "1", in any letter case, means multi
     * mode. A blank value or any other value means single mode.
     */
    private boolean isMultiSelected() {
        String isMulti = (String) this.getView().getFormShowParameter().getCustomParam("ismulti");
        if (StringUtils.isBlank(isMulti)) {
            return false;
        }
        return isMulti.equalsIgnoreCase("true") || isMulti.equalsIgnoreCase("1");
    }

}
