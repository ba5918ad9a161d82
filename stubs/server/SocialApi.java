/* Stand-in endpoints of the app's server: see ApiServer. */
package server;

class SocialApi {

	static void register(ApiServer server) {
	}
}
