package com.torrenia.mobility.levmobility;

import app.log.ActionLog;

public class Lev_ThisApplication extends ActionLog
{

	public Lev_ThisApplication appInstance;

	public long lastLocationConsentMs = 0;
	public long lastLocationDenyMs = 0;
	public long lastMapNoPublicTracksMs = 0;
	public long lastNetworkProblemMs = 0;

	public boolean activeGroupsPopulated = false;


	/**
	 * Records when location consent was granted or denied and refreshes the privacy groups.
	 */
	public void setLastLocationConsent(String calledMethodName, boolean consent)
	{
		// All state is read through appInstance, which must be set first.
		String logPrefix = String.format(appInstance.locale,
			"%s.setLastLocationConsent(%s, %s): ", "Lev_ThisApplication", calledMethodName, (consent)?"true":"false");
		if (consent) {
			// Zero means never granted; this check must come before the stamp below.
			if (appInstance.lastLocationConsentMs == 0) {
				appInstance.log(logPrefix, "First time: Location consent granted",
						LEVEL_FIRST_TIME, CATEGORY_GRANT_FIRST_TIME);
			}
			// Consent is stamped only when it is not already newer than the last denial, so
			// repeated grants keep the first grant time. With both at zero, 0 <= 0 lets the first
			// grant through.
			if (appInstance.lastLocationConsentMs <= appInstance.lastLocationDenyMs) {
				appInstance.lastLocationConsentMs = utils.nowMs();
				appInstance.prefs.edit().putLong("LastLocationConsent_ms", appInstance.lastLocationConsentMs).apply();
				appInstance.log(logPrefix, "Location consent granted",
						LEVEL_CONSENT, CATEGORY_GRANTED);
			}
		} else {
			// A denial is stamped only when consent is at least as recent as the last one, so
			// repeated denials keep the earliest denial time.
			if (appInstance.lastLocationConsentMs >= appInstance.lastLocationDenyMs) {
				appInstance.lastLocationDenyMs = utils.nowMs();
				appInstance.prefs.edit().putLong("LastLocationDeny_ms", appInstance.lastLocationDenyMs).apply();
				appInstance.log(logPrefix, "Location consent denied",
						LEVEL_CONSENT, CATEGORY_DENIED);
			}
		}

		utils.log(String.format("%s LastLocationConsent_ms = %d, %s", logPrefix, appInstance.lastLocationConsentMs, utils.formatTime(appInstance.lastLocationConsentMs)));
		utils.log(String.format("%s LastLocationDeny_ms = %d, %s", logPrefix, appInstance.lastLocationDenyMs, utils.formatTime(appInstance.lastLocationDenyMs)));


		// This refresh runs on every call, even when neither timestamp changed above.
		appInstance.activeGroupsPopulated = false;    /* Force refresh */
		appInstance.getMyActiveGroupRegisterPrivacyGroups(logPrefix, false);
	}


	public void setLastMapNoPublicTracks(String calledMethodName)
	{
		String logPrefix = String.format(appInstance.locale,
			"%s.setLastMapNoPublicTracks_ms(%s): ", "Lev_ThisApplication", calledMethodName);

		// Reads the old value, so it must stay before the overwrite below.
		if (appInstance.lastMapNoPublicTracksMs == 0) {
			appInstance.log(logPrefix, "First time: Map with no public tracks", LEVEL_FIRST_TIME, CATEGORY_MAP_NO_PUBLIC_TRACKS);
		}
		appInstance.lastMapNoPublicTracksMs = utils.nowMs();
		appInstance.prefs.edit().putLong("LastMapNoPublicTracks_ms",appInstance.lastMapNoPublicTracksMs).apply();

		utils.log(String.format("%s LastMapNoPublicTracks_ms = %d, %s", logPrefix, appInstance.lastMapNoPublicTracksMs, utils.formatTime(appInstance.lastMapNoPublicTracksMs)));
	}

	public void setLastNetworkProblem(String calledMethodName)
	{
		String logPrefix = String.format(appInstance.locale,
			"%s.setLastNetworkProblem_ms(%s): ", "Lev_ThisApplication", calledMethodName);

		if (appInstance.lastNetworkProblemMs == 0) {
			appInstance.log(logPrefix, "First time: Network problem", LEVEL_FIRST_TIME, CATEGORY_NETWORK_PROBLEM);
		}
		appInstance.lastNetworkProblemMs = utils.nowMs();
		appInstance.prefs.edit().putLong("LastNetworkProblem_ms",appInstance.lastNetworkProblemMs).apply();
		utils.log(String.format("%s LastNetworkProblem_ms = %d, %s", logPrefix, appInstance.lastNetworkProblemMs, utils.formatTime(appInstance.lastNetworkProblemMs)));
	}

}
