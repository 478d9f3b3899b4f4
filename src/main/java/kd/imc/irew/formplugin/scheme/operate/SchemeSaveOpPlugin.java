/*
 * Warns, without blocking, when a scheme is saved while other schemes share its check type and
 * engines. onPreparePropertys lists the fields that the save operation must load. The validator
 * registered in onAddValidators reads those fields from each saved entity and builds a list of
 * QFilter conditions. Which organisation fields are added depends on the check type. It then loads
 * any other `irew_scheme` records that match every condition and names them in the warning.
 */
package kd.imc.irew.formplugin.scheme.operate;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang.StringUtils;

public class SchemeSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Only the properties listed here can be read from the operation's data entities, so every
        // field the validator touches must appear in this list.
        e.getFieldKeys().add("check_type");
        e.getFieldKeys().add("engine_entry");
        e.getFieldKeys().add("engine_entry.engine_id");
        e.getFieldKeys().add("engine_entry.engine");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("createorg_id");
        e.getFieldKeys().add("mul_entity_type");
        e.getFieldKeys().add("mul_use_org");
        e.getFieldKeys().add("date_range");
        e.getFieldKeys().add("frequency");


    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // Runs once per save over all entities in the batch. A match is reported through
        // addWarningMessage, not as an error.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                for (ExtendedDataEntity extDataEntity : getDataEntities()) {

                    DynamicObject dataEntity = extDataEntity.getDataEntity();

                    List<QFilter> qfList = Lists.newArrayListWithExpectedSize(6);
                    // A record that already has a key is excluded from its own duplicate search. A
                    // new record has a null or 0 key, so no exclusion is added and every other
                    // record is a candidate.
                    Long id = (Long) dataEntity.getPkValue();
                    if (id != null && id != 0) {
                        qfList.add(new QFilter("id", "!=", id));
                    }
                    String checkType = dataEntity.getString("check_type");
                    // The check type is always part of the search, so only schemes with the same
                    // check type can be reported.
                    QFilter useLinkQF = new QFilter("check_type", QCP.equals, checkType);
                    qfList.add(useLinkQF);

                    DynamicObjectCollection engineEntry = dataEntity.getDynamicObjectCollection("engine_entry");
                    if (engineEntry != null && !engineEntry.isEmpty()) {
                        // Engine rows with no engine chosen are skipped. The keys go into a set,
                        // so an engine listed twice counts once. Because the condition is "in", a
                        // single shared engine is enough to match.
                        QFilter engineQF = new QFilter("engine_entry.engine_id", QCP.in,
                                engineEntry.stream().filter(v -> v.getDynamicObject("engine") != null)
                                        .map(v -> v.getDynamicObject("engine").getPkValue()).collect(Collectors.toSet()));
                        qfList.add(engineQF);
                    }

                    // Check types "1" and "2" narrow the match by creating org and entity type.
                    // Types "3" and "4" narrow it by use org. Any other type is matched on check
                    // type and engines only.
                    if (StringUtils.equals(checkType, "1") || StringUtils.equals(checkType, "2")) {
                        DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
                        if (createOrg != null) {
                            // Skipped when no creating org is set, so the creating org then plays
                            // no part in the match.
                            QFilter createOrgQF = new QFilter("createorg_id", QCP.equals, createOrg.getPkValue());
                            qfList.add(createOrgQF);
                        }

                        DynamicObjectCollection mulEntityType = dataEntity.getDynamicObjectCollection("mul_entity_type");
                        if (mulEntityType != null && !mulEntityType.isEmpty()) {
                            // Overlap is enough to match. For example, entity types {10, 20} match
                            // a stored scheme with {20, 30} through the shared 20.
                            QFilter mulEntityTypeQF = new QFilter("mul_entity_type.fbasedataid_id", QCP.in,
                                    mulEntityType.stream().map(v -> v.getLong("fbasedataid_id"))
                                            .collect(Collectors.toSet()));
                            qfList.add(mulEntityTypeQF);
                        }
                    } else if (StringUtils.equals(checkType, "3") || StringUtils.equals(checkType, "4")) {
                        DynamicObjectCollection mulUseOrg = dataEntity.getDynamicObjectCollection("mul_use_org");
                        if (mulUseOrg != null && !mulUseOrg.isEmpty()) {
                            // Uses the same overlap rule as entity types, applied to the use-org
                            // multi-select.
                            QFilter mulUseOrgQF = new QFilter("mul_use_org.fbasedataid_id", QCP.in,
                                    mulUseOrg.stream().map(v -> v.getLong("fbasedataid_id"))
                                            .collect(Collectors.toSet()));
                            qfList.add(mulUseOrgQF);
                        }
                    }

                    // Every filter in the list must hold for a record to be returned, and only id
                    // and number are loaded because the warning only needs the numbers.
                    DynamicObject[] repeatData = BusinessDataServiceHelper.load("irew_scheme", "id,number"
                            , qfList.toArray(new QFilter[0]));
                    if (repeatData != null && repeatData.length != 0) {
                        // Matching numbers are joined with commas, for example "S001,S002", and
                        // inserted into the localised warning text.
                        String numbers = Arrays.stream(repeatData).map(s -> s.getString("number")).collect(Collectors.joining(","));
                        addWarningMessage(extDataEntity, String.format(ResManager.loadKDString("存在相同组织和引擎的预警方案：[%s]，请检查。", "SchemeSaveOpPlugin_0", "imc-irew-formplugin", new Object[0]), numbers));
                    }

                }

            }
        });


    }


}
