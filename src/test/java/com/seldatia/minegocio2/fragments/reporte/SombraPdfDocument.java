package com.seldatia.minegocio2.fragments.reporte;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Robolectric has no PdfDocument (its native part returns 0, so every startPage fails with
 * "document is closed!"). This shadow gives the document a handle and writes a minimal PDF with one
 * empty page object per finished page, so the app's PDF code runs to the file and the FileModal.
 * What is drawn on the pages is not kept.
 */
@Implements(PdfDocument.class)
public class SombraPdfDocument {

    private int paginas;

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    // Each page draws on a plain canvas (kept here so its handle stays valid while the page is open).
    private static Canvas lienzo;

    @Implementation
    protected static long nativeStartPage(long documento, int ancho, int alto, int izquierda, int arriba, int derecha, int abajo) {
        lienzo = new Canvas();
        return lienzo.getNativeCanvasWrapper();
    }

    @Implementation
    protected void nativeFinishPage(long documento) {
        paginas++;
    }

    @Implementation
    protected void nativeWriteTo(long documento, OutputStream salida, byte[] bloque) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        for (int i = 0; i < paginas; i++) {
            pdf.append(i + 1).append(" 0 obj << /Type /Page >> endobj\n");
        }
        salida.write(pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long documento) {
    }
}
