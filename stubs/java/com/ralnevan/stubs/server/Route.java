// Platform server stand-in for the tests and the example (not part of the SDK): see PlatformServer.
package com.ralnevan.stubs.server;

/**
 * One route of the platform server stand-in: computes the reply to a call.
 */
public interface Route {

    Reply handle(Call call) throws Exception;
}
