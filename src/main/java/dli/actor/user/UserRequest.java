/*
 * Carries the parameters of one user action to DrupalUserActor: the action type plus whichever
 * credentials, profile fields, file or JSON payload that action needs. Most constructors fix the
 * type themselves: (name, pass) is always a login, the profile forms are registrations, and a lone
 * JSONObject is an update. The forms taking an int leave the type to the caller. The mail,
 * userName and identity getters turn empty strings into null so the actor can leave those keys
 * out.
 */
package dli.actor.user;

import dli.actor.book.ActionRequest;

import java.io.File;

import org.json.JSONObject;

public class UserRequest extends ActionRequest {
    public static final int ACTION_USER_UID = 0;
    public static final int ACTION_USER_LOAD = 1;
    public static final int ACTION_USER_LOGIN = 2;
    public static final int ACTION_USER_LOGOUT = 3;
    public static final int ACTION_USER_REGISTER = 4;
    public static final int ACTION_USER_UPDATE = 5;
    public static final int ACTION_USER_FORGET = 6;
    public static final int ACTION_USER_CHANGE_PASSWORD = 7;
    public static final int ACTION_USER_CHANGE_PHOTO = 8;

    private String name;
    private String pass;
    private String pass2;
    private String role;
    private File file;
    private String mail;
    private String identity;
    private String phone;
    private String userName;
    private boolean isRegister = false;
    private boolean agreement = false;
    /**
     * Generic payload, passed unchanged as arguments for the forgot-password and change-password
     * requests.
     */
    private JSONObject Obj;
    /**
     * Profile fields to change, sent as the "user/update" arguments.
     */
    private JSONObject editObj;


    public UserRequest(int actionType) {
        this.actionType = actionType;
    }
    public UserRequest(int actionType, File file) {
        this.actionType = actionType;
        this.file = file;
    }
    /**
     * Used for ACTION_USER_FORGET and ACTION_USER_CHANGE_PASSWORD, whose handlers read this object
     * through getObj.
     */
    public UserRequest(int actionType, JSONObject Obj) {
        this.actionType = actionType;
        this.Obj = Obj;
    }
    /**
     * Also built by DrupalUserActor after a registration and when falling back to the in-use
     * account.
     */
    public UserRequest(String name, String pass) {
        this.actionType = ACTION_USER_LOGIN;
        this.name = name;
        this.pass = pass;
    }
    public UserRequest(String name, String pass, String pass2, String mail, String userName, String identity, boolean isRegister,
                       String role, boolean agreement) {
        this.actionType = ACTION_USER_REGISTER;
        this.name = name;
        this.pass = pass;
        this.pass2 = pass2;
        this.isRegister = isRegister;
        this.identity = identity;
        this.role = role;
        this.mail = mail;
        this.userName = userName;
        this.agreement = agreement;
    }
    /**
     * The short registration form. With no mail, role, identity or agreement set, _register sends
     * only name, pass1 and pass2.
     */
    public UserRequest(String name, String pass, String pass2, boolean isRegister) {
        this.actionType = ACTION_USER_REGISTER;
        this.name = name;
        this.pass = pass;
        this.pass2 = pass2;
        this.isRegister = isRegister;
    }

    public UserRequest(JSONObject editObj) {
        this.actionType = ACTION_USER_UPDATE;
        this.editObj = editObj;
    }
    public File getFile() {
        return this.file;
    }
    public JSONObject getObj() {
        return this.Obj;
    }
    public String getRole() {
        return this.role;
    }
    /**
     * An empty name becomes null, e.g. "" yields null, so _register leaves out main_title.
     */
    public String getUserName() {
        return (this.userName!=null && this.userName.length()>0)? this.userName : null;
    }
    public String getPhone() {
        return this.phone;
    }
    public String getMail() {
        return (this.mail!=null && this.mail.length()>0)? this.mail : null;
    }
    public String getIdentity() {
        return (this.identity!=null && this.identity.length()>0)?this.identity : null;
    }
    /**
     * false means _register omits the bonus_agreement key rather than sending false.
     */
    public boolean getBonusAgreement(){return this.agreement;}

    public JSONObject getEditObj(){
        return (this.editObj != null)? this.editObj :null;
    }
    public boolean getIsRegister() {
        return this.isRegister;
    }
    public String getName() {
        return this.name;
    }
    public String getPass() {
        return this.pass;
    }
    public String getPass2() {
        return this.pass2;
    }
}
