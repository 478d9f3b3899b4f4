/*
 * When the submit button is clicked, reads the handle_explain field and sends it back to the
 * opening form as a JSON object whose returnType is submit, then closes the form.
 */
package kd.imc.irew.formplugin.result;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AddHandleExplainPlugin extends AbstractFormPlugin implements ClickListener {


    @Override
    public void initialize(){
        addClickListeners("submit");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if ("submit".equals(key)) {
            // String.valueOf turns an empty field into the text null instead of throwing.
            String handleExplain = String.valueOf(getModel().getValue("handle_explain"));
            JSONObject returnData = new JSONObject();
            returnData.put("handleExplain", handleExplain);
            returnData.put("returnType", "submit");
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

}
