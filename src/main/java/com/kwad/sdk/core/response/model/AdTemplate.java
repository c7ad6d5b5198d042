package com.kwad.sdk.core.response.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad as the ad server sends it.
 */
public class AdTemplate {
	/**
	 * Starts empty, so getAdInfo returns null for a new template.
	 */
	public List<AdInfo> adInfoList = new ArrayList<AdInfo>();
}
