package dli.actor.user;

import dli.actor.book.ActionRequest;

/**
 * Action 0 adds this device's push registration id, 1 deletes it; keySource names the push
 * service that issued the id.
 */
public class PushMsgRequest extends ActionRequest {
    public static final int ACTION_ADD = 0;
    public static final int ACTION_DELETE = 1;

    private String regId;
    private String keySource;
    private String account;

    /**
     * actionType is ACTION_ADD or ACTION_DELETE; the value is stored unchecked.
     */
    public PushMsgRequest(int actionType, String regId, String keySource, String account) {
        this.actionType = actionType;
        this.regId = regId;
        this.keySource = keySource;
        this.account = account;
    }

    public String getRegId() {
        return regId;
    }

    /**
     * Returns keySource.
     */
    public String key_source() {
        return keySource;
    }

    public String getAccount() {
        return account;
    }
}
