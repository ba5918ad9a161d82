/* Stand-in endpoints of the app's server: see ApiServer. */
package server;

class MapApi {

	static void register(ApiServer server) {
	}
}
