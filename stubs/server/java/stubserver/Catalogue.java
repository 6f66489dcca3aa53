package stubserver;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The shop's fixed data, read from /stubserver/catalogue.json on the class path. */
public class Catalogue {
    static class Category { String id, name, highlight_color, highlight_text; }
    static class Feature { String id, name; List<Category> categories; }
    static class Book {
        String id, name, author, publisher, price, billing_id, isbn, description, tags, publish_date,
                feature, channel, collection, label, label_text;
        List<String> categories;
        int viewer_type, preview, restricted;
    }
    static class Period { int valid_days; String price, billing_id; }
    static class Channel { String id, name, description, price, billing_id; List<Period> periods; }
    static class Collection { String id, name, description; }
    static class Banner { String id, uri; int score; }
    static class Item { String id, caption1, caption2, uri; }
    static class Block { String id, title, more_uri; int type, column; float ratio; List<Item> items; }
    static class NewsGroup { int rid, sorting; String name, color; }
    static class News { int id, group; String title, short_desc, date, book_id, body; }
    static class Faq { String id, question, answer; }
    static class Notice { int id; String content, uri; }
    static class Icon { int id; String name, description, caption, uri; }
    static class Shortcut { int id; String name, uri; List<Icon> icons; }
    static class Message { String content, uri; }

    List<Feature> features;
    String default_feature_id, default_category_id;
    List<Book> books;
    List<Channel> channels;
    List<Collection> collections;
    List<Banner> banners, full_ads;
    List<Block> blocks;
    List<NewsGroup> news_groups;
    List<News> news;
    List<Faq> faq;
    List<Notice> notices;
    List<Shortcut> shortcuts;
    List<Message> messages;
    Map<String, String> redeem_codes, dictionary;
    List<String> hot_tags;

    static Catalogue load() throws Exception {
        try (Reader r = new InputStreamReader(StubServer.class.getResourceAsStream("/stubserver/catalogue.json"),
                StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, Catalogue.class);
        }
    }

    Book book(String id) {
        for (Book b : books) if (b.id.equals(id)) return b;
        return null;
    }

    Channel channel(String id) {
        for (Channel c : channels) if (c.id.equals(id)) return c;
        return null;
    }

    Collection collection(String id) {
        for (Collection c : collections) if (c.id.equals(id)) return c;
        return null;
    }

    News newsItem(String id) {
        for (News n : news) if (String.valueOf(n.id).equals(id)) return n;
        return null;
    }

    List<Book> booksOf(String collectionID) {
        List<Book> list = new ArrayList<Book>();
        for (Book b : books) if (collectionID.equals(b.collection)) list.add(b);
        return list;
    }
}
