/*
 * Stand-in servers: one stand-in service (of one host). Not a real service.
 */
package stubs.server;

public interface Service {
	/** Answers the call and returns true, or returns false for a path it does not know (then 404). */
	boolean serve(Call call) throws Exception;
}
