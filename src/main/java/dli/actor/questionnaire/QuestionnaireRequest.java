/*
 * Carries a questionnaire request. The constructor used picks the action, and the fields that
 * action does not use keep their defaults.
 */
package dli.actor.questionnaire;

import dli.actor.book.ActionRequest;

import org.json.JSONArray;

/**
 * Action 1 loads a questionnaire, 10 sends its answers; a positive assign uid answers for that
 * user.
 */
public class QuestionnaireRequest extends ActionRequest {
    public static final int ACTION_LOAD = 1;
    public static final int ACTION_SEND_ANSWERS = 10;

    private int qid;
    private int status;
    private int assignUid;
    private JSONArray questions;

    /**
     * This is a load request, so questions stays null.
     */
    public QuestionnaireRequest(int qid, int status, int assignUid) {
        this.actionType = ACTION_LOAD;
        this.qid = qid;
        this.status = status;
        this.assignUid = assignUid;
    }

    /**
     * This is a send request: status stays 0, and questions holds the answers as a JSON array.
     */
    public QuestionnaireRequest(int qid, JSONArray questions, int assignUid) {
        this.actionType = ACTION_SEND_ANSWERS;
        this.qid = qid;
        this.questions = questions;
        this.assignUid = assignUid;
    }

    public int getQuestionnaireID() {
        return qid;
    }

    public int getQuestionnaireStatus() {
        return status;
    }

    public int getAssignUid() {
        return assignUid;
    }

    public JSONArray getQuestions() {
        return questions;
    }
}
