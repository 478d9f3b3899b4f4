// Stand-in of the host platform (kd.bos): what a field tree is built from.
package kd.bos.designer.query;

import kd.bos.entity.MainEntityType;

public class QueryEntityTreeBuildParameter {

    private final MainEntityType entityType;
    private boolean includePKField;

    public QueryEntityTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
