// Stand-in of the host platform (kd.bos): an entity taking part in a query.
package kd.bos.designer.query;

import java.util.List;

public class QueryEntityTreeNode {

    private String entityAlias;
    private String entityNumber;
    private String entityName;
    private QueryEntityTreeNode parent;
    private List<QueryEntityTreeNode> childList;

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public QueryEntityTreeNode getParent() {
        return parent;
    }

    public void setParent(QueryEntityTreeNode parent) {
        this.parent = parent;
    }

    public List<QueryEntityTreeNode> getChildList() {
        return childList;
    }

    public void setChildList(List<QueryEntityTreeNode> childList) {
        this.childList = childList;
    }
}
