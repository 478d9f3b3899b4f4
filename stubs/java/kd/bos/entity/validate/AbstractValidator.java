// Stand-in of the host platform (kd.bos): a validator of an operation; it keeps its errors and warnings.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /**
     * The record is ignored here; the platform files each message under the record passed in.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        warnings.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
