/*
 * Plain holder for one cross-sell prompt: a sequence number, a message, an action and a keyword.
 * Its fields have package access, so other packages reach them only through these getters and
 * setters.
 */
package com.zenvator.unit;

public class CrossSellEntity {
	int crossSellSeq;
	String crossSellMessage; //显示的message
	String crossSellAction; //buy:直接弹出购买确认框； trial：弹出试读； book&page&paragraph：连接用
	String crossSellKeyword; //跳转章节的keyword

	public int getCrossSellSeq() {
		return crossSellSeq;
	}

	public void setCrossSellSeq(int crossSellSeq) {
		this.crossSellSeq = crossSellSeq;
	}

	public String getCrossSellMessage() {
		return crossSellMessage;
	}

	public void setCrossSellMessage(String crossSellMessage) {
		this.crossSellMessage = crossSellMessage;
	}

	public String getCrossSellAction() {
		return crossSellAction;
	}

	public void setCrossSellAction(String crossSellAction) {
		this.crossSellAction = crossSellAction;
	}

	public String getCrossSellKeyword() {
		return crossSellKeyword;
	}

	public void setCrossSellKeyword(String crossSellKeyword) {
		this.crossSellKeyword = crossSellKeyword;
	}
}
