/*
 * Pairs a coin type with an amount and a display name, which is looked up from string resources
 * when the type is set.
 */
package com.zenvator.unit;

import android.content.Context;

import com.zenvator.tabletlib.R;

public class Coin {

	private COIN_TYPE coinType;
	private int amount = 0; // coin amount
	private String coinName = null; //coinName

	public Coin() {
	}

	public Coin(COIN_TYPE coinType, Context context) {
		setCoinType(coinType, context);
	}

	public COIN_TYPE getCoinType() {
		return coinType;
	}

	/**
	 * A name is set only for the two known types, so it needs a Context; with the no-argument
	 * constructor both type and name stay null.
	 */
	public void setCoinType(COIN_TYPE coinType, Context context) {
		this.coinType = coinType;
		if (coinType == COIN_TYPE.COIN_TYPE_UNDEFINE) {
			setCoinName(context.getString(R.string.coins_unknown_coin));
		}

		if (coinType == COIN_TYPE.COIN_TYPE_BUBBLE_COIN) {
			setCoinName(context.getString(R.string.coins_bubble_coin));
		}
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getCoinName() {
		return coinName;
	}

	private void setCoinName(String coinName) {
		this.coinName = coinName;
	}

	public enum COIN_TYPE {

		COIN_TYPE_UNDEFINE("UNDEFINE"),
		COIN_TYPE_BUBBLE_COIN("BUBBLE_COIN");

		private String coinType;

		COIN_TYPE(String ctype) {
			this.coinType = ctype;
		}

		/**根据传入的字段判断创建对应CoinType
		 * @param ctype ： coinType字段
		 */
		public static COIN_TYPE createCoin(String ctype) {
			// Only the exact text "BUBBLE_COIN" maps to the bubble type; any other text gives
			// COIN_TYPE_UNDEFINE, and a null ctype throws NullPointerException.
			if (ctype.equals(COIN_TYPE_BUBBLE_COIN.getCoinTypeString())) {
				return COIN_TYPE_BUBBLE_COIN;
			} else {
				return COIN_TYPE_UNDEFINE;
			}
		}

		public String getCoinTypeString() {
			return this.coinType;
		}
	}
}
