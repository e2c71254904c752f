/*
 * Owns one instance of each model for the app's life and exposes each through its per-model
 * interface, so that model's static getData can find it from any IOperationData. executeAction
 * passes the request together with this object to the controller, which gives it to the first
 * actor that accepts it. That actor then updates these models, and they dispatch events. Every
 * model except AccountsData is built with no arguments; AccountsData needs the Context.
 */
package dli.model.operationdata.book;

import android.content.Context;

import dli.model.AccountsData;
import dli.model.BookOpData;
import dli.model.DownloadList;
import dli.model.DrupalUserData;
import dli.model.MsgWallData;
import dli.model.OfficialMsgData;
import dli.model.PushMsgData;
import dli.model.QuestionnaireData;
import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Controller;

/**
 * The app's operation data: it holds every model, so each actor finds its own, and hands requests
 * to the controller.
 */
public class BookOperationData implements IOperationData, DrupalUserData.IUserOperationData,
		MsgWallData.IMsgWallOperationData, OfficialMsgData.IOfficialMsgOperationData,
		PushMsgData.IPushMsgOperationData, QuestionnaireData.IQuestionnaireOperationDate,
		BookOpData.IBookOpOperationData, DownloadList.IDownloadListOperationData,
		AccountsData.IAccountsOperationData {
	private final Controller controller;
	private final DrupalUserData user = new DrupalUserData();
	private final MsgWallData msgWall = new MsgWallData();
	private final OfficialMsgData officialMsg = new OfficialMsgData();
	private final PushMsgData pushMsg = new PushMsgData();
	private final QuestionnaireData questionnaire = new QuestionnaireData();
	private final BookOpData bookOp = new BookOpData();
	private final DownloadList downloadList = new DownloadList();
	private final AccountsData accounts;

	/**
	 * The controller is only stored here, not called, because Controller builds this object before
	 * adding any actors.
	 */
	public BookOperationData(Controller controller, Context context) {
		this.controller = controller;
		accounts = new AccountsData(context);
	}

	@Override
	public boolean executeAction(IActionRequest request) {
		return controller.executeAction(request, this);
	}

	/**
	 * Forwards the path to the one BookOpData this object owns.
	 */
	public void setBookPath(String path) {
		bookOp.setBookPath(path);
	}

	public DrupalUserData getDrupalUserData() { return user; }
	public MsgWallData getMsgWallData() { return msgWall; }
	public OfficialMsgData getOfficialMsgData() { return officialMsg; }
	public PushMsgData getPushMsgData() { return pushMsg; }
	public QuestionnaireData getQuestionnaireData() { return questionnaire; }
	public BookOpData getBookOpData() { return bookOp; }
	public DownloadList getDownloadList() { return downloadList; }
	public AccountsData getAccountsData() { return accounts; }
}
