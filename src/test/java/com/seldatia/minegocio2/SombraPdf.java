/*
 * Replaces PdfDocument's native side for Robolectric. startPage and finishPage keep the
 * framework's own page bookkeeping by setting its private fields through reflection, while each
 * finished page's recording canvas is held, in order, until writeTo serializes them all at once.
 * Lector and Pagina form the reading side and parse only the MediaBox sizes back out of the
 * written text, so a round trip through both checks page count and page dimensions.
 */
package com.seldatia.minegocio2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

/**
 * Robolectric has no PdfDocument (its native part answers 0, so startPage throws "document is closed").
 * This shadow gives each page a canvas over a bitmap of the page's size that draws as usual and also records the
 * texts and images drawn where they are really seen: a call is kept only when its bounds fall inside the current
 * clip, so a field that its view clips away, wholly or in part, is not kept. writeTo writes them as a plain PDF: each text
 * as a Helvetica "(...) Tj" and each image as an RGB XObject. Lector and Pagina read such a file back for
 * PdfRenderer (page count and sizes; pages render white).
 * Use with @GraphicsMode(NATIVE) and @Config(shadows = {SombraPdf.class, SombraPdf.Lector.class, SombraPdf.Pagina.class}).
 */
@Implements(PdfDocument.class)
public class SombraPdf {

    /**
     * The shadowed PdfDocument itself; its private fields are written so that its public getPages
     * and the page it holds as current agree with this shadow.
     */
    @RealObject
    private PdfDocument real;
    private final List<CanvasRegistro> paginas = new ArrayList<>();
    /**
     * Canvas of the page now open: set by startPage and appended to paginas by finishPage, so
     * pages have to be finished one at a time, in the order they were started.
     */
    private CanvasRegistro actual;

    @Implementation
    protected long nativeCreateDocument() {
        // A nonzero handle stops the framework's closed-document check from firing; nothing uses
        // it as a real native handle.
        return 1;
    }

