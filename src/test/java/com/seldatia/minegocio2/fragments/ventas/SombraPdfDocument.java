package com.seldatia.minegocio2.fragments.ventas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric has no native PDF writer: this shadow lets PdfDocument draw each page into a bitmap and
 * writes a small file that starts like a PDF and carries the page count (read back by SombraPdfRenderer).
 * Needs @GraphicsMode(NATIVE).
 */
@Implements(PdfDocument.class)
public class SombraPdfDocument {

    @RealObject
    private PdfDocument real;
    private final List<Bitmap> paginas = new ArrayList<>();
    /** Pages of the last document written. */
    public static List<Bitmap> ultimas = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        Constructor<PdfDocument.Page> c = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        c.setAccessible(true);
        PdfDocument.Page page = c.newInstance(new Canvas(bitmap), info);
        ReflectionHelpers.setField(real, "mCurrentPage", page);
        paginas.add(bitmap);
        return page;
    }

    @Implementation
    protected void nativeFinishPage(long documento) {
    }

    @Implementation
    protected void nativeWriteTo(long documento, OutputStream out, byte[] chunk) throws IOException {
        out.write(String.format("%%PDF-1.4\n%%paginas=%d\n", paginas.size()).getBytes(StandardCharsets.US_ASCII));
        for (Bitmap b : paginas) {
            out.write(String.format("%%pagina %dx%d\n", b.getWidth(), b.getHeight()).getBytes(StandardCharsets.US_ASCII));
        }
        out.write("%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        ultimas = paginas;
    }

    @Implementation
    protected void nativeClose(long documento) {
    }
}
