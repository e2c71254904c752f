/*
 * Turns each MsgRequest into a paged or single API request and reports the outcome into the
 * message-wall or official-message data found on the operation data. execute refreshes op and
 * msgWall on every call and dispatches by action type. List, filter and official loads build an
 * ApiPagerListener whose callbacks store the returned page number, hand the rows to the data
 * object and call actionComolete. Detail, sign and parent-share calls report only success or error
 * through msgWall. Book loading opens a file already in the external-storage book folder or queues
 * its download; execute returns true only when a message or filter page request was issued.
 */
package dli.actor.msg;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import dli.actor.Actor;
import dli.actor.api.drupal.ApiPagerListener;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.book.BookLoaderRequest;
import dli.actor.net.DownloadListRequest;
import dli.actor.net.UrlDownloadRequest;
import dli.actor.trash.TrashClearRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.BookOpData;
import dli.model.DownloadList;
import dli.model.MsgWallData;
import dli.model.OfficialMsgData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;
import dli.model.operationdata.book.BookOperationData;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles MsgRequest actions against the message-wall and official-message data reachable from the
 * current operation data. The field pageNo is shared by the message and filter lists, so a
 * callback reads whatever the most recent of those requests stored there; the official list keeps
 * its own officialPageNo.
 */
public class MsgActor extends Actor {

    /**
     * Set to the page being requested just before each message or filter request, then overwritten
     * by the page number the server returns in the callback.
     */
    private int pageNo;
    /**
     * Official-list counter: 0 on reset, incremented on each further load, then replaced by the
     * page number the server reports.
     */
    private int officialPageNo;
    /**
     * Used only to read the timeout message strings.
     */
    private Context context;
    private IOperationData op;
    /**
     * Reassigned on every execute; pending callbacks read this field when they fire, so they
     * report to the message wall of the latest call.
     */
    private MsgWallData msgWall;
    /**
     * Set only by the official-list action; loadOfficialMsg and its callbacks read it.
     */
    private OfficialMsgData officialMsg;
    /**
     * Book download folder, built on the first book load and reused afterwards.
     */
    private File dir;
    /**
     * Written by the two sign actions from the request just before their arguments are built.
     */
    private int msgID;
    private int uid;

    public MsgActor(Context context) {
        this.context = context;
    }

