// Stand-in of the host platform (kd.bos): builds an entity's field tree: a node per field (<entity>.<field>),
// entry fields under their entry, and the fields of a basedata field's base entity under it; the primary
// key id only where the parameter or withBasedataPk asks for it.
package kd.bos.designer.query;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class QueryEntityParseHelper {

    public static TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter parameter, boolean withBasedataPk, String suffix) {
        MainEntityType type = parameter.getEntityType();
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().getLocaleValue());
        if (parameter.isIncludePKField()) {
            root.addChild(new TreeNode(root.getId(), root.getId() + ".id", "ID"));
        }
        addFields(root, type, withBasedataPk, suffix, 1);
        return root;
    }

    private static void addFields(TreeNode parent, IDataEntityType type, boolean withBasedataPk, String suffix, int level) {
        for (IDataEntityProperty property : type.getProperties()) {
            if ("id".equals(property.getName())) {
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), parent.getId() + "." + property.getName(),
                    property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue());
            parent.addChild(node);
            if (property instanceof EntryProp) {
                addFields(node, ((EntryProp) property).getItemType(), withBasedataPk, suffix, level);
            } else if (property instanceof BasedataProp && level < 2) {
                if (withBasedataPk) {
                    node.addChild(new TreeNode(node.getId(), node.getId() + suffix, "ID"));
                }
                MainEntityType baseType = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                if (baseType != null) {
                    addFields(node, baseType, withBasedataPk, suffix, level + 1);
                }
            }
        }
    }
}
