package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.net.URLEncoder;

/** Answers the form calls by their library and action fields, from the catalogue and per-user state. */
class Ws {
    static class Account {
        String id, identifier, username, password, nickname = "", description = "", avatar = "";
        final Set<String> owned = new LinkedHashSet<String>(), cloud = new LinkedHashSet<String>(),
                tracing = new LinkedHashSet<String>(), redeemed = new HashSet<String>();
        String bookmark = "", bookmarkDate = "";
    }

    static class Comment {
        int id, parent;
        String bookID, userID, content, date;
        final Set<String> likes = new HashSet<String>();
    }

    private final Catalogue cat;
    private final StubServer server;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final List<Comment> comments = new ArrayList<Comment>();
    private final Map<String, String> assignments = new HashMap<String, String>();
    private final Map<String, byte[]> bookFiles = new HashMap<String, byte[]>();
    private final Map<String, Integer> viewCounts = new HashMap<String, Integer>();
    private final List<String> actionLog = new ArrayList<String>(), paymentLog = new ArrayList<String>(),
            paymentChecks = new ArrayList<String>(), courseSubmissions = new ArrayList<String>();
    /** The device_token of each accounts/login call that carried one, in order. */
    private final List<String> deviceTokens = new ArrayList<String>();
    private int nextID = 1;
    /** The shop's full-screen advert settings, as its back office would set them (off by default). */
    final Map<String, String> adConfig = new java.util.LinkedHashMap<String, String>();
    {
        adConfig.put("full_ad_enable", "0");
        adConfig.put("full_ad_counter_display", "1");
        adConfig.put("full_ad_counter_second", "5");
        adConfig.put("full_ad_app_open", "1");
        adConfig.put("full_ad_app_resume", "0");
        adConfig.put("full_ad_book_open", "0");
        adConfig.put("full_ad_book_download", "0");
    }

    Ws(Catalogue cat, StubServer server) {
        this.cat = cat;
        this.server = server;
    }

