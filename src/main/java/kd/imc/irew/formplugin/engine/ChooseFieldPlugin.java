/*
 * Shows a tree of document fields in a dialog and returns one selected field id to the opening
 * form. The opener passes custom params "treenodes" (a serialized root TreeNode),
 * "selectfieldvalue" (the previous choice) and "rowindex". afterBindData builds the tree and
 * restores the previous choice into the selectfieldvalue text field. A single click copies a node
 * id into that field, and OK returns the field's content. A double click returns the node id at
 * once without touching the field. Clicks on node "0", the placeholder root, are ignored.
 */
package kd.imc.irew.formplugin.engine;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 显示目标单据字段，以树的形式显示。
 */
public class ChooseFieldPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {
    @Override
    public void initialize() {
        super.initialize();
        // Registering this plugin as both tree listeners is what routes node clicks, double clicks
        // and checks to the handlers below.
        this.addClickListeners("btnok", "btncancel");
        TreeView tv = this.getView().getControl("tv_fields");
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String json = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        String oldSelectFieldValue = (String) this.getView().getFormShowParameter().getCustomParam("selectfieldvalue");
        // updateView is needed so the restored value appears in the text field after the model
        // change.
        this.getModel().setValue("selectfieldvalue", oldSelectFieldValue);
        this.getView().updateView("selectfieldvalue");
        // Without a tree JSON, only the placeholder root with id "0" is shown.
        if (StringUtils.isNotBlank(json)) {
            fillTreeNodes(json);
        } else {
            addTreeRootNode();
        }
        // The opener must pass "rowindex" as an integer. If it is missing, the unboxing cast
        // throws.
        int rowIndex = (int) this.getView().getFormShowParameter().getCustomParam("rowindex");
        if (rowIndex == 0) { //如果是第一行，则不显示TextEdit控件
            this.getView().setVisible(false, "selectfieldvalue");
        }

    }

    /**
     * OK returns the text field's value, not the tree selection, so whatever a single click stored
     * or the user typed is what the parent receives. A blank value is sent back as "".
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {

            String currNodeId = (String) this.getModel().getValue("selectfieldvalue");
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
        // A single click only records the node id and does not close the form. The placeholder
        // root "0" is no field, so clicking it records nothing.
        String currNodeValue = (String) e.getNodeId();
        if ("0".equals(currNodeValue)) {
            return;
        }
        this.getModel().setValue("selectfieldvalue", currNodeValue);
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
        // The placeholder root turns into a blank id and is not returned. Any other node ends the
        // dialog with that id.
        String currNodeId = (String) e.getNodeId();
        if ("0".equals(currNodeId)) {
            currNodeId = "";
        }
        if (!StringUtils.isBlank(currNodeId)) {
            this.getView().returnDataToParent(currNodeId);
            this.getView().close();
        }

    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        // Removes the root id "0" from the checked ids reported by the tree state, guarding
        // against a null list.
        TreeView treeView = (TreeView) e.getSource();
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds != null) {
            checkedNodeIds.remove("0");
        }
    }


    /**
     * Deserializes the JSON into one root TreeNode and its children, then adds that root to
     * "tv_fields".
     */
    private void fillTreeNodes(String strJson) {
        TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = this.getView().getControl("tv_fields");
        tree.addNode(rootNode);
    }

    private void addTreeRootNode() {
        // Builds the placeholder root: parent id "", id "0", and a localized caption.
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("单据字段列表", "QueryConditionSelectFieldList_0", "bos-designer-plugin", new Object[0]));
        TreeView tree = this.getView().getControl("tv_fields");
        tree.addNode(root);
    }

}
