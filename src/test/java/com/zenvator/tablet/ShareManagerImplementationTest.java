/*
 * Plain Robolectric unit tests of ShareManagerImplementation. They turn a featured book list into
 * a shared web link, map that link back to the app's URI, and parse the result with
 * URIHandler.getURIDictionary.
 */
package com.zenvator.tablet;

import com.zenvator.unit.Category;
import com.zenvator.utilities.URIHandler;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Featured book-list links: app list to shared web link, and shared web link back to the app URI. */
@RunWith(RobolectricTestRunner.class)
public class ShareManagerImplementationTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets a fresh instance.
     */
    private final ShareManagerImplementation shareManager = new ShareManagerImplementation();

    @Test
    public void sharedListLinkOpensTheSameListInTheApp() {
        Category category = new Category();
        category.categoryID = "558";
        category.name = "Sci Fi";

        String webLink = shareManager.getBookListShareLink("4", category);
        // The category name is form-encoded, with the space becoming +, and feature_name is always
        // all here.
        assertEquals("https://www.bookshop.example/search?listby=feature&request_id=4&cate_id=558&cate_name=Sci+Fi&feature_name=all", webLink);

        String appURI = shareManager.changeWebURLToAppURI(webLink);
        // The mapping back adds library=lists and cate_type=11, and it carries the decoded name as
        // TITLE_TEXT.
        assertEquals("reader24://message?library=lists&action=get_book_list&request_id=4&cate_id=558&cate_type=11&TITLE_TEXT=Sci Fi", appURI);

        Map<String, String> parameters = URIHandler.getURIDictionary(appURI);
        assertEquals("get_book_list", parameters.get("action"));
        assertEquals("4", parameters.get("request_id"));
        assertEquals("558", parameters.get("cate_id"));
        assertEquals("11", parameters.get("cate_type"));
        assertEquals("Sci Fi", parameters.get("TITLE_TEXT"));
    }

    @Test
    public void listWithoutNameIsSharedWithoutNameFields() {
        // With an empty name, cate_name and feature_name are left out altogether.
        assertEquals("https://www.bookshop.example/search?listby=feature&request_id=4&cate_id=558",
                shareManager.getBookListShareLink("4", "558", ""));
    }

    @Test
    public void otherWebLinksAreNotMapped() {
        // An empty string, not null, marks a link that is not a feature list on the shop's own
        // host, whether the path or the host differs.
        assertEquals("", shareManager.changeWebURLToAppURI("https://www.bookshop.example/book?id=1"));
        assertEquals("", shareManager.changeWebURLToAppURI("https://elsewhere.example/search?listby=feature&request_id=4"));
    }
}
