package com.seldatia.minegocio2.fragments.compras;

import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Robolectric's PdfDocument has no native part (startPage fails with "document is closed!"). This
 * shadow gives it a handle and writes a bare PDF with one page object per finished page, so the
 * receipts run to their file; what is drawn is not kept.
 */
@Implements(PdfDocument.class)
public class PdfSombra {
    private int paginas;

    @Implementation
    protected long nativeCreateDocument() { return 1; }

    @Implementation
    protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) { return 1; }

    @Implementation
    protected void nativeFinishPage(long doc) { paginas++; }

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        for (int i = 1; i <= paginas; i++) pdf.append(i).append(" 0 obj << /Type /Page >> endobj\n");
        out.write(pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long doc) { }
}
