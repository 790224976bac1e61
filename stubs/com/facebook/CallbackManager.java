// Stand-in for the Facebook SDK's CallbackManager (see README): the share stand-in calls nothing back.
package com.facebook;

/**
 * Declares no onActivityResult, unlike the SDK's CallbackManager interface.
 */
public interface CallbackManager {

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
			};
		}
	}
}
