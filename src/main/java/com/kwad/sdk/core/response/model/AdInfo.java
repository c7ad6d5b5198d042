/*
 * Plain holder of one ad's display texts and its product; every field starts null.
 */
package com.kwad.sdk.core.response.model;

public class AdInfo {
	public String         adTitle;
	public String         adDescription;
	public String         actionBarText;
	public AdProductInfo  productInfo;
}
