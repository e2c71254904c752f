/*
 * Marks a request that actors recognise by its integer action type.
 */
package dli.model.action;

public interface IActionRequest {
	int getActionType();
}
