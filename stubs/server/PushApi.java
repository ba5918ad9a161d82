/* Stand-in endpoints of the app's server: see ApiServer. */
package server;

class PushApi {

	static void register(ApiServer server) {
	}
}
