/*
 * Drives the user account lifecycle against the Drupal "user/..." endpoints and writes each
 * outcome into the DrupalUserData taken from the operation data: loading the session user, login,
 * logout, registration, profile edit, password reset and change, and picture upload. execute
 * dispatches by action type, and each operation starts with a request sent through
 * op.executeAction whose listener reports through user callbacks such as setUserData, userError,
 * netError or isSuccess. Login and registration need a logged-out session, so when a uid is set
 * the request is parked in pendingRequest, _logout runs, and its success handler replays the
 * parked request. Registration chains further: it parks a login for the new account and queues a
 * user load, whose success triggers that logout-then-login sequence.
 */
package dli.actor.user;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.net.UploadRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.AccountsData;
import dli.model.DrupalUserData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrupalUserActor extends Actor {
    /**
     * Refreshed on each execute whose data implements IUserOperationData; listeners read the
     * current value when they fire.
     */
    private DrupalUserData user;
    /**
     * The request waiting for a logout to finish, or null when none. It is set by login while a
     * user is logged in, by register always, and by a successful _register; logout, every login
     * result and a failed registration clear it.
     */
    private UserRequest pendingRequest;
    private IOperationData op;
    private Context context;

    public DrupalUserActor(Context context) {
        this.context = context;
    }

    @Override
    public boolean execute(IActionRequest rawRequest, IOperationData op) {
        this.op = op;
        if (op instanceof DrupalUserData.IUserOperationData) {
            this.user = ((DrupalUserData.IUserOperationData) op).getDrupalUserData();
            switch (rawRequest.getActionType()) {
                case UserRequest.ACTION_USER_LOAD:
                	load();
                	break;
                case UserRequest.ACTION_USER_LOGIN:
                	login((UserRequest) rawRequest);
                	break;
                case UserRequest.ACTION_USER_LOGOUT:
                	logout();
                	break;
                case UserRequest.ACTION_USER_REGISTER:
                    register((UserRequest) rawRequest);
                    break;
                case UserRequest.ACTION_USER_UPDATE:
                    update((UserRequest) rawRequest);
                    break;
                case UserRequest.ACTION_USER_FORGET:
                    forgetPW((UserRequest) rawRequest);
                    break;
                case UserRequest.ACTION_USER_CHANGE_PASSWORD:
                    changePW((UserRequest) rawRequest);
                    break;
                case UserRequest.ACTION_USER_CHANGE_PHOTO:
                    changePhoto((UserRequest) rawRequest);
                    break;
            }
        }
        // Always false, whichever branch ran; results are reported through user.
        return false;
    }

    @Override
    public boolean canDo(IActionRequest rawRequest) {
        return rawRequest instanceof UserRequest;
    }

    /**
     * When a request is pending, a successful load discards the loaded data and runs _logout,
     * which replays the pending request. For example, after registering, pendingRequest holds a
     * login with the new name and password, so this load leads to logout and then _login.
     */
    private void load() {
        DrupalApiRequest loadRequest = new DrupalApiRequest("user/loadClient", null, 1);
        loadRequest.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onTimeout() {
                user.userError(context.getString(R.string.timeout_try_again));
            }
            @Override
            public void onResult(DrupalApiResult result) {
                if(result.isSuccess()) {
                    if (pendingRequest != null) {
                        _logout();
                    } else {
                        try {
                            user.setUserData(result.getJsonObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            user.userError(e.getLocalizedMessage());
                        }
                    }
                }
                else {
                    user.userError("使用者資料載入失敗");
                }
            }
        });
        op.executeAction(loadRequest);
    }

    /**
     * A uid of 0 logs in directly; any other uid, e.g. 42, parks the request and logs out first so
     * _logout's handler performs the login.
     */
    private void login(UserRequest request) {
        if ( user.getUid() == 0 ) {
            _login(request);
        } else { // Logout then login. 
            this.pendingRequest = request;
            _logout();
        }
    }

    /**
     * pendingRequest is cleared so the logout handler does not replay an earlier parked request. A
     * uid of 0 or less sends nothing and reports an error.
     */
    private void logout() {
        if ( user.getUid() > 0 ) {
            pendingRequest = null;
            _logout();
        } else {
            user.userError("尚未登入");
        }
    }
    /**
     * The request is stored before the uid check, so when a session is open it is replayed through
     * _register after logout.
     */
    private void register(UserRequest request) {
        this.pendingRequest = request;
        if ( user.getUid() == 0 ) {
            _register(request);
        } else {
            _logout();
        }
    }
    /**
     * name, pass1 and pass2 are always sent. mail, main_title and family_title are sent only when
     * non-empty, since those getters return null for empty strings. bonus_agreement is sent only
     * when true. role and phone are each wrapped in a one-element array, e.g. role "teacher" gives
     * "roles":["teacher"].
     */
    private void _register(UserRequest request) {
        try {
            JSONObject args = new JSONObject();
            args.put("name", request.getName());
            if(request.getMail() != null) {
                args.put("mail", request.getMail());
            }
            if(request.getUserName()!=null && request.getUserName().length()>0){
                args.put("main_title", request.getUserName());
            }
            args.put("pass1", request.getPass());
            args.put("pass2", request.getPass2());
            if(request.getRole()!= null && request.getRole().length()>0){
                args.put("roles", new JSONArray().put(request.getRole()));
            }
            if(request.getIdentity()!= null && request.getIdentity().length()>0){
                args.put("family_title", request.getIdentity());
            }
            if(request.getBonusAgreement()){
                args.put("bonus_agreement", request.getBonusAgreement());
            }
            if(request.getPhone()!= null && request.getPhone().length()>0){
               args.put("phones", new JSONArray().put(request.getPhone()));
            }
            DrupalApiRequest registerRequest = new DrupalApiRequest("user/register", args, 2);
            registerRequest.setApiListener(new DrupalApiRequest.ApiListener() {
                @Override
                public void onResult(DrupalApiResult result) {
                    if(result.isSuccess()){
                        if (result.getExtra() != null) {
                            user.hasExtra(result.getExtra());
                        }
                        // After registering, the user is reloaded instead of reading the result,
                        // so local data comes from the server's current session; the reload then
                        // replays the pending request as a login with the new account.
                        pendingRequest = new UserRequest(request.getName(), request.getPass());
                        op.executeAction(new UserRequest(UserRequest.ACTION_USER_LOAD));
                    }else{
                        // Cleared first so the load-and-logout chain cannot replay the failed
                        // registration; the fallback login is queued before the error is reported.
                        pendingRequest = null;
                        // Fall back to logging in with the account currently in use
                        JSONObject account = AccountsData.getData(op).getInUseDataByIndex();
                        if ( account != null) {
                            op.executeAction( new UserRequest( account.optString("account"), account.optString("pass")) );
                        }
                        user.userError(result.getMessages());
                    }
                }

                @Override
                public void onTimeout() {
                    user.userError(context.getString(R.string.timeout_try_again));
                }
            });
            op.executeAction(registerRequest);
        } catch (Exception e) {
           e.printStackTrace();
           user.userError(e.getMessage());
        }
    }
    /**
     * Sends name, pass and userData=true, adding app_ver only when the model's app version string
     * is non-empty.
     */
    private void _login(final UserRequest request) {
        try {
            JSONObject args = new JSONObject();
            args.put("name", request.getName());
            args.put("pass", request.getPass());
            args.put("userData", true);
            if(user.getAppVer().length()>0){
                args.put("app_ver",user.getAppVer());
            }
            DrupalApiRequest loginRequest = new DrupalApiRequest("user/login", args, 2);
            loginRequest.setApiListener(new DrupalApiRequest.ApiListener() {
                @Override
                public void onTimeout() {
                    user.userError(context.getString(R.string.timeout_try_again));
                }
                @Override
                public void onResult(DrupalApiResult result) {
                    // With an extra payload the data is stored through setUserDataNoEvent and then
                    // handed to hasExtra; without one, setUserData alone is called.
                    if(result.isSuccess()){
                        pendingRequest = null;
                        if (result.getExtra() != null) {
                            try {
                                user.setUserDataNoEvent(result.getJsonObject());
                                user.hasExtra(result.getExtra());
                            } catch (JSONException e) {
                                user.userError(e.getLocalizedMessage());
                            }
                        }else{
                            try {
                                user.setUserData(result.getJsonObject());
                            } catch (JSONException e) {
                                user.userError(e.getLocalizedMessage());
                            }
                        }
                    }else{
                        // The result object is read with any exception ignored. An extra payload
                        // with no object is reported only through hasExtra; otherwise the messages
                        // go to userError when there is no data and to netError when there is.
                        pendingRequest = null;
                        JSONObject resultObj = null;
                        try {
                            resultObj = result.getJsonObject();
                        }catch (Exception e){

                        }
                        if(result.getExtra() !=null &&  resultObj == null){
                            user.hasExtra(result.getExtra());
                        }else{
                            if (result.getData() == null) {
                                user.userError(result.getMessages());
                            } else if (result.getData() != null) {
                                user.netError(result.getMessages());
                            }
                        }
                    }
                }
            });
            op.executeAction(loginRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            user.userError(e.getMessage());
        }
    }
    /**
     * Sends no arguments. On failure or timeout pendingRequest keeps its value and nothing is
     * replayed.
     */
    private void _logout(){
        DrupalApiRequest logoutRequest = new DrupalApiRequest("user/logout");
        logoutRequest.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onResult(DrupalApiResult result) {
                if(result.isSuccess()) {
                    // The local uid and data are reset only after the server confirms logout; any
                    // parked request then registers or logs in on the clean session.
                    user.setUid(0);
                    user.setUserData(null);
                    if (pendingRequest != null && pendingRequest.getActionType() == UserRequest.ACTION_USER_REGISTER) {
                        _register(pendingRequest);
                    } else if (pendingRequest != null) {
                        _login(pendingRequest);
                    }
                }else{
                    if(result.getData() == null) {
                        user.userError(result.getMessages());

                    }else if(result.getData()!=null){
                        user.netError(result.getMessages());

                    }
                }
            }
            @Override
            public void onTimeout() {
                user.userError(context.getString(R.string.timeout_try_again));
            }
        });
        op.executeAction(logoutRequest);
    }
    /**
     * On success a user load is queued before userUpdate(true, "") is called, so the refreshed
     * data arrives later through the load's setUserData.
     */
    private void update(UserRequest request) {
        DrupalApiRequest updateRequest = new DrupalApiRequest("user/update", request.getEditObj());
        updateRequest.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onResult(DrupalApiResult result) {
                if(result.isSuccess()){
                    op.executeAction(new UserRequest(UserRequest.ACTION_USER_LOAD));
                    user.userUpdate(result.isSuccess(), "");
                }else{
                    if(result.getData() == null){
                        user.userUpdate(result.isSuccess(), result.getMessages());
                    }else if(result.getData()!=null){
                        user.netError(result.getMessages());
                    }
                }
            }
            @Override
            public void onTimeout() {
                user.userError(context.getString(R.string.timeout_try_again));
            }
        });
        op.executeAction(updateRequest);
    }
    /**
     * The request's JSON payload is sent unchanged. Success reports a null message; a failure
     * without data reports the server messages with the false flag.
     */
    private void forgetPW(UserRequest request) {
        DrupalApiRequest forgetRequest = new DrupalApiRequest("user/passForget", request.getObj());
        forgetRequest.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onResult(DrupalApiResult result) {
                if(result.isSuccess()){
                    user.isSuccess(UserRequest.ACTION_USER_FORGET, result.isSuccess(), null);
                }else{
                    if(result.getData() == null){
                        user.isSuccess(UserRequest.ACTION_USER_FORGET, result.isSuccess(), result.getMessages());
                    }else if(result.getData()!=null){
                        user.netError(result.getMessages());
                    }
                }
            }
            @Override
            public void onTimeout() {
                user.userError(context.getString(R.string.timeout_try_again));
            }
        });
        op.executeAction(forgetRequest);
    }

    /**
     * Same reporting as forgetPW, under ACTION_USER_CHANGE_PASSWORD.
     */
    private void changePW(UserRequest request) {
        DrupalApiRequest passwordRequest = new DrupalApiRequest("user/passUpdate", request.getObj(), 2);
        passwordRequest.setApiListener(new DrupalApiRequest.ApiListener() {
            @Override
            public void onResult(DrupalApiResult result) {
                if(result.isSuccess()){
                    user.isSuccess(UserRequest.ACTION_USER_CHANGE_PASSWORD, result.isSuccess(), null);
                }else{
                    if(result.getData() == null){
                        user.isSuccess(UserRequest.ACTION_USER_CHANGE_PASSWORD, result.isSuccess(), result.getMessages());
                    }else if(result.getData()!=null){
                        user.netError(result.getMessages());
                    }
                }
            }
            @Override
            public void onTimeout() {
                user.userError(context.getString(R.string.timeout_try_again));
            }
        });
        op.executeAction(passwordRequest);
    }

    /**
     * Runs in two stages: the file upload, then, from UploadRequestListener, submitPhoto, which
     * attaches the returned file to the user.
     */
    private void changePhoto(final UserRequest request) {
        File file = request.getFile();
        UploadRequest uploadRequest = new UploadRequest(file, true);
        UploadRequestListener listener = new UploadRequestListener(request);
        uploadRequest.setUploadListener(listener);
        op.executeAction(uploadRequest);
    }

    /**
     * Keeps the originating request so the second stage can receive it along with the upload
     * result; progress updates are ignored.
     */
    private class UploadRequestListener implements UploadRequest.UploadListener {
        private UserRequest request;

        public UploadRequestListener(UserRequest request) {
            this.request = request;
        }

        @Override
        public void onProgress(int progress, int max) {
        }

        @Override
        public void onTimeout() {
            user.userError(context.getString(R.string.timeout_try_again));
        }
        @Override
        public void onResult(DrupalApiResult result) {
            if(result.isSuccess()) {
                try {
                    submitPhoto(request, result.getJsonObject());
                } catch (JSONException e) {
                    user.userError("JSONException");
                    e.printStackTrace();
                }
            }else{
                if(result.getData() == null){
                    user.userError(result.getMessages());
                }else if(result.getData()!=null){
                    user.netError(result.getMessages());
                }

            }
        }
    }

    /**
     * A null upload result reports "upload img fail" and sends nothing. fid is copied only when
     * present, e.g. {"fid":15} gives {"fid":15}, otherwise empty arguments are posted to
     * "user/picture". On success a user load is queued before changePhoto(true, null) is reported.
     */
    private void submitPhoto(final UserRequest request, JSONObject result) {
        if (result != null) {
            try {
                JSONObject args = new JSONObject();
                if ( result.has("fid") ) {
                    args.put("fid", result.optInt("fid"));
                }
                DrupalApiRequest dataRequest = new DrupalApiRequest("user/picture", args);
                dataRequest.setApiListener(new DrupalApiRequest.ApiListener() {
                    @Override
                    public void onTimeout() {
                        user.userError(context.getString(R.string.timeout_try_again));
                    }
                    @Override
                    public void onResult(DrupalApiResult result) {
                        if (result.isSuccess()) {
                            op.executeAction( new UserRequest( UserRequest.ACTION_USER_LOAD ) );
                            user.changePhoto(result.isSuccess(), null);
                        } else {
                            if(result.getData() == null){
                                user.userError(result.getMessages());
                            }else if(result.getData() !=null){
                                user.netError(result.getMessages());

                            }
                        }
                    }
                });
                // execute action
                op.executeAction(dataRequest);
            } catch (JSONException e) {
                e.printStackTrace();
                user.userError(e.getMessage());
            }
        } else {
            user.userError("upload img fail");
        }
    }
}
