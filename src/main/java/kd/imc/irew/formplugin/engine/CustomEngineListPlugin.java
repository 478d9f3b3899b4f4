/*
 * Guards the engine list's delete, copy and disable operations before they run. For each selected
 * row, it loads the "irew_engine" record's name and source. Source "1" cancels the operation with
 * a message that matches the operation. For disable on any other engine, it queries
 * "t_irew_scheme_engine" through the "taxc" route and cancels if a scheme row references the
 * engine. Cancelling sets the flag on the shared event args, so one blocked row cancels the
 * operation for the whole selection.
 */
package kd.imc.irew.formplugin.engine;

import java.sql.ResultSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 引擎列表：系统预设引擎不可删除、复制、禁用；被方案引用的引擎不可禁用。
 */
public class CustomEngineListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // All other operation keys pass through without checks.
        if ("delete".equals(operateKey) || "copy".equals(operateKey) || "disable".equals(operateKey)) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            Object[] primaryKeyValues = rows.getPrimaryKeyValues();
            for (int i = 0; i < primaryKeyValues.length; i++) {
                Long primaryKey = (Long) primaryKeyValues[i];
                // Null or zero keys are skipped without loading anything.
                if (primaryKey == null || primaryKey == 0){
                    continue;
                }
                QFilter qFilter = new QFilter("id", "=", primaryKey);
                // The record is expected to exist. An empty result makes the [0] access below
                // throw.
                DynamicObject[] dataInfos = BusinessDataServiceHelper.load("irew_engine", "name, source", new QFilter[]{qFilter});
                String source = dataInfos[0].getString("source");
                if ("1".equals(source)) {
                    // The delete message is the default and is replaced for copy and disable.
                    String tips = ResManager.loadKDString("无法删除系统预设引擎", "CustomEngineListPlugin_0", "imc-irew-formplugin", new Object[0]);
                    if ("copy".equals(operateKey)) {
                        tips = ResManager.loadKDString("系统预设引擎不可复制", "CustomEngineListPlugin_1", "imc-irew-formplugin", new Object[0]);
                    } else if ("disable".equals(operateKey)) {
                        tips = ResManager.loadKDString("系统预设引擎不可禁用", "CustomEngineListPlugin_2", "imc-irew-formplugin", new Object[0]);
                    }
                    getView().showMessage(ResManager.loadKDString(tips, "CustomEngineMainPlugin_19", "CustomEngineListPlugin_3", new Object[0]));
                    args.setCancel(true);
                } else if ("disable".equals(operateKey)) {
                    String repeatSql = "select fid from t_irew_scheme_engine where fengine = " + primaryKey;
                    // A one-element array lets the lambda set the flag, because locals captured by
                    // a lambda must be effectively final.
                    boolean[] isExist = {false};
                    DB.query(DBRoute.of("taxc"), repeatSql,(ResultSet rs) -> {
                        // Finding one row is enough to block the disable.
                        if (rs.next()) {
                            isExist[0] = true;
                        }
                        return null;
                    });
                    if (isExist[0]) {
                        String name = dataInfos[0].getString("name");
                        // The engine's name is put into the %s of the localized message.
                        getView().showMessage(String.format(ResManager.loadKDString("%s被方案引用，不能被禁用", "CustomEngineListPlugin_4", "imc-irew-formplugin", new Object[0]), name));
                        args.setCancel(true);
                    }
                }
            }

        }
    }
}
