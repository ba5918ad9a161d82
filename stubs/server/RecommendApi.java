/* Stand-in endpoints of the app's server: see ApiServer. */
package server;

class RecommendApi {

	static void register(ApiServer server) {
	}
}
