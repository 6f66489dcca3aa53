/*
 * Groups the app's enums inside an interface so callers can name them as Enumeration members.
 * BookListSorting carries an SQL ORDER BY fragment for each sort choice. BookListSorting and
 * BillingResponseCode add valueOf(int), which maps a position in declaration order back to a
 * constant and falls back to a default when the number is out of range.
 */
package com.zenvator.config;

public interface Enumeration {
	public enum StateMachine {
		unknown, loading, bookStore, typeStore, channelStore, types, channels, myBooks, bookDetails, purchase, about, faq, account, settings, exit;
	}

	public enum ResourceType {
		cover_s, cover_m, cover_l, channel, collection, book, index, indexGroup, advertisement, api, social_profile_pic, news, others, banner, tutorial
	}

	public enum BookState {
		Loading, View, Downloading, OnDevice, Folder;
	}

	public enum Status {
		Success, Success_wError, User_Exit, General_Error, Config_Error, SD_Error, Network_Error, Connection_Error, XML_Error, IO_Error, FileSizeNotMatch_Error, No_Access_Right, Access_Exceed_Limit, First_Read_No_Auth, Viewer_Not_Found, Viewer_Not_UpToDate, Online24readerManagerSDCardNotReady, Online24ReaderManagerNotEnoughSpace, CacheNotExist
	}

	public enum BookListSorting {
		/**
		 * Each constant carries an ORDER BY fragment. VIEWING sorts by lastDate newest first, and
		 * BOOK_NAME sorts titles in descending order.
		 */
		VIEWING("lastDate DESC"), CREATE_DATE("importDate DESC"), BOOK_NAME("title DESC");

		String dbFieldName;

		private BookListSorting(String name) {
			dbFieldName = name;
		}

		public String getName() {
			return dbFieldName;
		}

		/**
		 * Overloads the generated valueOf(String) with a lookup by position. For example, 2 gives
		 * BOOK_NAME and 5 or -1 gives VIEWING. Reordering the constants changes what a stored
		 * index means.
		 */
		public static BookListSorting valueOf(int index) {
			BookListSorting[] allValue = BookListSorting.values();

			if (index < 0 || index >= allValue.length) return VIEWING;

			return allValue[index];
		}
	}

	public enum BillingResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/**
		 * Declaration order is the numeric mapping of the billing response codes, so 0 gives
		 * RESULT_OK. Any number outside 0 to 6 gives RESULT_ERROR.
		 */
		public static BillingResponseCode valueOf(int index) {
			BillingResponseCode[] allValue = BillingResponseCode.values();

			if (index < 0 || index >= allValue.length) return RESULT_ERROR;

			return allValue[index];
		}
	}

}
