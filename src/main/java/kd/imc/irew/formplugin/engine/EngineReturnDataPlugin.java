/*
 * Lists the query fields of one entity in an entry grid and returns the chosen one to the parent
 * as "entity.field" together with the caller's row index. After new data is created, initView
 * reads "entityCode" and "queryFieldCollect" from the custom params. It adds one grid row for each
 * collected field whose query_entity equals that code. Clicking "chose_btn" reads the current row.
 * If the row lacks a code or a field, nothing is returned and the dialog stays open. Otherwise a
 * map with returnField and rowIndex is sent back and the dialog closes.
 */
package kd.imc.irew.formplugin.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.control.Control;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 列出实体的查询字段，选中后将"实体.字段"及行号返回给父页面。
 */
public class EngineReturnDataPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("chose_btn");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initView();
    }

    private void initView() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            String entityCode = (String) customParams.get("entityCode");
            JSONArray queryFieldArray = (JSONArray)customParams.get("queryFieldCollect");
            // An empty entity code or an empty or missing field collection leaves the grid with no
            // rows.
            if (StringUtils.isNotEmpty(entityCode) && !CollectionUtils.isEmpty(queryFieldArray)) {
                for(Object cell: queryFieldArray) {
                    // Each element must be a JSONObject. One without query_entity makes equals
                    // throw, because getString yields null.
                    if(((JSONObject) cell).getString("query_entity").equals(entityCode)) {
                        // The index of the new row is reused so all four values land in the same
                        // row.
                        int row = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().setValue("source_code",((JSONObject) cell).getString("query_entity"), row);
                        this.getModel().setValue("source_name",((JSONObject) cell).getString("query_entity_name"), row);
                        this.getModel().setValue("source_field",((JSONObject) cell).getString("query_field"), row);
                        this.getModel().setValue("field_name",((JSONObject) cell).getString("query_field_name"), row);
                    }
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("chose_btn".equals(control.getKey())) {
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            Object source_code = this.getModel().getValue("source_code", index);
            String source_field = (String) this.getModel().getValue("source_field", index);
            if (source_code == null || StringUtils.isEmpty(source_field)) {
                return;
            } else {
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                // The opener must pass "rowIndex" as an integer. If it is missing, the unboxing
                // cast throws.
                int rowIndex = (int)customParams.get("rowIndex");
                StringBuilder stringBuilder = new StringBuilder();
                // For example, source code "rim_invoice" and field "amount" give
                // "rim_invoice.amount".
                stringBuilder.append(source_code.toString()).append('.').append(source_field);
                String returnField = stringBuilder.toString();
                // The parent reads this map by the keys "returnField" and "rowIndex", so it knows
                // which of its own rows to update.
                Map<String, Object> data = Maps.newHashMap();
                data.put("returnField", returnField);
                data.put("rowIndex", rowIndex);
                getView().returnDataToParent(data);
                getView().close();
            }
        }
    }
}
