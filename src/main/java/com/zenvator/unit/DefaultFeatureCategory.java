/*
 * Pairs a default feature id with a default category id, both starting at 0.
 */
package com.zenvator.unit;

public class DefaultFeatureCategory {

	public int defaultFeatureID = 0;
	public int defaultCategoryID = 0;

	public DefaultFeatureCategory() {
		super();
	}

}
