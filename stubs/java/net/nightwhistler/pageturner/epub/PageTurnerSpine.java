// Stand-in for the PageTurnerSpine type: epub/PageView only declares a field of it.
package net.nightwhistler.pageturner.epub;

public class PageTurnerSpine {
}
