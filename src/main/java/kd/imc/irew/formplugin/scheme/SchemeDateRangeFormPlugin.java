/*
 * A date-range dialog that returns a start and an end date to the form that opened it. Each date
 * edit is checked against the other date, and an edit that makes the span longer than one year is
 * undone. On OK, beforeClick requires both dates before click returns them. Cancelling in
 * beforeClick is what keeps click from returning an incomplete range to the parent.
 */
package kd.imc.irew.formplugin.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.imc.irew.common.utils.DateUtils;

import org.apache.commons.lang.StringUtils;

public class SchemeDateRangeFormPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject event) {
        // Registering btnok makes both beforeClick and click fire for this button.
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok":
                Date start_date = (Date) this.getModel().getValue("start_date");
                Date end_date = (Date) this.getModel().getValue("end_date");
                // The start date is checked first, so when both dates are empty only the
                // start-date tip appears.
                if(start_date == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请填写开始时间。","SchemeDateRangeFormPlugin_0","imc-irew-formplugin"));
                    evt.setCancel(true);
                }else if(end_date == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请填写结束时间。","SchemeDateRangeFormPlugin_1","imc-irew-formplugin"));
                    evt.setCancel(true);
                }
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        if(StringUtils.equals("start_date",key)){
            Date start = (Date) args.getChangeSet()[0].getNewValue();
            Date end = (Date) this.getModel().getValue("end_date");
            // The new value of the field being edited is compared with the stored value of the
            // other field, because the model may not yet hold the new value.
            if(compareDateRange(start,end)){
                this.getView().showTipNotification(ResManager.loadKDString("开始时间和结束时间不能超过一年。","SchemeDateRangeFormPlugin_2","imc-irew-formplugin"));
                // Restoring the old value raises this event again, and the restored date is then
                // checked against the same end date.
                this.getModel().setValue("start_date",args.getChangeSet()[0].getOldValue());
            }
        }else if(StringUtils.equals("end_date",key)){
            Date end = (Date) args.getChangeSet()[0].getNewValue();
            Date start = (Date) this.getModel().getValue("start_date");
            if(compareDateRange(start,end)){
                this.getView().showTipNotification(ResManager.loadKDString("开始时间和结束时间不能超过一年。","SchemeDateRangeFormPlugin_2","imc-irew-formplugin"));
                this.getModel().setValue("end_date",args.getChangeSet()[0].getOldValue());
            }
        }
    }
    /**
     * Returns true only when end is later than start plus one year. An end exactly one year after
     * start gives compareTo 0 and passes, while one millisecond later fails. A null on either side
     * returns false, so a half-filled range is not flagged, and an end before start is not flagged
     * either.
     */
    private boolean compareDateRange(Date start,Date end){
        if(start == null || end == null){
            return false;
        }else{
            Date newStartTime = DateUtils.addYear(start, 1);
            if(newStartTime.compareTo(end)<0){
                return true;
            }else{
                return false;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        switch (key) {
            case "btnok":
                // The parent reads the dates under startDate and endDate, not under the field
                // names used here.
                JSONObject json = new JSONObject();
                json.put("startDate",this.getModel().getValue("start_date"));
                json.put("endDate",this.getModel().getValue("end_date"));
                this.getView().returnDataToParent(json);
                this.getView().close();

        }

    }
}