    synchronized String handle(Map<String, String> f, byte[] avatar) throws Exception {
        String call = f.get("library") + "/" + f.get("action");
        Account me = accounts.get(str(f, "user_id"));
        Xml x = new Xml();
        switch (call) {
            // accounts
            case "accounts/login": return login(f, x);
            case "accounts/logout": return social(x.ok(), device(str(f, "identifier")), false).toString();
            case "accounts/register": return register(f, x);
            case "accounts/forget_password": {
                Account a = byUsername(str(f, "username"));
                return (a == null ? x.result("1005", "No account with this e-mail.")
                        : x.result("2000", "A new password has been sent to " + a.username + ".")).toString();
            }
            // lists
            case "lists/get_feature_list":
                for (Catalogue.Feature ft : cat.features) x.open("feature").leaf("id", ft.id).leaf("name", ft.name).close("feature");
                return x.leaf("default_feature_id", cat.default_feature_id)
                        .leaf("default_category_id", cat.default_category_id).ok().toString();
            case "lists/get_channel_list":
                x.ok();
                for (Catalogue.Channel c : cat.channels) {
                    x.open("channel").leaf("id", c.id).leaf("name", c.name).leaf("description", c.description)
                            .leaf("cover", img("channel/" + c.id + "_m.png")).leaf("bkcover", img("channel/" + c.id))
                            .leaf("billing_id", c.billing_id).leaf("price", c.price).leaf("currency", currency(f))
                            .leaf("start_date", "").leaf("expire_date", "").leaf("payment", "")
                            .leaf("status", "0").leaf("status_desc", "Not subscribed")
                            .leaf("total", filter("2", c.id, "0").size()).close("channel");
                }
                return x.toString();
            case "lists/get_channel_period_list": {
                Catalogue.Channel c = cat.channel(str(f, "channel_id"));
                if (c == null) return x.result("1007", "No such channel.").toString();
                x.ok();
                for (Catalogue.Period p : c.periods) x.open("period").leaf("valid_days", p.valid_days).leaf("price", p.price)
                        .leaf("billing_id", p.billing_id).leaf("currency", currency(f)).close("period");
                return x.toString();
            }
            case "lists/get_category_list": {
                List<Catalogue.Book> all = filter(str(f, "cate_type"), str(f, "request_id"), "0");
                x.ok();
                for (Catalogue.Feature ft : cat.features) for (Catalogue.Category c : ft.categories) {
                    int n = 0;
                    for (Catalogue.Book b : all) if (b.categories.contains(c.id)) n++;
                    if (n > 0) x.open("category").leaf("id", c.id).leaf("name", c.name).leaf("total", n).close("category");
                }
                return x.toString();
            }
            case "lists/get_book_list":
                return bookList(x, f, me, filter(str(f, "cate_type"), str(f, "request_id"), str(f, "cate_id")));
            case "lists/search_book_list": {
                String keyword = decode(str(f, "keyword")).trim().toLowerCase(Locale.ROOT);
                List<Catalogue.Book> hits = new ArrayList<Catalogue.Book>();
                for (Catalogue.Book b : cat.books) {
                    String text = (b.name + "|" + b.author + "|" + b.publisher + "|" + b.tags + "|" + b.description)
                            .toLowerCase(Locale.ROOT);
                    if (!keyword.isEmpty() && text.contains(keyword)) hits.add(b);
                }
                return bookList(x, f, me, hits);
            }
            case "lists/get_purchase_list": return bookList(x, f, me, books(me == null ? null : me.owned));
            case "lists/get_download_history": return bookList(x, f, me, books(me == null ? null : me.cloud));
            case "lists/add_download_history": {
                if (me == null) return x.result("1011", "Unknown user.").toString();
                if (cat.book(str(f, "book_id")) == null) return x.result("1009", "No such book.").toString();
                me.cloud.add(str(f, "book_id"));
                return x.ok().toString();
            }
            case "lists/delete_download_history":
                if (me != null && str(f, "book_id").equals("-1")) me.cloud.clear();
                else if (me != null) me.cloud.remove(str(f, "book_id"));
                return x.ok().toString();
            case "lists/get_hot_search_keyword_list":
                return Base64.getEncoder().encodeToString(String.join("|", cat.hot_tags).getBytes(StandardCharsets.UTF_8));
            case "lists/get_feature_book_list": return featureBookList(x, f, me);
            case "lists/get_tracing_list": {
                x.ok();
                if (me != null) for (String id : me.tracing) {
                    Catalogue.Collection c = cat.collection(id);
                    x.open("tracing").leaf("id", c.id).leaf("name", c.name).leaf("cover", img("collection/" + c.id + ".png"))
                            .leaf("description", c.description).leaf("volume", cat.booksOf(c.id).size()).close("tracing");
                }
                return x.toString();
            }
            case "lists/get_faq_list":
                x.ok();
                for (Catalogue.Faq q : cat.faq) x.raw("<record id=\"" + q.id + "\">").leaf("faq_question", q.question)
                        .leaf("faq_answers", q.answer).close("record");
                return x.toString();
            case "lists/get_shortcut_list":
                x.ok();
                for (Catalogue.Shortcut s : cat.shortcuts) x.open("shortcut").leaf("name", s.name).leaf("id", s.id)
                        .leaf("cover", img("shortcut/" + s.id + ".png")).leaf("background_image", img("shortcut/" + s.id + "_bg.png"))
                        .leaf("uri", s.uri).close("shortcut");
                return x.toString();
            case "lists/get_advertisement_message_list":
                x.ok();
                for (Catalogue.Message m : cat.messages) x.open("message").leaf("uri", m.uri).leaf("content", m.content).close("message");
                return x.toString();
            case "lists/get_payment_list": return paymentList(x, f);
            case "lists/get_dictionary_list":
                x.open("dictionary");
                for (Map.Entry<String, String> e : cat.dictionary.entrySet()) x.leaf(e.getKey(), e.getValue());
                return x.close("dictionary").ok().toString();
            case "lists/get_banner_list":
                x.ok().open("banner_list");
                for (Catalogue.Banner b : cat.banners) banner(x, "banner", b);
                x.close("banner_list").open("full_ad_list");
                for (Catalogue.Banner b : cat.full_ads) banner(x, "full_ad", b);
                x.close("full_ad_list").open("footer_ad_list").close("footer_ad_list").open("banner_config")
                        .leaf("landing_banner_enable", "1").leaf("landing_banner_link", cat.banners.get(0).uri);
                for (Map.Entry<String, String> e : adConfig.entrySet()) x.leaf(e.getKey(), e.getValue());
                return x.leaf("footer_ad_enable", "0").leaf("footer_ad_interval", 30)
                        .leaf("footer_admob_enable", "0").close("banner_config").toString();
            case "lists/get_block_list": return blocks(x, f);
            // details
            case "details/get_book_detail": return bookDetail(x, f, me);
            case "details/book_download_detail": return downloadDetail(x, f, me);
            case "details/set_downloaded_detail": {
                String bookID = assignments.remove(str(f, "assign_id"));
                if (bookID == null) return x.result("1012", "Unknown download.").toString();
                if (me != null) me.cloud.add(bookID);
                return x.ok().toString();
            }
            case "details/check_purchase_detail": {
                Catalogue.Book b = cat.book(str(f, "product_id"));
                if (b == null) return x.result("1009", "No such book.").toString();
                if (f.containsKey("view_count")) {
                    Integer n = viewCounts.get(b.id);
                    viewCounts.put(b.id, (n == null ? 0 : n) + parse(str(f, "view_count"), 0));
                }
                if (!readable(b, me)) return x.result("999", "Please buy this book to read it.").toString();
                return x.leaf("flip_mode", b.viewer_type == 3 ? 1 : 0).leaf("open_msg", "")
                        .leaf("close_msg", "Thank you for reading " + b.name + ".").ok().toString();
            }
            case "details/add_tracing_detail":
            case "details/remove_tracing_detail": {
                if (me == null) return x.result("1011", "Unknown user.").toString();
                String id = str(f, "collections_id");
                if (cat.collection(id) == null) return x.result("1013", "No such collection.").toString();
                if (call.startsWith("details/add")) me.tracing.add(id);
                else me.tracing.remove(id);
                return x.ok().toString();
            }
            case "details/get_collection_detail": return collectionBooks(x, f, me);
            case "details/send_bookmark_statistics": return x.ok().toString();
            case "details/get_notice_detail": {
                Catalogue.Notice n = cat.notices.get(cat.notices.size() - 1);
                return x.leaf("id", n.id).leaf("content", n.content).leaf("uri", n.uri).ok().toString();
            }
            case "details/get_shortcut_detail": {
                Catalogue.Shortcut s = null;
                for (Catalogue.Shortcut c : cat.shortcuts) if (String.valueOf(c.id).equals(str(f, "shortcut_id"))) s = c;
                if (s == null) return x.result("1014", "No such shortcut.").toString();
                x.ok();
                for (Catalogue.Icon i : s.icons) x.open("icon").leaf("id", i.id).leaf("name", i.name).leaf("description", i.description)
                        .leaf("caption", i.caption).leaf("cover", img("icon/" + i.id)).leaf("background_image", img("icon/" + i.id + "_bg.png"))
                        .leaf("caption_bgcolor", "0,0,0,128").leaf("uri", i.uri)
                        .open("dimension").leaf("size", "s").leaf("width", 200).leaf("height", 150).close("dimension")
                        .open("dimension").leaf("size", "l").leaf("width", 600).leaf("height", 450).close("dimension")
                        .close("icon");
                return x.toString();
            }
            // payments, logs, redeem
            case "payments/google_in_app_billing":
                paymentChecks.add(str(f, "signed_data"));
                return verifyPurchase(x, f);
            case "logger/payment_log":
                paymentLog.add(str(f, "user_id") + " " + str(f, "text"));
                return x.ok().toString();
            case "redeem/process_redeem_by_id": {
                String bookID = cat.redeem_codes.get(str(f, "redeem_code").trim().toUpperCase(Locale.ROOT));
                Catalogue.Book b = bookID == null ? null : cat.book(bookID);
                if (b == null) return x.leaf("code", "3001").leaf("desc", "This code is not valid.").toString();
                if (me == null) return x.leaf("code", "1011").leaf("desc", "Unknown user.").toString();
                if (!me.redeemed.add(str(f, "redeem_code").trim().toUpperCase(Locale.ROOT)))
                    return x.leaf("code", "3002").leaf("desc", "This code has already been used.").toString();
                me.owned.add(b.id);
                return x.leaf("code", "2000").leaf("desc", b.name + " has been added to your books.").toString();
            }
            // social
            case "social/unlink": return x.result("1015", "No Facebook account is linked.").toString();
            case "social/set_friend_list": return x.ok().toString();
            case "social/get_friend_list": return x.ok().open("reader24List").close("reader24List").toString();
            case "social/get_user_profile": return profile(x, accounts.get(str(f, "target_user_id")));
            case "social/update_user_profile":
                if (me != null && f.containsKey("nickname")) me.nickname = decode(str(f, "nickname"));
                if (me != null && f.containsKey("description")) me.description = decode(str(f, "description"));
                return profile(x, me);
            case "social/update_avatar":
                if (me != null && avatar != null) {
                    me.avatar = "img/avatar/" + me.id + "_" + (nextID++) + ".png";
                    server.putImage("/" + me.avatar, avatar);
                }
                return profile(x, me);
            // news through the main service (library hot) and the news service (library news)
            case "hot/get_news": case "news/get_news": return newsList(x, f, call.startsWith("news"));
            case "hot/get_news_detail": case "news/get_news_detail": {
                Catalogue.News n = cat.newsItem(str(f, "news_id"));
                if (n == null) return x.result("1016", "No such news.").toString();
                return news(x, "news_detail", n).ok().toString();
            }
            case "news/get_group_news":
                x.leaf("errorCode", "0").leaf("msg", "OK");
                for (Catalogue.NewsGroup g : cat.news_groups) x.open("group_item").leaf("rid", g.rid).leaf("platform_id", 1)
                        .leaf("group_name", g.name).leaf("sorting", g.sorting).leaf("color", g.color).close("group_item");
                return x.toString();
            // bookmark copies
            case "bookmark/get_bookmark_copy":
                if (me == null || me.bookmark.isEmpty()) return x.result("1017", "No bookmark copy saved.").toString();
                return x.open("bookmark_copy").leaf("content", URLEncoder.encode(me.bookmark, "UTF-8"))
                        .leaf("update_date", me.bookmarkDate).close("bookmark_copy").ok().toString();
            case "bookmark/set_bookmark_copy":
                if (me == null) return x.result("1011", "Unknown user.").toString();
                me.bookmark = str(f, "copy");
                me.bookmarkDate = now();
                return x.ok().toString();
            // comments
            case "comment/insert_comment": case "comment/add_comment": return addComment(x, f, me, call.endsWith("insert_comment"));
            case "comment/get_comment_list": case "comment/get_user_comment_list": case "comment/get_gathered_comment_list":
            case "comment/get_comment":
                return commentList(x, f, me, call);
            case "comment/like_comment": case "comment/dislike_comment": {
                Comment c = comment(str(f, "comment_id"));
                if (c == null || me == null) return x.result("1018", "No such comment.").toString();
                if (call.endsWith("/like_comment")) c.likes.add(me.id);
                else c.likes.remove(me.id);
                return x.ok().toString();
            }
            default:
                return x.result("1000", "Unknown call " + call + ".").toString();
        }
    }

