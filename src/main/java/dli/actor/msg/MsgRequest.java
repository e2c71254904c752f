/*
 * Carries the parameters of one message action. Each constructor or setter fixes actionType and
 * fills only the fields that action reads, leaving the rest at 0, false or null, which the
 * card/feed arguments omit. The action constants are the values MsgActor switches on.
 */
package dli.actor.msg;

import dli.actor.book.ActionRequest;

import org.json.JSONArray;

public class MsgRequest extends ActionRequest {

    /**
     * Dispatch codes for MsgActor.execute; the int passed to the generic constructors has to be
     * one of these.
     */
    public static final int ACTION_MESSAGE_LOAD_LIST = 0;
    public static final int ACTION_MESSAGE_LOAD_FILTER_LIST = 1;
    public static final int ACTION_MESSAGE_LOAD_DETAIL = 2;
    public static final int ACTION_MESSAGE_LOAD_BOOK = 3;
    public static final int ACTION_MESSAGE_SIGN = 4;
    public static final int ACTION_OFFICIAL_MESSAGE_LOAD_LIST = 5;
    public static final int ACTION_MESSAGE_PARENT_SHARE_ADD = 6;
    public static final int ACTION_MESSAGE_PARENT_SHARE_LOAD_CONTENT = 7;
    public static final int ACTION_MESSAGE_SIGN_MESSAGE = 8;

    /**
     * Homework filter code, which MsgActor maps to reply_state and signed.
     */
    private String homeworkState;
    private long date;
    private String replyState;
    /**
     * Its first element decides whether MsgActor sends it as situation or as type.
     */
    private JSONArray type;
    private String content;
    private boolean notify;
    /**
     * true makes MsgActor drop the held list and start again from page 0.
     */
    private boolean reset;
    private boolean isParent;
    private int groupID;
    private int mid;
    /**
     * Assigned user id used by the sign and parent-share actions; it is separate from uid, which
     * filters lists.
     */
    private int assign_uid;
    private int parentShareId;
    private int uid;
    /**
     * When non-null, sent instead of uid.
     */
    private JSONArray uids;

    public MsgRequest(){

    }

    public MsgRequest(final String state, final long date, JSONArray type, boolean notifyState, boolean reset) {
        actionType = ACTION_MESSAGE_LOAD_LIST;
        homeworkState = state;
        this.date = date;
        this.type = type;
        notify = notifyState;
        this.reset = reset;
    }

    public MsgRequest(final String state, final long date, JSONArray type, boolean notifyState, boolean reset, JSONArray uids) {
        actionType = ACTION_MESSAGE_LOAD_LIST;
        homeworkState = state;
        this.date = date;
        this.type = type;
        notify = notifyState;
        this.reset = reset;
        this.uids = uids;
    }

    /**
     * Turns this request into a filter-list load; the uid and group setters below add further
     * filters.
     */
    public void setMsgFilterRequest(final String state, final long date, JSONArray type, boolean notifyState, boolean reset, JSONArray uids){
        actionType = ACTION_MESSAGE_LOAD_FILTER_LIST;
        homeworkState = state;
        this.date = date;
        this.type = type;
        notify = notifyState;
        this.reset = reset;
        this.uids = uids;
    }

    public void setMsgFilterUid(final int uid){
        this.uid = uid;
    }

    public void setMsgFilterGid(final int gid){
        groupID = gid;
    }

    public MsgRequest(int groupID, final String homework) {
        actionType = ACTION_MESSAGE_LOAD_LIST;
        this.groupID = groupID;
        homeworkState = homework;
    }

    /**
     * Official-message load for one group, restarting from page 0 when reset is true.
     */
    public MsgRequest(int gid, boolean reset) {
        actionType = ACTION_OFFICIAL_MESSAGE_LOAD_LIST;
        groupID = gid;
        this.reset = reset;
    }

    /**
     * Generic form taking an action code and a message id, as needed by detail and book loads.
     */
    public MsgRequest(int type, int id) {
        actionType = type;
        mid = id;
    }

    /**
     * For the two sign actions. ACTION_MESSAGE_SIGN also requires assign_uid to be positive.
     */
    public MsgRequest(int type, int mid, int assign_uid, boolean isParent) {
        actionType = type;
        this.mid = mid;
        this.assign_uid = assign_uid;
        this.isParent = isParent;
    }

    public MsgRequest(int group, String content, int id) {
        actionType = ACTION_MESSAGE_PARENT_SHARE_ADD;
        groupID = group;
        this.content = content;
        parentShareId = id;
    }

    public MsgRequest(int group, String content, int id, int uid) {
        actionType = ACTION_MESSAGE_PARENT_SHARE_ADD;
        groupID = group;
        this.content = content;
        parentShareId = id;
        this.assign_uid = uid;
    }

    public MsgRequest(int groupID) {
        actionType = ACTION_MESSAGE_PARENT_SHARE_LOAD_CONTENT;
        this.groupID = groupID;
    }

    /**
     * The unused String only separates this overload from the (int, int) constructor.
     */
    public MsgRequest(int groupID, int uid, String nothing) {
        actionType = ACTION_MESSAGE_PARENT_SHARE_LOAD_CONTENT;
        this.groupID = groupID;
        this.assign_uid = uid;
    }

    /**
     * Message list filtered by group, type array and a raw reply_state value.
     */
    public MsgRequest(int groupID, JSONArray type, String replyState) {
        actionType = ACTION_MESSAGE_LOAD_LIST;
        this.groupID = groupID;
        this.type = type;
        this.replyState = replyState;
    }

    public int getMid(){
        return mid;
    }

    public int getUid() { return uid; }

    public boolean isParent() { return isParent; }

    public int getAssignUid(){
        return assign_uid;
    }

    public JSONArray getUIDs() { return uids; }

    public int getGroupID(){
        return groupID;
    }

    public String getHomeworkState() {
        return homeworkState;
    }

    public long getDate(){
        return date;
    }

    public JSONArray getType(){
        return type;
    }

    public boolean getNotify(){
        return notify;
    }

    public boolean isReset(){
        return reset;
    }

    public String getContent(){
        return content;
    }

    public int getParentShareId(){
        return parentShareId;
    }

    public String getReplyState(){
        return replyState;
    }
}