    @Implementation
    protected void nativeClose(long documento) {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        actual = new CanvasRegistro(info.getPageWidth(), info.getPageHeight());
        // Page's constructor is not public, so it is built by reflection around the recording
        // canvas; drawing on page.getCanvas() then goes through CanvasRegistro.
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, actual), ClassParameter.from(PdfDocument.PageInfo.class, info));
        // Mirrors what the framework does on startPage, so code that reads mCurrentPage sees this
        // page as open.
        ReflectionHelpers.setField(real, "mCurrentPage", page);
        return page;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // With mCanvas cleared, the page's getCanvas returns null, as it does for a real finished
        // page.
        ReflectionHelpers.setField(page, "mCanvas", null);
        ReflectionHelpers.setField(real, "mCurrentPage", null);
        // Adding the PageInfo to mPages keeps PdfDocument.getPages() in step with the pages
        // recorded here.
        List<PdfDocument.PageInfo> infos = ReflectionHelpers.getField(real, "mPages");
        infos.add(page.getInfo());
        paginas.add(actual);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        Escritor pdf = new Escritor();
        int nPaginas = paginas.size();
        // 1 catalogo, 2 paginas, 3 fuente; despues, por pagina: contenido, imagenes, pagina
        StringBuilder kids = new StringBuilder();
        List<byte[]> resto = new ArrayList<>();
        // Ids are handed out in the same order the bodies go into resto, which Escritor numbers by
        // write order. Example: one page with one image gives content 4, image 5 and page 6.
        int siguiente = 4;
        for (CanvasRegistro p : paginas) {
            StringBuilder contenido = new StringBuilder();
            StringBuilder xobjects = new StringBuilder();
            int contenidoId = siguiente++;
            List<byte[]> imagenes = new ArrayList<>();
            for (Object op : p.operaciones) {
                if (op instanceof Texto) {
                    Texto t = (Texto) op;
                    // PDF's origin is bottom-left and the canvas's is top-left, so y is flipped
                    // against the page height; with alto 842, a baseline at y 100 is written at
                    // 742.
                    contenido.append(String.format(Locale.US, "BT /F1 %.1f Tf %.2f %.2f Td (%s) Tj ET\n",
                            t.tamano, t.x, p.alto - t.y, escapar(t.texto)));
                } else {
                    Imagen im = (Imagen) op;
                    int id = siguiente++;
                    String nombre = "Im" + id;
                    xobjects.append(String.format(Locale.US, "/%s %d 0 R ", nombre, id));
                    // The cm matrix stretches the unit-square image to the destination's width and
                    // height and moves it to its lower-left corner, again flipping y through
                    // destino.bottom.
                    contenido.append(String.format(Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /%s Do Q\n",
                            im.destino.width(), im.destino.height(), im.destino.left, p.alto - im.destino.bottom, nombre));
                    imagenes.add(imagen(im.bitmap));
                }
            }
            int paginaId = siguiente++;
            kids.append(paginaId).append(" 0 R ");
            // An empty dictionary prefix yields an uncompressed stream with only /Length; encoding
            // as ISO-8859-1 turns any character outside that set into '?'.
            resto.add(flujo("", contenido.toString().getBytes(StandardCharsets.ISO_8859_1)));
            resto.addAll(imagenes);
            resto.add(String.format(Locale.US, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Resources << /Font << /F1 3 0 R >> /XObject << %s>> >> /Contents %d 0 R >>",
                    p.ancho, p.alto, xobjects, contenidoId).getBytes(StandardCharsets.ISO_8859_1));
        }
        pdf.objeto("<< /Type /Catalog /Pages 2 0 R >>".getBytes(StandardCharsets.ISO_8859_1));
        // /Count is the number of finished pages; a page started but never finished is not
        // written.
        pdf.objeto(String.format(Locale.US, "<< /Type /Pages /Kids [%s] /Count %d >>", kids, nPaginas).getBytes(StandardCharsets.ISO_8859_1));
        pdf.objeto("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".getBytes(StandardCharsets.ISO_8859_1));
        // Written after the fixed three objects, so these bodies become objects 4 onward, matching
        // the ids computed in the loop.
        for (byte[] o : resto) pdf.objeto(o);
        out.write(pdf.terminar());
    }

    /**
     * The backslash is escaped first so the backslashes added for the parentheses are not doubled;
     * line breaks become spaces so each text stays a single Tj string.
     */
    private static String escapar(String texto) {
        return texto.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                .replace("\n", " ").replace("\r", " ");
    }

    private static byte[] flujo(String dic, byte[] datos) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] cabeza = String.format(Locale.US, "<< %s/Length %d >>\nstream\n", dic, datos.length).getBytes(StandardCharsets.ISO_8859_1);
        b.write(cabeza, 0, cabeza.length);
        b.write(datos, 0, datos.length);
        byte[] fin = "\nendstream".getBytes(StandardCharsets.ISO_8859_1);
        b.write(fin, 0, fin.length);
        return b.toByteArray();
    }

    /**
     * Alpha is dropped: each ARGB pixel keeps only its red, green and blue bytes, so 0x80FF8000
     * becomes FF 80 00 and transparency is lost.
     */
    private static byte[] imagen(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixeles = new int[w * h];
        bitmap.getPixels(pixeles, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < pixeles.length; i++) {
            rgb[i * 3] = (byte) (pixeles[i] >> 16);
            rgb[i * 3 + 1] = (byte) (pixeles[i] >> 8);
            rgb[i * 3 + 2] = (byte) pixeles[i];
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rgb);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        return flujo(String.format(Locale.US, "/Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", w, h),
                z.toByteArray());
    }

    /**
     * Builds the whole file in memory and records each object's byte offset for the
     * cross-reference table; object numbers are implied by call order, starting at 1.
     */
    private static final class Escritor {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();
        private final List<Integer> offsets = new ArrayList<>();

        Escritor() {
            escribir("%PDF-1.4\n");
        }

        void escribir(String s) {
            byte[] x = s.getBytes(StandardCharsets.ISO_8859_1);
            b.write(x, 0, x.length);
        }

        void objeto(byte[] cuerpo) {
            offsets.add(b.size());
            // The offset is added before the header is written, so the list's size is this
            // object's 1-based number.
            escribir((offsets.size()) + " 0 obj\n");
            b.write(cuerpo, 0, cuerpo.length);
            escribir("\nendobj\n");
        }

        byte[] terminar() {
            int xref = b.size();
            // Entry 0 is the required free head of the list, so Size is one more than the object
            // count; ten-digit offsets followed by a space and newline keep every entry at 20
            // bytes.
            escribir("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int o : offsets) escribir(String.format(Locale.US, "%010d 00000 n \n", o));
            escribir("trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            return b.toByteArray();
        }
    }

    private static final class Texto {
        final float x, y, tamano;
        final String texto;

        Texto(float x, float y, float tamano, String texto) {
            this.x = x;
            this.y = y;
            this.tamano = tamano;
            this.texto = texto;
        }
    }

    private static final class Imagen {
        final Bitmap bitmap;
        final RectF destino;

        Imagen(Bitmap bitmap, RectF destino) {
            this.bitmap = bitmap;
            this.destino = destino;
        }
    }

    /** Canvas over a bitmap of the page's size that also keeps what is drawn, in page coordinates. */
    static final class CanvasRegistro extends Canvas {
        final int ancho, alto;
        final List<Object> operaciones = new ArrayList<>();

        CanvasRegistro(int ancho, int alto) {
            super(Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888));
            this.ancho = ancho;
            this.alto = alto;
        }

        /** Whether the box lies within the current clip, give or take a point: what is cut is not kept. */
        private boolean dentro(RectF caja) {
            // getClipBounds is in local coordinates, the same space as the boxes passed in, so the
            // check runs before any point is mapped. With the one-point slack, a box 0.5 past the
            // clip is kept and one 2 past it is dropped.
            Rect clip = getClipBounds();
            return clip.left <= caja.left + 1 && clip.top <= caja.top + 1
                    && caja.right - 1 <= clip.right && caja.bottom - 1 <= clip.bottom;
        }

        private void texto(CharSequence texto, float x, float y, Paint paint) {
            // The anchor point is mapped through the current matrix to page coordinates for
            // storage, while the clip test uses the unmapped x and y.
            float[] p = {x, y};
            getMatrix().mapPoints(p);
            float ancho = paint.measureText(texto, 0, texto.length());
            // Alignment moves x to the text's left edge: centered text 40 wide at x 100 spans 80
            // to 120, so the clip test covers its real extent.
            if (paint.getTextAlign() == Paint.Align.CENTER) x -= ancho / 2;
            else if (paint.getTextAlign() == Paint.Align.RIGHT) x -= ancho;
            // Blank strings are never kept; the box runs from the ascent, which is negative, above
            // the baseline down to the descent below it.
            if (texto.toString().trim().length() > 0 && dentro(new RectF(x, y + paint.ascent(), x + ancho, y + paint.descent())))
                operaciones.add(new Texto(p[0], p[1], paint.getTextSize(), texto.toString()));
        }

        private void imagen(Bitmap bitmap, RectF destino) {
            if (!dentro(destino)) return;
            RectF d = new RectF(destino);
            getMatrix().mapRect(d);
            // A copy is stored so later changes the caller makes to its bitmap do not alter what
            // writeTo emits.
            operaciones.add(new Imagen(bitmap.copy(Bitmap.Config.ARGB_8888, false), d));
        }

        /**
         * Each override records first and then delegates to super, so the page bitmap is still
         * drawn as usual; the text overloads pass only the drawn slice to texto.
         */
        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            texto(new String(text, index, count), x, y, paint);
            super.drawText(text, index, count, x, y, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texto(text, x, y, paint);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            texto(text.substring(start, end), x, y, paint);
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texto(text.subSequence(start, end), x, y, paint);
            super.drawText(text, start, end, x, y, paint);
        }

        /**
         * Text laid out by views can arrive through drawTextRun instead of drawText, so runs are
         * recorded as well.
         */
        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y,
                                boolean isRtl, Paint paint) {
            texto(new String(text, index, count), x, y, paint);
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y,
                                boolean isRtl, Paint paint) {
            texto(text.subSequence(start, end), x, y, paint);
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            imagen(bitmap, new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight()));
            super.drawBitmap(bitmap, left, top, paint);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            imagen(bitmap, dst);
            super.drawBitmap(bitmap, src, dst, paint);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            imagen(bitmap, new RectF(dst));
            super.drawBitmap(bitmap, src, dst, paint);
        }

        /**
         * The matrix maps the bitmap's own bounds to where it lands; under a rotation this gives
         * its bounding box, which is what the clip test and the PDF placement use.
         */
        @Override
        public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            RectF d = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(d);
            imagen(bitmap, d);
            super.drawBitmap(bitmap, matrix, paint);
        }
    }

    /** PdfRenderer over a file that SombraPdf wrote: its pages and their sizes, read from the MediaBoxes. */
    @Implements(PdfRenderer.class)
    public static class Lector {
        /**
         * One width-height pair per MediaBox, in file order, which is the page order writeTo used.
         */
        private final List<int[]> tamanos = new ArrayList<>();
        private ParcelFileDescriptor entrada;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            entrada = input;
            // Read as ISO-8859-1 so each byte maps to one char and compressed image bytes cannot
            // break decoding.
            String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]").matcher(pdf);
            while (m.find()) tamanos.add(new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))});
            // No MediaBox means zero pages, so the constructor throws rather than yield an empty
            // renderer.
            if (tamanos.isEmpty()) throw new IOException("no es un PDF de prueba");
        }

        @Implementation
        protected int getPageCount() {
            return tamanos.size();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // The Page is made without its constructor and its Pagina shadow is given the size; an
            // out-of-range index throws from List.get.
            PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
            ((Pagina) Shadow.extract(page)).tamano = tamanos.get(index);
            return page;
        }

        @Implementation
        protected void close() throws IOException {
            entrada.close();
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Pagina {
        /**
         * Set only by Lector.openPage; getWidth and getHeight read it directly.
         */
        int[] tamano;

        @Implementation
        protected int getWidth() {
            return tamano[0];
        }

        @Implementation
        protected int getHeight() {
            return tamano[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // Fills the whole destination white and ignores clip, transform and mode, so rendered
            // pages never show what was drawn.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
