// Stand-in for the PlugPDF SDK's DocumentState: how opening a document ended.
package com.epapyrus.plugpdf.core.viewer;

public class DocumentState {

    public enum OPEN {
        SUCCESS, WRONG_PASSWD, FAILED
    }
}
