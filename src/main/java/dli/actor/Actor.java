package dli.actor;

import dli.model.action.IActionRequest;
import dli.model.operationdata.IOperationData;

import java.util.LinkedList;

/**
 * Does the requests that canDo accepts. When execute returns true the request has started work
 * that ends later in actionComolete; requests that reach this actor meanwhile wait, in order,
 * until then.
 */
public abstract class Actor {
	private IActionRequest running;
	private IOperationData op;
	private final LinkedList<IActionRequest> waiting = new LinkedList<IActionRequest>();

	public abstract boolean execute(IActionRequest request, IOperationData op);

	public abstract boolean canDo(IActionRequest request);

	/**
	 * Stores op even when busy, so queued requests later run with the op of the latest call.
	 * Returns true only when execute started work that actionComolete will end.
	 */
	public final boolean run(IActionRequest request, IOperationData op) {
		this.op = op;
		if (running != null) {
			waiting.add(request);
			return false;
		}
		if (execute(request, op))
			running = request;
		return running == request;
	}

	protected void actionComolete(IActionRequest request) {
		if (request == null || request != running)
			return;
		running = null;
		// A queued request whose execute returns false is already done, so draining goes on until
		// one starts work or the queue is empty.
		while (running == null && !waiting.isEmpty())
			run(waiting.poll(), op);
	}
}
