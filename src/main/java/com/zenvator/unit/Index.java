package com.zenvator.unit;

import java.util.ArrayList;
import java.util.List;

/**
 * One shortcut icon of a shortcut group. Name, id, cover, background and uri are kept as in
 * IndexGroup; the caption colour is R,G,B,A (0-255) and each Dimension is one size of the cover
 * image, named by the suffix added to the cover link.
 */
public class Index extends IndexGroup {

	private String indexDescription = "";

	private String indexCaption = "";

	private int captionR, captionG, captionB, captionA;

	private List<Dimension> dimensionList = new ArrayList<Dimension>();

	public static class Dimension {

		private String name = "";

		private int width;

		private int height;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}
	}

	public void setIndexDescription(String indexDescription) {
		this.indexDescription = indexDescription;
	}

	public void setIndexCaption(String indexCaption) {
		this.indexCaption = indexCaption;
	}

	public int getCaptionR() {
		return captionR;
	}

	public void setCaptionR(int captionR) {
		this.captionR = captionR;
	}

	public int getCaptionG() {
		return captionG;
	}

	public void setCaptionG(int captionG) {
		this.captionG = captionG;
	}

	public int getCaptionB() {
		return captionB;
	}

	public void setCaptionB(int captionB) {
		this.captionB = captionB;
	}

	public int getCaptionA() {
		return captionA;
	}

	public void setCaptionA(int captionA) {
		this.captionA = captionA;
	}

	public List<Dimension> getDimensionList() {
		return dimensionList;
	}
}
