// Stand-in for the PlugPDF SDK's PlugPDFException.
package com.epapyrus.plugpdf.core;

public class PlugPDFException extends Exception {

    public static class InvalidLicense extends PlugPDFException {
    }
}
