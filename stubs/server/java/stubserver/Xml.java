package stubserver;

/** Builds the compact XML replies: no whitespace between elements, leaf text escaped as is. */
class Xml {
    private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");

    Xml open(String name) {
        sb.append('<').append(name).append('>');
        return this;
    }

    Xml close(String name) {
        sb.append("</").append(name).append('>');
        return this;
    }

    Xml leaf(String name, Object value) {
        return open(name).text(value).close(name);
    }

    Xml text(Object value) {
        String s = value == null ? "" : String.valueOf(value);
        sb.append(s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        return this;
    }

    Xml raw(String xml) {
        sb.append(xml);
        return this;
    }

    Xml result(String code, String msg) {
        return leaf("result", code).leaf("result_msg", msg);
    }

    Xml ok() {
        return result("2000", "OK");
    }

    @Override
    public String toString() {
        return sb + "</response>";
    }
}