    @Override
    public boolean execute(IActionRequest request, IOperationData data) {
        // op and msgWall are replaced before dispatch so the helpers below act on this call's
        // data.
        op = data;
        // Operation data without a message wall is ignored and execute returns false.
        if (op instanceof MsgWallData.IMsgWallOperationData) {
            MsgWallData.IMsgWallOperationData msgOP = (MsgWallData.IMsgWallOperationData)op;
            msgWall = msgOP.getMsgWallData();
            // Only the two list actions pass on a result; every other case falls through to return
            // false even when it sent a request.
            switch (request.getActionType()) {
                case MsgRequest.ACTION_MESSAGE_LOAD_LIST: {
                    return loadMsgList((MsgRequest) request);
                }
                case MsgRequest.ACTION_MESSAGE_LOAD_FILTER_LIST: {
                    return loadFilterList((MsgRequest) request);
                }
                case MsgRequest.ACTION_MESSAGE_LOAD_DETAIL: {
                    loadMsgDetail((MsgRequest) request);
                    break;
                }
                case MsgRequest.ACTION_MESSAGE_LOAD_BOOK: {
                    loadMsgBook((MsgRequest) request);
                    break;
                }
                case MsgRequest.ACTION_MESSAGE_SIGN: {
                    signHomeWork((MsgRequest) request);
                    break;
                }
                case MsgRequest.ACTION_OFFICIAL_MESSAGE_LOAD_LIST: {
                    // The official data is looked up only here, so no other action needs it on the
                    // operation data.
                    officialMsg = OfficialMsgData.getData(op);
                    loadOfficialMsg((MsgRequest) request);
                    break;
                }
                case MsgRequest.ACTION_MESSAGE_PARENT_SHARE_ADD: {
                    parentShareAdd((MsgRequest) request);
                    break;
                }
                case MsgRequest.ACTION_MESSAGE_PARENT_SHARE_LOAD_CONTENT: {
                    parentShareLoadContent((MsgRequest) request);
                    break;
                }
                case MsgRequest.ACTION_MESSAGE_SIGN_MESSAGE: {
                    signMessage((MsgRequest) request);
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public boolean canDo(IActionRequest request) {
        return request instanceof MsgRequest;
    }

    /**
     * Builds a pager whose callbacks all end with actionComolete, then picks the page. A reset
     * queues a TrashClearRequest for the book folder, drops the held list and asks for page 0;
     * otherwise it asks for the stored page plus one, e.g. stored 2 gives page 3.
     */
    private boolean loadMsgList(final MsgRequest request) {
        ApiPagerListener pager = new ApiPagerListener(request) {
            @Override
            public void onTimeout() {
                msgWall.msgListError(context.getString(R.string.timeout_refresh));
                actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray resultData = result.getJsonArray();
                        if (resultData != null) {
                            // The server's page number replaces the counter, and the list pager is
                            // given the following page, e.g. a result for page 3 passes 4.
                            pageNo = result.getPageNo();
                            msgWall.setPageNo(pageNo);
                            msgWall.msgListPager(resultData, pageNo + 1, result.getPageMax());
                            actionComolete(getRequest());
                        } else {
                            msgWall.msgListError("null list");
                            actionComolete(getRequest());
                        }
                    } catch (JSONException e) {
                        msgWall.msgListError(e.getMessage());
                        actionComolete(getRequest());
                    }
                } else {
                    // With no data the messages are reported as a list error; with data present
                    // they are reported as a network error.
                    if (result.getData() == null) {
                        msgWall.msgListError(result.getMessages());
                    } else if (result.getData() != null) {
                        msgWall.netError(result.getMessages());
                    }
                    actionComolete(getRequest());
                }
            }
        };

        if (request.isReset()) {
            op.executeAction(new TrashClearRequest(1, "oral/mepub"));
            msgWall.setMsgList(null);
            pageNo = 0;
        } else {
            pageNo = msgWall.getPageNo();
            pageNo++;
        }
        return pagerMsgList(pager, pageNo);
    }

    /**
     * Shared by the message and filter lists: turns the request's non-default fields into
     * arguments for card/feed and sends them with the page. Returns false when the request is
     * missing or argument building fails, otherwise true once the request is queued; the answer
     * arrives in pager.
     */
    private boolean pagerMsgList(ApiPagerListener pager, int page) {
        boolean isStart = false;
        MsgRequest request = (MsgRequest)pager.getRequest();
        // Without a request the pager is completed at once and nothing is sent.
        if (request == null) {
            actionComolete(pager.getRequest());
        } else {
            isStart = true;
            int actionType = request.getActionType();
            JSONObject args = new JSONObject();
            try {
                // Fields left at their defaults (false, 0, null) are omitted from the arguments.
                if (request.getNotify() != false) {
                    args.put("notify", request.getNotify());
                }
                if (request.getDate() != 0) {
                    args.put("date", request.getDate());
                }
                if (request.getType() != null) {
                    // Only the first element decides the key: 1, 2 or 3 sends the whole array as
                    // situation, any other value as type. An empty array or a non-integer first
                    // element throws JSONException, which is handled below.
                    if (request.getType().getInt(0) == 1 || request.getType().getInt(0) == 2 || request.getType().getInt(0) == 3){
                        args.put("situation", request.getType());
                    } else {
                        args.put("type", request.getType());
                    }
                }
                if (request.getGroupID() != 0) {
                    args.put("gid", request.getGroupID());
                }
                if (request.getReplyState() != null) {
                    args.put("reply_state", request.getReplyState());
                }
                // Runs after reply_state, so a recognised homework state overwrites it: 1 sends
                // reply_state 0, 2 sends 3, and 3 and 4 both send 4 with signed 0 or 1. Any other
                // value adds nothing.
                if (request.getHomeworkState() != null) {
                    if ("1".equals(request.getHomeworkState())) {
                        args.put("reply_state", "0");
                    } else if ("2".equals(request.getHomeworkState())) {
                        args.put("reply_state", "3");
                    } else if ("3".equals(request.getHomeworkState())) {
                        args.put("reply_state", "4");
                        args.put("signed", 0);
                    } else if ("4".equals(request.getHomeworkState())) {
                        args.put("reply_state", "4");
                        args.put("signed", 1);
                    }
                }
                // A uid array takes precedence; the single uid is sent only when positive.
                if (request.getUIDs() != null){
                    args.put("uid", request.getUIDs());
                } else if (request.getUid() > 0){
                    args.put("uid", request.getUid());
                }
                Log.e("args", args.toString());
            } catch (JSONException e) {
                // The error goes to whichever list matches the action type, and no request is
                // sent.
                if (actionType == MsgRequest.ACTION_MESSAGE_LOAD_LIST) {
                    msgWall.msgListError(e.getMessage());
                } else {
                    msgWall.filterListError(e.getMessage());
                }
                return false;
            }
            DrupalApiRequest dataRequest = new DrupalApiRequest("card/feed", args);
            dataRequest.setPager(10, page);
            dataRequest.setApiListener(pager);
            op.executeAction(dataRequest);
        }
        return isStart;
    }

    /**
     * Mirrors loadMsgList but keeps its page in the filter slot of msgWall and reports through
     * filterListError; it shares pageNo and the card/feed arguments built by pagerMsgList.
     */
    private boolean loadFilterList(final MsgRequest request) {
        ApiPagerListener pager = new ApiPagerListener(request) {
            @Override
            public void onTimeout() {
                msgWall.filterListError(context.getString(R.string.timeout_refresh));
                actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray resultData = result.getJsonArray();
                        if (resultData != null) {
                            pageNo = result.getPageNo();
                            msgWall.setFilterPageNo(pageNo);
                            msgWall.filterListPager(resultData, pageNo + 1, result.getPageMax());
                            actionComolete(getRequest());
                        } else {
                            msgWall.filterListError("null list");
                            actionComolete(getRequest());
                        }
                    } catch (JSONException e) {
                        msgWall.filterListError(e.getMessage());
                        actionComolete(getRequest());
                    }
                } else {
                    if (result.getData() == null) {
                        msgWall.filterListError(result.getMessages());
                    } else if (result.getData() != null) {
                        msgWall.netError(result.getMessages());
                    }
                    actionComolete(getRequest());
                }
            }
        };

        if (request.isReset()) {
            op.executeAction(new TrashClearRequest(1, "oral/mepub"));
            msgWall.setFilterList(null);
            pageNo = 0;
        } else {
            pageNo = msgWall.getFilterPageNo();
            pageNo++;
        }
        return pagerMsgList(pager, pageNo);
    }

