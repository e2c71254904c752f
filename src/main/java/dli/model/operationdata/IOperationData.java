package dli.model.operationdata;

import dli.model.action.IActionRequest;

/**
 * The app's shared data; executeAction hands a request to the actor that can do it.
 */
public interface IOperationData {
	/**
	 * Returns what the handling actor's run returns, or false if no actor takes the request.
	 */
	boolean executeAction(IActionRequest request);
}
