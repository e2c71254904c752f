/*
 * Adds and removes a device's push-message registration id through the Drupal "msg_card/apns_gcm"
 * endpoints and reports each outcome to PushMsgData. Each operation builds a JSON argument object,
 * attaches a listener and sends it through op.executeAction; execute itself always returns false.
 * Listeners pass a success flag with a null message on success, the server messages on failure,
 * and false with the timeout text on timeout.
 */
package dli.actor.user;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.PushMsgData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsgActor extends Actor {
    private IOperationData op;
    /**
     * When the operation data does not implement IPushMsgOperationData, the value from an earlier
     * execute stays in place.
     */
    private PushMsgData pushMsgData;
    private Context context;

    public PushMsgActor(Context context) {
        this.context = context;
    }
    @Override
    public boolean execute(IActionRequest rawRequest, IOperationData op) {
        this.op = op;
        if (op instanceof PushMsgData.IPushMsgOperationData) {
            this.pushMsgData = ((PushMsgData.IPushMsgOperationData) op).getPushMsgData();
        }
        // ACTION_ADD adds the registration id and ACTION_DELETE deletes it; other types do nothing.
        switch (rawRequest.getActionType()) {
            case PushMsgRequest.ACTION_ADD:
                add_regId((PushMsgRequest) rawRequest);
                break;
            case PushMsgRequest.ACTION_DELETE:
                del_regId((PushMsgRequest) rawRequest);
                break;
        }
        return false;
    }

    @Override
    public boolean canDo(IActionRequest rawRequest) {
        return rawRequest instanceof PushMsgRequest;
    }

    /**
     * Sends reg_id and key_source. A JSON failure is only printed, so pushMsgData hears nothing
     * and no request is sent.
     */
    private void add_regId(PushMsgRequest request) {
        try {
            JSONObject obj = new JSONObject()
                    .put("reg_id", request.getRegId())
                    .put("key_source", request.key_source());

            DrupalApiRequest addRegRequest = new DrupalApiRequest("msg_card/apns_gcm/add_reg_id", obj);
            addRegRequest.setApiListener(new DrupalApiRequest.ApiListener() {
                @Override
                public void onResult(DrupalApiResult result) {
                    if (result.isSuccess()) {
                        pushMsgData.addReg(result.isSuccess(), null);
                    }else{
                        pushMsgData.addReg(result.isSuccess(), result.getMessages());
                    }
                }

                @Override
                public void onTimeout() {
                    pushMsgData.addReg(false, context.getString(R.string.timeout_try_again));
                }
            });
            op.executeAction(addRegRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the account in addition to reg_id and key_source; a JSON failure is handled as in
     * add_regId.
     */
    private void del_regId(PushMsgRequest request) {
        try {
            JSONObject obj = new JSONObject()
                    .put("account", request.getAccount())
                    .put("reg_id", request.getRegId())
                    .put("key_source", request.key_source());

            DrupalApiRequest delRegRequest = new DrupalApiRequest("msg_card/apns_gcm/delete_reg_id", obj);
            delRegRequest.setApiListener(new DrupalApiRequest.ApiListener() {
                @Override
                public void onResult(DrupalApiResult result) {
                    if (result.isSuccess()) {
                        pushMsgData.delReg(result.isSuccess(), null);
                    }else{
                        pushMsgData.delReg(result.isSuccess(), result.getMessages());
                    }

                }

                @Override
                public void onTimeout() {
                    pushMsgData.delReg(false, context.getString(R.string.timeout_try_again));
                }
            });
            op.executeAction(delRegRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
