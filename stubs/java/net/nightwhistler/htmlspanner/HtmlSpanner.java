// Stand-in for HtmlSpanner: epub/PageView only constructs one and keeps it in a field.
package net.nightwhistler.htmlspanner;

public class HtmlSpanner {
}
