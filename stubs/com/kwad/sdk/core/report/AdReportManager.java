/*
 * Stand-in for the ad SDK's report service, which isn't rebuilt here: each action is logged and
 * kept in actions.
 */
package com.kwad.sdk.core.report;

import android.util.Log;

import com.kwad.sdk.core.response.model.AdTemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class AdReportManager {

	public static final List<Integer> actions = new ArrayList<Integer>();

	public static void reportAction(AdTemplate adTemplate, int actionType, JSONObject extra) {
		actions.add(actionType);
		Log.d("AdReportManager", "reportAction " + actionType);
	}
}