    synchronized List<String> received(String what) {
        return new ArrayList<String>(what.equals("logger") ? actionLog : what.equals("payment_log") ? paymentLog
                : what.equals("payments") ? paymentChecks : what.equals("course") ? courseSubmissions : deviceTokens);
    }

    /** The view counts readers sent for a book (check_purchase_detail with view_count). */
    synchronized int viewCount(String bookID) {
        Integer n = viewCounts.get(bookID);
        return n == null ? 0 : n;
    }

    /** A micro-course page's answers (submit_data), posted to the course server's URL. */
    synchronized String courseSubmit(Map<String, String> f) {
        courseSubmissions.add(str(f, "submit_data"));
        return new Xml().ok().toString();
    }

    synchronized String actionLog(Map<String, String> f, byte[] body) {
        String text = f.containsKey("log") ? f.get("log") : new String(body, StandardCharsets.UTF_8);
        for (String line : text.split("\r?\n")) if (!line.trim().isEmpty()) actionLog.add(line);
        return new Xml().ok().toString();
    }

    // ---- accounts

    private String login(Map<String, String> f, Xml x) {
        if (!str(f, "device_token").isEmpty()) deviceTokens.add(str(f, "device_token"));
        String username = str(f, "username");
        Account a;
        if (!username.isEmpty()) {
            a = byUsername(username);
            if (a == null || !a.password.equals(str(f, "password")))
                return x.result("1001", "Incorrect e-mail or password.").toString();
        } else {
            a = device(str(f, "identifier"));
        }
        return social(x.ok(), a, true).toString();
    }