    /**
     * Fetches one message by id and stores it through setMsgData; a non-positive id is reported
     * without sending a request. This listener does not call actionComolete.
     */
    private void loadMsgDetail(final MsgRequest request) {
        if (request.getMid() > 0) {
            try {
                DrupalApiRequest dataRequest = new DrupalApiRequest("message/content/get", (new JSONObject()).put("id", request.getMid()));
                dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        msgWall.msgError(context.getString(R.string.timeout_try_again));
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if (result.isSuccess()) {
                            try {
                                // A successful result without an object changes nothing, and a
                                // parse failure is only printed.
                                if (result.getJsonObject() != null) {
                                    msgWall.setMsgData(result.getJsonObject());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            msgWall.msgError(result.getMessages());
                        }
                    }
                });
                op.executeAction(dataRequest);
            } catch (JSONException e) {
                msgWall.msgError(e.getMessage());
            }
        } else {
            msgWall.msgError("out of message index");
        }
    }

    /**
     * Resolves the homework book of a message already held by msgWall to a file named by its
     * book_id inside the book folder, then opens it if present or downloads it if not. A missing
     * message, missing homework, an uncreatable folder or an id outside the folder each end with
     * msgError.
     */
    private void loadMsgBook(final MsgRequest request) {
        JSONObject msg = msgWall.getMsgDataById(request.getMid());
        if (msg != null) {
            JSONObject homework = msg.optJSONObject("homework");
            if (homework != null) {
                String book_id = homework.optString("book_id");
                if (dir == null) {
                    dir = new File(Environment.getExternalStorageDirectory(), "oral/mepub");
                }
                // mkdirs runs only when the folder is absent; if it fails, nothing further
                // happens.
                if (!dir.exists() && !dir.mkdirs()) {
                    msgWall.msgError("can't create book download folder");
                } else {
                    File mepub = new File(dir, book_id);
                    // Rejects ids that resolve outside the folder, such as ones with '..'
                    // segments.
                    if (!isInside(dir, mepub)) {
                        msgWall.msgError("invalid book id");
                    } else if (mepub.exists()) {
                        // BookOpData is preferred: its path is set and also passed to the loader.
                        // Otherwise a BookOperationData op receives the path and the loader is
                        // given null.
                        if (BookOpData.hasData(op)) {
                            BookOpData.getData(op).setBookPath(mepub.getPath());
                            op.executeAction(new BookLoaderRequest(0, mepub.getPath()));
                        } else if (op instanceof BookOperationData) {
                            BookOperationData bookOP = (BookOperationData) op;
                            bookOP.setBookPath(mepub.getPath());
                            op.executeAction(new BookLoaderRequest(0, null));
                        } else {
                            msgWall.msgError("book data op not found");
                        }
                    } else {
                        try {
                            // An unparsable bookUrl is reported through MalformedURLException.
                            URL url = new URL(homework.optString("bookUrl"));
                            // With a download list, a task is registered and its id queued;
                            // otherwise a direct URL download writes to the same file.
                            if (DownloadList.hasData(op)) {
                                int task = DownloadList.getData(op).newTask(context, url, mepub);
                                op.executeAction(new DownloadListRequest(task));
                            } else {
                                op.executeAction(new UrlDownloadRequest(url, mepub));
                            }
                        } catch (MalformedURLException e) {
                            msgWall.msgError(e.getLocalizedMessage());
                        }
                    }
                }
            } else {
                msgWall.msgError("homework not found");
            }
        } else {
            msgWall.msgError("message not found");
        }
    }

    /**
     * Compares canonical paths, so links and '..' are resolved first. The added separator makes
     * the test strict: for base /a/mepub, /a/mepub/x passes, while /a/mepub2/x and /a/mepub itself
     * fail. An I/O error counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The guard requires the message id and the assigned uid, which is sent and used for lookup,
     * to be positive.
     */
    private void signHomeWork(final MsgRequest request) {
        // Both ids come from the request; msgID and uid hold copies that are used to build the
        // arguments.
        if (request.getMid() > 0 && request.getAssignUid() > 0) {
            msgID = request.getMid();
            uid = request.getAssignUid();
            try {
                JSONObject args = new JSONObject();
                args.put("mid", msgID);
                if (uid > 0){
                    args.put("uid", uid);
                }
                args.put("isParent", request.isParent());
                Log.e("sign_args", args.toString());
                DrupalApiRequest dataRequest = new DrupalApiRequest("card/sign", args);
                dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        msgWall.msgError(context.getString(R.string.timeout_try_again));
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if (result.isSuccess()) {
                            try {
                                // On success the locally held message for this mid and assigned
                                // uid is marked signed and stored back; a message not held locally
                                // is skipped.
                                JSONObject msg = msgWall.getMsgDataByMidAndUid(request.getMid(), request.getAssignUid());
                                if (msg != null) {
                                    msg.optJSONObject("data").put("signed", 1);
                                    msgWall.setMsgData(msg);
                                }
                                // Extra data from the server is passed on only when present.
                                if (result.getExtra() != null){
                                    msgWall.hasExtra(result.getExtra());
                                }

                            } catch (JSONException e) {
                                msgWall.msgError(e.getMessage());
                            }
                        } else {
                            msgWall.msgError(result.getMessages());
                        }
                    }
                });
                op.executeAction(dataRequest);
            } catch (JSONException e) {
                msgWall.msgError(e.getMessage());
            }
        } else {
            msgWall.msgError("out of message index");
        }
    }

    /**
     * Official messages page like the message list, but without a trash clear or a stored page
     * number: a non-reset call simply increments the officialPageNo field.
     */
    private boolean loadOfficialMsg(final MsgRequest request) {
        ApiPagerListener pager = new ApiPagerListener(request) {
            @Override
            public void onTimeout() {
                officialMsg.officialMsgError(context.getString(R.string.timeout_refresh));
                actionComolete(getRequest());
            }

            @Override
            public void onResult(DrupalApiResult result) {
                if (result.isSuccess()) {
                    try {
                        JSONArray resultData = result.getJsonArray();
                        if (resultData != null) {
                            // Unlike the message list, the server's page is kept only in this
                            // field.
                            officialPageNo = result.getPageNo();
                            officialMsg.msgListPager(resultData, officialPageNo + 1, result.getPageMax());
                            actionComolete(getRequest());
                        } else {
                            officialMsg.officialMsgError("null list");
                            actionComolete(getRequest());
                        }
                    } catch (JSONException e) {
                        officialMsg.officialMsgError(e.getMessage());
                        actionComolete(getRequest());
                    }
                } else {
                    // Every failure, with or without data, is reported as an official-list error.
                    officialMsg.officialMsgError(result.getMessages());
                    actionComolete(getRequest());
                }
            }
        };

        // The held list is cleared only on reset; a non-reset call after a result for page 2
        // requests page 3.
        if (request.isReset()) {
            officialMsg.setList(null);
            officialPageNo = 0;
        } else officialPageNo++;
        return pagerOfficialMsg(pager, officialPageNo);
    }

    /**
     * Queries the card search for the request's group with broadcast 1 at the given page. Returns
     * false only when the pager has no request.
     */
    private boolean pagerOfficialMsg(ApiPagerListener pager, int page) {
        boolean isStart = true;
        MsgRequest request = (MsgRequest) pager.getRequest();
        if (request == null) {
            actionComolete(pager.getRequest());
            isStart = false;
        } else {
            DrupalApiRequest dataRequest = null;
            try {
                dataRequest = new DrupalApiRequest("msg_card/card_list/get_card_list/search", (new JSONObject()).put("gid", request.getGroupID()).put("broadcast", 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dataRequest.setPager(10, page);
            dataRequest.setApiListener(pager);
            op.executeAction(dataRequest);
        }
        return isStart;
    }

    /**
     * Sends the group, content and parent share id, plus the assigned uid when positive, to
     * parent_share/add; success notifies msgWall without a payload. If argument building fails,
     * the error is only printed and nothing is sent.
     */
    private void parentShareAdd(final MsgRequest request) {
        JSONObject args = null;
        try {
            args = new JSONObject();
            args.put("gid", request.getGroupID());
            args.put("content", request.getContent());
            args.put("parent_share_id", request.getParentShareId());
            if (request.getAssignUid() > 0){
                args.put("uid", request.getAssignUid());
            }
            Log.e("parentSgareAdd", args.toString());
            DrupalApiRequest getParentShare = new DrupalApiRequest("parent_share/add",args);
            getParentShare.setApiListener(new DrupalApiRequest.ApiListener(){
                @Override
                public void onResult(DrupalApiResult result) {
                    if (result.isSuccess()) {
                        msgWall.msgParentShareAdd();
                    } else {
                        msgWall.msgError(result.getMessages());
                    }
                }
                @Override
                public void onTimeout() {
                    msgWall.msgError(context.getString(R.string.timeout_try_again));
                }
            });
            op.executeAction(getParentShare);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the group, plus the assigned uid when positive, to parent_share/load_content. On
     * success it passes task, isFull, total and status from the returned object, and missing keys
     * take the opt defaults.
     */
    private void parentShareLoadContent(final MsgRequest request) {
        JSONObject args = null;
        try {
            args = new JSONObject();
            args.put("gid", request.getGroupID());
            if (request.getAssignUid() > 0){
                args.put("uid", request.getAssignUid());
            }
            Log.e("parentShareLoad", args.toString());
            DrupalApiRequest getParentShare = new DrupalApiRequest("parent_share/load_content",args);
            getParentShare.setApiListener(new DrupalApiRequest.ApiListener(){
                @Override
                public void onResult(DrupalApiResult result) {
                    if (result.isSuccess()){
                        try {
                            JSONObject resultData = result.getJsonObject();
                            msgWall.msgParentShareLoadContent(resultData.optString("task"),resultData.optBoolean("isFull"),resultData.optString("total"),resultData.optInt("status"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        msgWall.msgError(result.getMessages());
                    }
                }
                @Override
                public void onTimeout() {
                    msgWall.msgError(context.getString(R.string.timeout_try_again));
                }
            });
            op.executeAction(getParentShare);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same card/sign call as signHomeWork, but only mid has to be positive and the assigned uid is
     * sent only when positive. On success the held message also gets modify set to 0.
     */
    private void signMessage(final MsgRequest request) {
        if (request.getMid() > 0) {
            msgID = request.getMid();
            uid = request.getAssignUid();
            try {
                JSONObject args = new JSONObject();
                args.put("mid", msgID);
                if (uid > 0){
                    args.put("uid", uid);
                }
                args.put("isParent", request.isParent());
                Log.e("sign_args", args.toString());
                DrupalApiRequest dataRequest = new DrupalApiRequest("card/sign", args);
                dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        msgWall.msgError(context.getString(R.string.timeout_try_again));
                    }

                    @Override
                    public void onResult(DrupalApiResult result) {
                        if (result.isSuccess()) {
                            try {
                                JSONObject msg = msgWall.getMsgDataByMidAndUid(request.getMid(), request.getAssignUid());
                                if (msg != null) {
                                    msg.optJSONObject("data").put("signed", 1);
                                    msg.optJSONObject("data").put("modify", 0);
                                    msgWall.setMsgData(msg);
                                }
                                if (result.getExtra() != null){
                                    msgWall.hasExtra(result.getExtra());
                                }

                            } catch (JSONException e) {
                                msgWall.msgError(e.getMessage());
                            }
                        } else {
                            msgWall.msgError(result.getMessages());
                        }
                    }
                });
                op.executeAction(dataRequest);
            } catch (JSONException e) {
                msgWall.msgError(e.getMessage());
            }
        } else {
            msgWall.msgError("out of message index");
        }
    }
}
