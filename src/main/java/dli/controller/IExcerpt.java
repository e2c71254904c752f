package dli.controller;

import dli.model.operationdata.IOperationData;

/**
 * A part of the app (a screen, a service) that works on the operation data once the controller has
 * supplied it through Singleton.addExcerpt.
 */
public interface IExcerpt {
	/**
	 * op may carry any mix of models; their getData methods return null for one it lacks.
	 */
	void setOperationData(IOperationData op);
}