    private String register(Map<String, String> f, Xml x) {
        String username = str(f, "username").trim(), password = str(f, "password");
        if (!username.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return x.result("1003", "Please enter a valid e-mail.").toString();
        if (password.length() < 4) return x.result("1004", "The password needs 4 or more characters.").toString();
        if (byUsername(username) != null) return x.result("1002", "This e-mail is already registered.").toString();
        Account a = newAccount(str(f, "identifier"));
        a.username = username;
        a.password = password;
        a.nickname = username.substring(0, username.indexOf('@'));
        Account device = accounts.get(str(f, "user_id"));
        if (device != null && device.username == null) {
            // the books of the device's guest account move to the new account
            a.owned.addAll(device.owned);
            a.cloud.addAll(device.cloud);
        }
        return x.leaf("user_id", a.id).leaf("user_type", "2").ok().toString();
    }

    private Xml social(Xml x, Account a, boolean linked) {
        x.leaf("user_id", a.id).leaf("user_type", a.username == null ? "1" : "2").leaf("payment_method", "")
                .leaf("parent_control_level", 0).leaf("newsctr_unread_count", cat.news.size())
                .leaf("user_avatar", a.avatar.isEmpty() ? "" : server.baseUrl() + a.avatar)
                .leaf("user_nickname", a.nickname).leaf("user_description", a.description);
        if (linked && a.username != null) x.leaf("type", "2").leaf("unlinkable", "0").leaf("username", a.username);
        return x;
    }

    private String profile(Xml x, Account a) {
        if (a == null) return x.result("1011", "Unknown user.").toString();
        return x.leaf("user_id", a.id).leaf("user_nickname", a.nickname).leaf("user_fb_id", "")
                .leaf("user_avatar", a.avatar.isEmpty() ? "" : server.baseUrl() + a.avatar)
                .leaf("user_description", a.description).ok().toString();
    }

    private Account device(String identifier) {
        for (Account a : accounts.values()) if (a.username == null && a.identifier.equals(identifier)) return a;
        return newAccount(identifier);
    }

    private Account newAccount(String identifier) {
        Account a = new Account();
        a.id = String.valueOf(20000 + nextID++);
        a.identifier = identifier;
        accounts.put(a.id, a);
        return a;
    }

    private Account byUsername(String username) {
        for (Account a : accounts.values()) if (a.username != null && a.username.equalsIgnoreCase(username.trim())) return a;
        return null;
    }

    // ---- books

    /** Books of a feature (cate_type 1 or 11), channel (2) or collection (3); cate_id "0" or empty = all. */
    private List<Catalogue.Book> filter(String cateType, String requestID, String cateID) {
        List<Catalogue.Book> list = new ArrayList<Catalogue.Book>();
        for (Catalogue.Book b : cat.books) {
            String owner = cateType.equals("2") ? b.channel : cateType.equals("3") ? b.collection : b.feature;
            if (!requestID.equals(owner)) continue;
            if (!cateID.isEmpty() && !cateID.equals("0") && !b.categories.contains(cateID)) continue;
            list.add(b);
        }
        return list;
    }

    private List<Catalogue.Book> books(Set<String> ids) {
        List<Catalogue.Book> list = new ArrayList<Catalogue.Book>();
        if (ids != null) for (String id : ids) list.add(cat.book(id));
        Collections.reverse(list);
        return list;
    }

    private String bookList(Xml x, Map<String, String> f, Account me, List<Catalogue.Book> all) {
        x.leaf("total", all.size()).ok().open("book_list");
        for (Catalogue.Book b : page(all, f, "per_page")) {
            String cover = img("cover/" + b.id);
            bookFields(x.open("book"), f, me, b).open("cover").leaf("small", cover + ".jpg")
                    .leaf("medium", cover + "_m.jpg").leaf("large", cover + "_l.jpg").close("cover").close("book");
        }
        return x.close("book_list").toString();
    }

    private Xml bookFields(Xml x, Map<String, String> f, Account me, Catalogue.Book b) {
        Catalogue.Collection c = b.collection == null ? null : cat.collection(b.collection);
        return x.leaf("id", b.id).leaf("name", b.name).leaf("author", b.author).leaf("publisher", b.publisher)
                .leaf("is_subscribed", "0").leaf("is_purchased", owned(b, me) ? "1" : "0").leaf("restricted", b.restricted)
                .leaf("is_channel_book", b.channel == null ? "0" : "1").leaf("price", b.price).leaf("currency", currency(f))
                .leaf("book_version", "1").leaf("book_version_text", "").leaf("status", status(b, me))
                .leaf("collections_id", c == null ? "" : c.id).leaf("collections_name", c == null ? "" : c.name)
                .leaf("source", "hk").leaf("has_image_hq", "0").leaf("label", b.label).leaf("label_text", b.label_text)
                .leaf("latestBookText", "");
    }

    private String featureBookList(Xml x, Map<String, String> f, Account me) {
        x.ok();
        for (Catalogue.Feature ft : cat.features) {
            if (!ft.id.equals(str(f, "feature_id"))) continue;
            for (Catalogue.Category c : ft.categories) {
                List<Catalogue.Book> list = filter("1", ft.id, c.id);
                x.open("category").leaf("id", c.id).leaf("name", c.name).leaf("highlight_color", c.highlight_color)
                        .leaf("highlight_color_text", "255,255,255,255").leaf("highlight_text", c.highlight_text)
                        .leaf("total", list.size()).open("book_list");
                for (Catalogue.Book b : list.subList(0, Math.min(6, list.size())))
                    bookFields(x.open("book"), f, me, b).leaf("bkcover", img("cover/" + b.id)).close("book");
                x.close("book_list").close("category");
            }
        }
        return x.toString();
    }

    private String collectionBooks(Xml x, Map<String, String> f, Account me) {
        Catalogue.Collection c = cat.collection(str(f, "collections_id"));
        if (c == null) return x.result("1013", "No such collection.").toString();
        List<Catalogue.Book> all = cat.booksOf(c.id);
        x.leaf("total", all.size()).ok();
        int volume = 1;
        for (Catalogue.Book b : page(all, f, "per_page")) {
            x.open("book").leaf("id", b.id).leaf("label", "Vol. " + volume++).leaf("name", b.name).leaf("price", b.price)
                    .leaf("status", status(b, me)).leaf("restricted", b.restricted).leaf("is_purchased", owned(b, me) ? "1" : "0")
                    .leaf("is_subscribed", "0").leaf("is_channel_book", b.channel == null ? "0" : "1")
                    .leaf("collections_id", c.id).leaf("collections_name", c.name)
                    .leaf("collections_cover", img("collection/" + c.id + ".png")).leaf("show_collection", "1")
                    .leaf("bkcover", img("cover/" + b.id)).close("book");
        }
        return x.toString();
    }

    private String bookDetail(Xml x, Map<String, String> f, Account me) {
        Catalogue.Book b = cat.book(str(f, "book_id"));
        if (b == null) return x.result("1009", "No such book.").toString();
        boolean free = b.price.equals("0.00"), owned = owned(b, me);
        if (b.channel != null) x.open("channel").leaf("id", b.channel).leaf("cover", img("channel/" + b.channel + "_m.png")).close("channel");
        String prev = "", next = "";
        if (b.collection != null) {
            List<Catalogue.Book> series = cat.booksOf(b.collection);
            int i = series.indexOf(b);
            prev = i > 0 ? series.get(i - 1).id : "";
            next = i < series.size() - 1 ? series.get(i + 1).id : "";
            int volume = 1;
            for (Catalogue.Book s : series) x.open("book_collection").leaf("id", s.id).leaf("label", "Vol. " + volume++).close("book_collection");
        }
        int related = 0;
        for (Catalogue.Book r : cat.books) {
            if (r != b && related < 3 && r.categories.contains(b.categories.get(0))) {
                x.open("related_book").leaf("id", r.id).leaf("bkcover", img("cover/" + r.id)).close("related_book");
                related++;
            }
        }
        Catalogue.Collection c = b.collection == null ? null : cat.collection(b.collection);
        String link = server.baseUrl() + "book/" + b.id;
        x.open("social_detail").leaf("social_subject", b.name).leaf("social_desc", b.description)
                .leaf("social_google_link", link).leaf("social_link", link).leaf("social_image", img("cover/" + b.id + "_l.jpg"))
                .leaf("social_email_template", "<p>" + b.name + "</p><p>" + link + "</p>").close("social_detail");
        return x.leaf("name", b.name).leaf("id", b.id).leaf("bkcover", img("cover/" + b.id)).leaf("price", b.price)
                .leaf("billing_id", b.billing_id).leaf("currency", currency(f)).leaf("isbn", b.isbn).leaf("author", b.author)
                .leaf("author_desc", "").leaf("publisher", b.publisher).leaf("publish_date", b.publish_date)
                .leaf("description", b.description).leaf("short_description", b.description).leaf("tags", b.tags)
                .leaf("source", "hk").leaf("flip_mode", b.viewer_type == 3 ? 1 : 0).leaf("snsType", 0).leaf("facebook_download", 0)
                .leaf("collections_id", c == null ? "" : c.id).leaf("collections_name", c == null ? "" : c.name)
                .leaf("collections_cover", c == null ? "" : img("collection/" + c.id + ".png"))
                .leaf("show_collection", c == null ? "0" : "1")
                .leaf("tracing", c != null && me != null && me.tracing.contains(c.id) ? "1" : "0")
                .leaf("purchased", owned ? "1" : "0").leaf("subscribed", "0").leaf("restricted", b.restricted)
                .leaf("preview", b.preview).leaf("preview_prefix", img("preview/" + b.id + "/p")).leaf("preview_suffix", ".jpg")
                .leaf("downloadable", free || owned ? "1" : "0").leaf("file_size", bookFile(b.id, 0).length)
                .leaf("prev_book_id", prev).leaf("next_book_id", next)
                .leaf("video_mode", "0").leaf("sound_mode", "0").leaf("text_mode", b.viewer_type == 2 ? "1" : "0")
                .leaf("book_version", "1").leaf("purchase_status", free || owned ? "1" : "2").leaf("subscribe_status", "0")
                .leaf("download_status", free || owned ? "2" : "0").leaf("latest_book_text", "")
                .leaf("label", b.label).leaf("label_text", b.label_text)
                .leaf("coin_button", "0").leaf("purchase_button", free || owned ? "0" : "1").ok().toString();
    }

    /**
     * One fragment per book (id 0, the zipped book), with the key and assign_id in the Cryptogram form; an EPUB book
     * has the .epub itself first (id 1, viewer type 2: DownloadService moves it to books/<id>/<id>.epub), then its
     * unpacked tree (id 0, no viewer's file: DownloadService extracts it).
     */
    private String downloadDetail(Xml x, Map<String, String> f, Account me) throws Exception {
        Catalogue.Book b = cat.book(str(f, "book_id"));
        if (b == null) return x.result("1009", "No such book.").toString();
        if (!readable(b, me)) return x.result("999", "Please buy this book before downloading it.").toString();
        String assign = String.valueOf(700000 + nextID++);
        assignments.put(assign, b.id);
        String key = BookFiles.keyFor(b.id);
        x.leaf("assign_id", BookFiles.encodeKey(assign)).ok();
        for (int fragment : b.viewer_type == 2 ? new int[] {1, 0} : new int[] {0}) {
            byte[] data = bookFile(b.id, fragment);
            x.open("fragment").leaf("id", fragment)
                    .leaf("file_url", server.baseUrl() + "files/" + b.id + "/" + fragment).leaf("md5", md5(data));
            if (b.viewer_type != 2 || fragment == 1) x.leaf("viewer_type", b.viewer_type);
            x.leaf("fragment_size_byte", data.length).leaf("page_number", BookFiles.pageCount(b.viewer_type));
            if (b.viewer_type == 1) x.leaf("pdf_key", key).leaf("image_key", key);
            if (b.viewer_type == 2) x.leaf("epub_key", key);
            if (b.viewer_type == 3) x.leaf("image_key", key);
            if (b.viewer_type == 4) x.leaf("mc_key", key);
            x.close("fragment");
        }
        return x.toString();
    }

    /** A fragment's file, built once with the book's key: the zipped book (0), an EPUB book's .epub (1). */
    synchronized byte[] bookFile(String bookID, int fragment) {
        byte[] data = bookFiles.get(bookID + "/" + fragment);
        Catalogue.Book b = cat.book(bookID);
        if (data == null && b != null && (fragment == 0 || fragment == 1 && b.viewer_type == 2)) {
            try {
                data = fragment == 1 ? BookFiles.epub(b.id)
                        : BookFiles.zip(b.id, b.viewer_type, BookFiles.keyFor(b.id), server.baseUrl() + "course/" + b.id);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            bookFiles.put(bookID + "/" + fragment, data);
        }
        return data;
    }

    private String paymentList(Xml x, Map<String, String> f) {
        if (f.containsKey("channel_id")) {
            Catalogue.Channel c = cat.channel(str(f, "channel_id"));
            if (c == null) return x.result("1007", "No such channel.").toString();
            x.ok();
            for (Catalogue.Period p : c.periods) x.open("channel_payment").leaf("channel_id", c.id).leaf("name", c.name)
                    .leaf("description", c.description).leaf("valid_days", p.valid_days).leaf("currency", currency(f))
                    .leaf("price", p.price).leaf("pid", p.billing_id).leaf("billing_id", p.billing_id)
                    .leaf("period_desc", p.valid_days + " days").close("channel_payment");
            return x.toString();
        }
        Catalogue.Book b = cat.book(str(f, "book_id"));
        if (b == null || b.price.equals("0.00")) return x.result("1009", "This book is not for sale.").toString();
        return x.ok().open("book_payment").leaf("name", b.name).leaf("currency", currency(f)).leaf("price", b.price)
                .leaf("pid", b.billing_id).leaf("billing_id", b.billing_id).leaf("description", b.description)
                .close("book_payment").toString();
    }

    /**
     * A shop checks the store's signature over the purchase data with the store's public key
     * before it grants anything. This server holds no such key, so no purchase can be verified:
     * malformed or unknown purchases get their own reasons, all others the refusal.
     */
    private String verifyPurchase(Xml x, Map<String, String> f) {
        String signed = str(f, "signed_data");
        com.google.gson.JsonObject purchase;
        try {
            purchase = com.google.gson.JsonParser.parseString(signed).getAsJsonObject();
        } catch (Exception e) {
            return x.result("4001", "The purchase data cannot be read.").toString();
        }
        if (str(f, "signature").isEmpty()) return x.result("4002", "The purchase is not signed.").toString();
        String product = purchase.has("productId") ? purchase.get("productId").getAsString() : "";
        boolean known = false;
        for (Catalogue.Book b : cat.books) known |= product.equals(b.billing_id);
        for (Catalogue.Channel c : cat.channels) for (Catalogue.Period p : c.periods) known |= product.equals(p.billing_id);
        if (!known) return x.result("4003", "Unknown product " + product + ".").toString();
        return x.result("4004", "The purchase could not be verified with the store.").toString();
    }

    private String blocks(Xml x, Map<String, String> f) {
        String only = str(f, "block_id");
        for (Catalogue.Block b : cat.blocks) {
            if (!only.isEmpty() && !only.startsWith("-") && !only.equals(b.id)) continue;
            x.open("block").leaf("id", b.id).leaf("title", b.title).leaf("more_uri", b.more_uri).leaf("total", b.items.size())
                    .leaf("column", b.column).leaf("ratio", b.ratio).leaf("type", b.type).open("item_list");
            for (Catalogue.Item i : only.isEmpty() ? b.items : page(b.items, f, "per_page"))
                x.open("item").leaf("id", i.id).leaf("bkcover", img("landing/" + i.id)).leaf("caption1", i.caption1)
                        .leaf("caption2", i.caption2).leaf("uri", i.uri).close("item");
            x.close("item_list").close("block");
        }
        return x.toString();
    }

    private void banner(Xml x, String tag, Catalogue.Banner b) {
        x.open(tag).leaf("id", b.id).leaf("bkcover", img("banner/" + b.id + ".jpg")).leaf("uri", b.uri).leaf("score", b.score).close(tag);
    }

    private boolean owned(Catalogue.Book b, Account me) {
        return me != null && me.owned.contains(b.id);
    }

    /** A book's status in the store lists, in the codes their cells read: 1 bought, 5 free, 0 to buy. */
    private int status(Catalogue.Book b, Account me) {
        return owned(b, me) ? 1 : b.price.equals("0.00") ? 5 : 0;
    }

    private boolean readable(Catalogue.Book b, Account me) {
        return b.price.equals("0.00") || owned(b, me);
    }

    // ---- news

    private String newsList(Xml x, Map<String, String> f, boolean newsService) {
        String groups = newsService ? str(f, "news_group") : str(f, "news_groups");
        List<Catalogue.News> all = new ArrayList<Catalogue.News>();
        for (Catalogue.News n : cat.news) {
            boolean all0 = groups.isEmpty() || groups.equals("0");
            for (String g : groups.split(",")) all0 |= g.trim().equals(String.valueOf(n.group));
            if (all0) all.add(0, n);
        }
        x.leaf("total", all.size());
        if (newsService) x.leaf("errorCode", "0").leaf("msg", "OK");
        else x.ok();
        for (Catalogue.News n : page(all, f, "offset")) news(x, newsService ? "news_item_item" : "news", n);
        return x.toString();
    }

    private Xml news(Xml x, String tag, Catalogue.News n) {
        return x.open(tag).leaf("id", n.id).leaf("total_count", n.id * 10).leaf("book_id", n.book_id).leaf("title", n.title)
                .leaf("short_desc", n.short_desc).leaf("banner_img", img("news/" + n.id + "_banner.png"))
                .leaf("displayDate", n.date).leaf("square_img", img("news/" + n.id + "_square.png"))
                .leaf("large_banner_flag", n.id == 1 ? 1 : 0).leaf("crtDatetime", n.date).leaf("display_name", "Shop")
                .leaf("time_diff", "").leaf("time_diff_str", n.date.substring(0, 10))
                .leaf("url", server.baseUrl() + "news/page/" + n.id).leaf("mobile_url", server.baseUrl() + "news/page/" + n.id)
                .leaf("url_type", 0).close(tag);
    }

    synchronized byte[] newsPage(String id) {
        Catalogue.News n = cat.newsItem(id.replaceAll("[^0-9]", ""));
        String html = n == null ? "<html><body>No such news.</body></html>"
                : "<html><body><h1>" + n.title + "</h1><p>" + n.body + "</p></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    // ---- comments

    private String addComment(Xml x, Map<String, String> f, Account me, boolean onBook) {
        if (me == null) return x.result("1011", "Unknown user.").toString();
        String content = decode(str(f, "content")).trim();
        if (content.isEmpty()) return x.result("1019", "The comment is empty.").toString();
        Comment c = new Comment();
        c.id = nextID++;
        c.userID = me.id;
        c.content = content;
        c.date = now();
        if (onBook) {
            if (cat.book(str(f, "book_id")) == null) return x.result("1009", "No such book.").toString();
            c.bookID = str(f, "book_id");
        } else {
            Comment parent = comment(str(f, "parent_id"));
            if (parent == null) return x.result("1018", "No such comment.").toString();
            c.parent = parent.id;
            c.bookID = parent.bookID;
        }
        comments.add(c);
        if (!onBook) return x.ok().toString();
        List<Comment> list = new ArrayList<Comment>();
        for (Comment o : comments) if (o.parent == 0 && o.bookID.equals(c.bookID)) list.add(0, o);
        x.leaf("total", list.size()).ok();
        int limit = Integer.parseInt(str(f, "limit").isEmpty() ? "10" : str(f, "limit"));
        for (Comment o : list.subList(0, Math.min(limit, list.size()))) comment(x, o, me);
        return x.toString();
    }

    private String commentList(Xml x, Map<String, String> f, Account me, String call) {
        List<Comment> list = new ArrayList<Comment>();
        Comment parent = null;
        if (call.endsWith("/get_comment")) {
            parent = comment(str(f, "comment_id"));
            if (parent == null) return x.result("1018", "No such comment.").toString();
        }
        for (Comment c : comments) {
            boolean in;
            if (parent != null) in = c.parent == parent.id;
            else if (call.equals("comment/get_user_comment_list")) in = c.userID.equals(str(f, "target_user_id"));
            else if (call.equals("comment/get_comment_list")) in = c.parent == 0 && c.bookID.equals(str(f, "book_id"));
            else in = c.parent == 0;
            if (in) list.add(parent != null ? list.size() : 0, c);
        }
        x.leaf("total", list.size()).ok();
        if (parent != null && str(f, "page").matches("0|1|")) comment(x, parent, me);
        for (Comment c : page(list, f, parent != null ? "perPage" : "per_page")) comment(x, c, me);
        return x.toString();
    }

    private void comment(Xml x, Comment c, Account me) {
        Account a = accounts.get(c.userID);
        Catalogue.Book b = cat.book(c.bookID);
        int children = 0;
        for (Comment o : comments) if (o.parent == c.id) children++;
        x.open("comment").leaf("id", c.id).leaf("user_id", c.userID).leaf("username", a.username == null ? "" : a.username)
                .leaf("nickname", a.nickname).leaf("is_guest", a.username == null ? "1" : "0").leaf("create_date", c.date)
                .leaf("content", c.content).leaf("enable", "1").leaf("book_id", c.bookID).leaf("source_name", b.name)
                .leaf("source_desc", b.author).leaf("source_cover", img("cover/" + b.id + ".jpg")).leaf("ip", "")
                .leaf("parent_id", c.parent).leaf("like_count", c.likes.size()).leaf("child_count", children)
                .leaf("date_diff_text", c.date.substring(0, 10))
                .leaf("uri", "reader24://message?action=get_comment_detail&comment_id=" + c.id)
                .leaf("source_uri", "reader24://message?action=get_book_detail&book_id=" + b.id)
                .leaf("user_avatar", a.avatar.isEmpty() ? "" : server.baseUrl() + a.avatar)
                .leaf("user_profile_uri", "reader24://message?action=get_user_profile&user_id=" + a.id)
                .leaf("user_liked", me != null && c.likes.contains(me.id) ? "1" : "0").close("comment");
    }

    private Comment comment(String id) {
        for (Comment c : comments) if (String.valueOf(c.id).equals(id)) return c;
        return null;
    }

    // ---- helpers

    /** The page asked for by page (1-based) and the page-size field; a page out of range is empty. */
    private static <T> List<T> page(List<T> all, Map<String, String> f, String sizeField) {
        int page = Math.max(1, parse(str(f, "page"), 1)), size = parse(str(f, sizeField), 20);
        if (size <= 0) size = 20;
        int from = (page - 1) * size;
        return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String str(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v;
    }

    private static String currency(Map<String, String> f) {
        return str(f, "currency").isEmpty() ? "HKD" : str(f, "currency");
    }

    private String img(String path) {
        return server.baseUrl() + "img/" + path;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Base64 text as the app's encoder writes it (line breaks may vary); text that does not decode
     * to readable UTF-8 (a plain keyword from a URI's parameters) is taken as it is.
     */
    static String decode(String base64) {
        try {
            String text = new String(Base64.getMimeDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
            for (char c : text.toCharArray()) {
                if (c == '\uFFFD' || (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t')) return base64;
            }
            return text;
        } catch (Exception e) {
            return base64;
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
