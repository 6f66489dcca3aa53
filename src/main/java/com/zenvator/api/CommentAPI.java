/*
 * Static calls for the comment actions of the remote API. Each one builds a map of form fields,
 * including the current user's ID, posts it to apiLink through the inherited postRequest, and
 * parses the XML reply. The outcome becomes an Enumeration.Status: Success after a clean parse,
 * Connection_Error when postRequest returns null, and XML_Error, IO_Error or General_Error by the
 * exception caught. List-returning calls parse with CommentListParser, which fills the caller's
 * list and APIResult. Reply, like and dislike use SimpleParser and keep nothing from the reply.
 * parseAndClose does the parsing and releases the stream and connection.
 */
package com.zenvator.api;

import android.util.Log;
import android.util.Xml;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.hotlib.NewsAPI;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Comment;
import com.zenvator.unit.User;
import com.zenvator.utilities.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommentAPI extends API {

	/**
	 * The tag comes from NewsAPI's class name, so log lines from this class carry that name.
	 */
	private static String classTag = NewsAPI.class.getSimpleName();

	/**
	 * Posts a new comment on a book and parses the reply as a comment list into commentList and
	 * result. The page size is fixed at 10 and the language and region codes are fixed.
	 */
	public static Enumeration.Status insertComment(String bookID, String body, List<Comment> commentList, APIResult result) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": insertComment()");

		// The text is sent as Base64 of its default-charset bytes, so "hi" is sent as "aGk=". This
		// runs before the try, so a null body throws to the caller instead of returning
		// General_Error.
		body = Base64.encodeBytes(body.getBytes());

		Map<String, String> params = new HashMap<String, String>();
		params.put("library", "comment");
		params.put("action", "insert_comment");
		params.put("content", body);
		params.put("book_id", bookID);
		params.put("limit", "10");
		params.put("user_id", User.getUserID());
		params.put("lang_code", "zh");
		params.put("reg_code", "hk");

		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(apiLink).openConnection();
			InputStream response = postRequest(urlConnection, params);

			// A null stream means the request got no usable reply. The call reports a connection
			// error without parsing.
			if (response == null)
				return Enumeration.Status.Connection_Error;

			CommentListParser parser = new CommentListParser(commentList, result);
			parseAndClose(response, urlConnection, parser);

		} catch (SAXException e) {
			Log.e(Constants.logTag, classTag + ": insertComment() @ " + e.toString());
			return Enumeration.Status.XML_Error;
		} catch (IOException e) {
			Log.e(Constants.logTag, classTag + ": insertComment() @ " + e.toString());
			return Enumeration.Status.IO_Error;
		} catch (Exception e) {
			Log.e(Constants.logTag, classTag + ": insertComment() @ " + e.toString());
			return Enumeration.Status.General_Error;
		}
		return Enumeration.Status.Success;
	}

	/**
	 * Lists comments written by the user given as userID. The current user is sent separately as
	 * user_id. page and perPage are sent as decimal strings, so 2 becomes "2".
	 */
	public static Enumeration.Status getUserCommentList(String userID,
			List<Comment> commentList, int page, int perPage, APIResult result) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": getUserCommentList()");

		Map<String, String> params = new HashMap<String, String>();
		params.put("library", "comment");
		params.put("action", "get_user_comment_list");
		params.put("user_id", User.getUserID());
		params.put("target_user_id", userID);
		params.put("lang_code", "zh");
		params.put("reg_code", "hk");
		params.put("page", page + "");
		params.put("per_page", perPage + "");

		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(apiLink)
					.openConnection();
			InputStream response = postRequest(urlConnection, params);

			// This path also disconnects the connection before it reports the failure.
			if (response == null) {
				urlConnection.disconnect();
				return Enumeration.Status.Connection_Error;
			}

			CommentListParser parser = new CommentListParser(commentList, result);
			parseAndClose(response, urlConnection, parser);

		} catch (SAXException e) {
			Log.e(Constants.logTag, classTag + ": getUserCommentList() @ " + e.toString());
			return Enumeration.Status.XML_Error;
		} catch (IOException e) {
			Log.e(Constants.logTag, classTag + ": getUserCommentList() @ " + e.toString());
			return Enumeration.Status.IO_Error;
		} catch (Exception e) {
			Log.e(Constants.logTag, classTag + ": getUserCommentList() @ " + e.toString());
			return Enumeration.Status.General_Error;
		}
		return Enumeration.Status.Success;
	}

	/**
	 * Fetches one page of comments for a book into commentList. The server's total and result code
	 * go into result.
	 */
	public static Enumeration.Status getCommentList(String bookID, List<Comment> commentList, int page, int perPage, APIResult result) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": getCommentList()");

		Map<String, String> params = new HashMap<String, String>();
		params.put("library", "comment");
		params.put("action", "get_comment_list");
		params.put("book_id", bookID);
		params.put("user_id", User.getUserID());
		params.put("lang_code", "zh");
		params.put("reg_code", "hk");
		params.put("page", page + "");
		params.put("per_page", perPage + "");

		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(apiLink)
					.openConnection();
			InputStream response = postRequest(urlConnection, params);

			if (response == null)
				return Enumeration.Status.Connection_Error;

			CommentListParser parser = new CommentListParser(commentList, result);
			parseAndClose(response, urlConnection, parser);

		} catch (SAXException e) {
			Log.e(Constants.logTag, classTag + ": getCommentList() @ " + e.toString());
			return Enumeration.Status.XML_Error;
		} catch (IOException e) {
			Log.e(Constants.logTag, classTag + ": getCommentList() @ " + e.toString());
			return Enumeration.Status.IO_Error;
		} catch (Exception e) {
			Log.e(Constants.logTag, classTag + ": getCommentList() @ " + e.toString());
			return Enumeration.Status.General_Error;
		}
		return Enumeration.Status.Success;
	}

	/**
	 * Fetches comments under one comment. The page size goes under the key "perPage", while the
	 * other list calls use "per_page".
	 */
	public static Enumeration.Status getInnerCommentList(String ID, List<Comment> commentList, int page, int perPage, APIResult result) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": getInnerCommentList()");

		Map<String, String> params = new HashMap<String, String>();
		params.put("library", "comment");
		params.put("action", "get_comment");
		params.put("perPage", String.valueOf(perPage));
		params.put("page", String.valueOf(page));
		params.put("user_id", User.getUserID());
		params.put("lang_code", "zh");
		params.put("reg_code", "hk");
		// A null or empty ID leaves comment_id out of the request altogether.
		if (ID != null && ID.length() > 0)
			params.put("comment_id", ID);

		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(apiLink)
					.openConnection();
			InputStream response = postRequest(urlConnection, params);

			if (response == null)
				return Enumeration.Status.Connection_Error;

			CommentListParser parser = new CommentListParser(commentList, result);
			parseAndClose(response, urlConnection, parser);

		} catch (SAXException e) {
			Log.e(Constants.logTag, classTag + ": getInnerCommentList() @ " + e.toString());
			return Enumeration.Status.XML_Error;
		} catch (IOException e) {
			Log.e(Constants.logTag, classTag + ": getInnerCommentList() @ " + e.toString());
			return Enumeration.Status.IO_Error;
		} catch (Exception e) {
			Log.e(Constants.logTag, classTag + ": getInnerCommentList() @ " + e.toString());
			return Enumeration.Status.General_Error;
		}
		return Enumeration.Status.Success;
	}

	/**
	 * Fetches featured comments. Unlike the other list calls, it takes perPage before page and
	 * sends no language or region code.
	 */
	public static Enumeration.Status getFeaturedCommentList(List<Comment> commentList, int perPage, int page, APIResult result) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": getFeaturedCommentList()");

		Map<String, String> params = new HashMap<String, String>();
		params.put("library", "comment");
		params.put("action", "get_gathered_comment_list");
		params.put("per_page", String.valueOf(perPage));
		params.put("page", String.valueOf(page));

		params.put("user_id", User.getUserID());

		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(apiLink)
					.openConnection();
			InputStream response = postRequest(urlConnection, params);

			if (response == null)
				return Enumeration.Status.Connection_Error;

			CommentListParser parser = new CommentListParser(commentList, result);
			parseAndClose(response, urlConnection, parser);

		} catch (SAXException e) {
			Log.e(Constants.logTag, classTag + ": getFeaturedCommentList() @ " + e.toString());
			return Enumeration.Status.XML_Error;
		} catch (IOException e) {
			Log.e(Constants.logTag, classTag + ": getFeaturedCommentList() @ " + e.toString());
			return Enumeration.Status.IO_Error;
		} catch (Exception e) {
			Log.e(Constants.logTag, classTag + ": getFeaturedCommentList() @ " + e.toString());
			return Enumeration.Status.General_Error;
		}
		return Enumeration.Status.Success;
	}

	/**
	 * Posts a reply under parentID. The result argument is never written, so Success only means
	 * the reply arrived and parsed as XML.
	 */
	public static Enumeration.Status replyComment(String parentID, String body, APIResult result) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": replyComment()");

		// The reply text is Base64-encoded here, the same as in insertComment, and a null body
		// throws here too.
		body = Base64.encodeBytes(body.getBytes());

		Map<String, String> params = new HashMap<String, String>();
		params.put("library", "comment");
		params.put("action", "add_comment");
		params.put("content", body);
		params.put("parent_id", parentID);

		params.put("user_id", User.getUserID());

		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(apiLink).openConnection();
			InputStream response = postRequest(urlConnection, params);

			if (response == null)
				return Enumeration.Status.Connection_Error;

			SimpleParser parser = new SimpleParser();
			parseAndClose(response, urlConnection, parser);

		} catch (SAXException e) {
			Log.e(Constants.logTag, classTag + ": replyComment() @ " + e.toString());
			return Enumeration.Status.XML_Error;
		} catch (IOException e) {
			Log.e(Constants.logTag, classTag + ": replyComment() @ " + e.toString());
			return Enumeration.Status.IO_Error;
		} catch (Exception e) {
			Log.e(Constants.logTag, classTag + ": replyComment() @ " + e.toString());
			return Enumeration.Status.General_Error;
		}
		return Enumeration.Status.Success;
	}

	/**
	 * Sends a like for one comment. The result argument is left untouched, and the reply is parsed
	 * only to check that it is well-formed.
	 */
	public static Enumeration.Status likeComment(String commentID, APIResult result) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": likeComment()");

		Map<String, String> params = new HashMap<String, String>();
		params.put("library", "comment");
		params.put("action", "like_comment");
		params.put("comment_id", commentID);

		params.put("user_id", User.getUserID());

		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(apiLink).openConnection();
			InputStream response = postRequest(urlConnection, params);

			if (response == null)
				return Enumeration.Status.Connection_Error;

			SimpleParser parser = new SimpleParser();
			parseAndClose(response, urlConnection, parser);

		} catch (SAXException e) {
			Log.e(Constants.logTag, classTag + ": likeComment() @ " + e.toString());
			return Enumeration.Status.XML_Error;
		} catch (IOException e) {
			Log.e(Constants.logTag, classTag + ": likeComment() @ " + e.toString());
			return Enumeration.Status.IO_Error;
		} catch (Exception e) {
			Log.e(Constants.logTag, classTag + ": likeComment() @ " + e.toString());
			return Enumeration.Status.General_Error;
		}
		return Enumeration.Status.Success;
	}

	/**
	 * Sends a dislike for one comment. Its steps and error mapping match likeComment, except for
	 * the action name.
	 */
	public static Enumeration.Status dislikeComment(String commentID, APIResult result) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": likeComment()");

		Map<String, String> params = new HashMap<String, String>();
		params.put("library", "comment");
		params.put("action", "dislike_comment");
		params.put("comment_id", commentID);

		params.put("user_id", User.getUserID());

		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(
					apiLink).openConnection();
			InputStream response = postRequest(urlConnection, params);

			if (response == null)
				return Enumeration.Status.Connection_Error;

			SimpleParser parser = new SimpleParser();
			parseAndClose(response, urlConnection, parser);

		} catch (SAXException e) {
			Log.e(Constants.logTag, classTag + ": likeComment() @ " + e.toString());
			return Enumeration.Status.XML_Error;
		} catch (IOException e) {
			Log.e(Constants.logTag, classTag + ": likeComment() @ " + e.toString());
			return Enumeration.Status.IO_Error;
		} catch (Exception e) {
			Log.e(Constants.logTag, classTag + ": likeComment() @ " + e.toString());
			return Enumeration.Status.General_Error;
		}
		return Enumeration.Status.Success;
	}

	// Parses the reply into the handler; the stream and connection are released whether or not
	// the parse succeeds.
	private static void parseAndClose(InputStream response, HttpURLConnection urlConnection,
			DefaultHandler parser) throws IOException, SAXException {
		try {
			// Any SAXException or IOException from the parse goes to the caller after the finally
			// block has run.
			Xml.parse(response, Xml.Encoding.UTF_8, parser);
		} finally {
			// If close itself throws, its IOException replaces any exception from the parse, and
			// disconnect is not reached.
			response.close();
			urlConnection.disconnect();
		}
	}

}
