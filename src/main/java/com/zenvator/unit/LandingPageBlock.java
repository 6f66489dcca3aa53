package com.zenvator.unit;

import java.util.ArrayList;
import java.util.List;

/**
 * One block of the landing page: a title, an optional "more" link and its items, laid out by
 * type in rows of column items whose height is width times ratio.
 */
public class LandingPageBlock {

	/** The reply's type codes: 1 full-width banner carousel, 2 four-image cells, 3 banner cells. */
	public enum LandingPageBlockType {
		LandingPageBlockTypeFullBanner, LandingPageBlockType4Images, LandingPageBlockTypeBanner
	}

	private int id = 0;

	private String title = "";

	private String moreURI = "";

	private int total = 0;

	private int column = 1;

	private float ratio = 1f;

	private LandingPageBlockType type;

	private List<LandingPageItem> landingPageItemList = new ArrayList<LandingPageItem>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMoreURI() {
		return moreURI;
	}

	public void setMoreURI(String moreURI) {
		this.moreURI = moreURI;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public float getRatio() {
		return ratio;
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
	}

	public LandingPageBlockType getType() {
		return type;
	}

	public void setType(LandingPageBlockType type) {
		this.type = type;
	}

	public List<LandingPageItem> getLandingPageitemList() {
		return landingPageItemList;
	}
}
