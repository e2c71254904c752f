/*
 * Loads questionnaire content from the Drupal API endpoint "questionnaire/load_content" and
 * submits answers to "questionnaire/fill", reporting outcomes into the QuestionnaireData taken
 * from the operation data. Each branch builds a JSON argument object, attaches a listener and
 * hands the request to op.executeAction, so results arrive later through the listener callbacks
 * rather than through the return value. The listeners read the questionnaireData field when they
 * fire, so a later execute call changes which model they report to.
 */
package dli.actor.questionnaire;

import android.content.Context;
import android.util.Log;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.QuestionnaireData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireActor extends Actor {
    /**
     * Replaced on every execute whose data implements IQuestionnaireOperationData; pending
     * callbacks write into whatever it holds when they fire.
     */
    private QuestionnaireData questionnaireData;
    /**
     * Stored on every execute, even when the data carries no questionnaire model and nothing is
     * sent.
     */
    private IOperationData op;
    /**
     * Used only to resolve the timeout message resource.
     */
    private Context context;

    public QuestionnaireActor(Context context) {
        this.context = context;
    }

    @Override
    public boolean execute(IActionRequest rawRequest, IOperationData data) {
        op = data;
        if (op instanceof QuestionnaireData.IQuestionnaireOperationDate) {
            this.questionnaireData = ((QuestionnaireData.IQuestionnaireOperationDate) op).getQuestionnaireData();
            // ACTION_LOAD loads and ACTION_SEND_ANSWERS submits answers; any other type falls
            // through to false, and the cast assumes canDo already matched a QuestionnaireRequest.
            switch (rawRequest.getActionType()) {
                case QuestionnaireRequest.ACTION_LOAD:
                    return loadQuestionnaire((QuestionnaireRequest) rawRequest);
                case QuestionnaireRequest.ACTION_SEND_ANSWERS:
                    return sendAns((QuestionnaireRequest) rawRequest);
            }

        }

        // Also the result after a dispatch, since both branch methods return false, so execute
        // reports false in every case.
        return false;
    }

    @Override
    public boolean canDo(IActionRequest rawRequest) {
        return rawRequest instanceof QuestionnaireRequest;
    }


    /**
     * A non-positive id sends nothing and reports "out of questionnaire index"; otherwise qid and
     * status are always sent and uid is added only when positive.
     */
    private boolean loadQuestionnaire(QuestionnaireRequest request){
        // get questionnaire
        if(request.getQuestionnaireID()>0 ) {
            JSONObject args;
            try {
                args = new JSONObject();
                args.put("qid", request.getQuestionnaireID());
                args.put("status", request.getQuestionnaireStatus());
                // A uid of 0 or less leaves the key out, e.g. qid 7 with uid 0 sends only qid and
                // status.
                if (request.getAssignUid() > 0) {
                    args.put("uid", request.getAssignUid());
                }
                Log.e("args_ques", args.toString());
                DrupalApiRequest dataRequest = new DrupalApiRequest("questionnaire/load_content", args);

                dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        questionnaireData.questionnaireError(context.getString(R.string.timeout_try_again));
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        // A success with a null JSON object reports nothing. A failure goes to
                        // questionnaireError when it carries no data and to netError when it does.
                        if (result.isSuccess()) {
                            try {
                                if (result.getJsonObject() != null) {
                                    questionnaireData.setQuestionnaireDate(result.getJsonObject());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                questionnaireData.questionnaireError(e.getMessage());
                            }
                        }else{
                            if(result.getData()==null) {
                                questionnaireData.questionnaireError(result.getMessages());

                            }else if(result.getData() !=null){
                                questionnaireData.netError(result.getMessages());
                            }
                        }
                    }
                });
                // execute action
                op.executeAction(dataRequest);
            } catch (JSONException e1) {
                questionnaireData.questionnaireError(e1.getMessage());
            }
        }else{
            questionnaireData.questionnaireError("out of questionnaire index");
        }
        // Always false; the outcome is reported through questionnaireData instead.
        return false;
    }

    /**
     * Every outcome except a failure that carries data goes through sendAnsIsSuccess as a string:
     * "Extra", "Success", the server messages, "Error" when building the JSON fails, or "not qid"
     * for a non-positive id.
     */
    private boolean sendAns(final QuestionnaireRequest request){
        if(request.getQuestionnaireID()>0 ) {
            JSONObject args;
            try {
                args = new JSONObject();
                args.put("qid", request.getQuestionnaireID());
                args.put("questions", request.getQuestions());
                if (request.getAssignUid() > 0) {
                    args.put("uid", request.getAssignUid());
                }
                Log.e("args_sendAns", args.toString());
                DrupalApiRequest dataRequest = new DrupalApiRequest("questionnaire/fill", args);

                dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        questionnaireData.questionnaireError(context.getString(R.string.timeout_try_again));
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if (result.isSuccess()) {
                            // "Extra" is reported before the extra payload is handed to hasExtra,
                            // so the model sees the status first.
                            if(result.getExtra() !=null){
                                questionnaireData.sendAnsIsSuccess("Extra");
                                questionnaireData.hasExtra(result.getExtra());
                            }else {
                                questionnaireData.sendAnsIsSuccess("Success");
                            }
                        }else{
                            if(result.getData()==null) {
                                questionnaireData.sendAnsIsSuccess(result.getMessages());

                            }else if(result.getData()!=null){
                                questionnaireData.netError(result.getMessages());

                            }
                        }
                    }
                });
                // execute action
                op.executeAction(dataRequest);
            } catch (JSONException e1) {
                // Reached if the questions value cannot be put into the JSON; nothing is sent.
                questionnaireData.sendAnsIsSuccess("Error");
            }
        }else{
            questionnaireData.sendAnsIsSuccess("not qid");
        }
        return false;
    }
}
