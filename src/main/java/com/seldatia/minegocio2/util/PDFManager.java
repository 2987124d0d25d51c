/*
 * Renders business records and reports into PDF files using Android's PdfDocument, drawing
 * inflated layout views and StaticLayout text blocks onto each page's Canvas. Each public method
 * starts a page, draws a business header, fills reusable views with its data while a shared
 * vertical cursor (puntero) moves down, finishes the page and hands the document to writrePdf,
 * which writes it to disk and returns the File or null. The A4 documents grow by starting extra
 * pages through verificarFinalHojaA4 when the cursor nears the bottom. The narrow tickets instead
 * precompute their whole height and draw onto one page sized to fit. The page, canvas and cursor
 * are instance fields that every export resets and replaces, so one instance must build one
 * document at a time.
 */
package com.seldatia.minegocio2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Compra;
import com.seldatia.minegocio2.modelo.Cotizacion;
import com.seldatia.minegocio2.modelo.CotizacionItem;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Prestamo;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.modelo.controllers.items.EmpleadoResumen;
import com.seldatia.minegocio2.modelo.controllers.items.GrupoAtributoItem;
import com.seldatia.minegocio2.modelo.controllers.items.GrupoAtributoMultipleItem;
import com.seldatia.minegocio2.modelo.controllers.items.ItemDiaInfo;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The PdfDocument itself is local to each public method. Views are inflated without a parent and
 * given their size only through drawView, so the width and height passed there decide their
 * layout, not any screen.
 */
public class PDFManager {

    /**
     * Source of string resources, AppConfig settings, layout inflation, new ImageViews and the
     * external files directory used by writrePdf; every export depends on it.
     */
    private final Context context;

    /**
     * Page currently receiving drawing. verificarFinalHojaA4 finishes it and replaces it when the
     * cursor nears the bottom, so each export's closing finishPage(page) closes whichever page is
     * last rather than the first.
     */
    private PdfDocument.Page page;
    /**
     * Canvas of the current page. It is always reassigned together with page, because the drawing
     * helpers read this field and a stale canvas would draw onto a page already finished.
     */
    private Canvas canvas;

    /**
     * Vertical cursor in page points, counted from the top edge. drawView and drawStaticLayout
     * draw at this y and move it down by the drawn height when asked; exports reset it to 0 and
     * verificarFinalHojaA4 sets it to A4_MARGIN_PAGE on a new page.
     */
    private int puntero;

    /**
     * A4 size in PostScript points (1/72 inch), the unit PdfDocument page sizes use: 595 × 842.
     */
    private static final int A4_WIDTH_PAGE = 595;
    private static final int A4_HEIGHT_PAGE = 842;
    private final int A4_MARGIN_BOTTOM = 20;
    /**
     * Serves four roles: left x of most A4 text, space added at the top by setHeaderA4, bottom
     * reserve in the page-break test, and the cursor value on each new page. Changing it moves all
     * four at once.
     */
    private final int A4_MARGIN_PAGE = 30;

    /**
     * Ticket page width in points. Ticket text blocks are laid out 220 - 2 × 10 = 200 wide and
     * drawn at x = 10, leaving a 10-point margin on both sides.
     */
    private static final int TICKET_WIDTH = 220;
    /**
     * Square size of the ticket logo. It is drawn at x = (220 - 130) / 2 = 45 to center it, and
     * the header height estimate reserves 130 + 15 for it.
     */
    private static final int TICKET_IMAGE = 130;
    /**
     * Ticket side margin and the usual vertical gap between ticket blocks; the height estimate and
     * the drawing code both add it, so they must change together.
     */
    private static final int TICKET_MARGIN = 10;

    /**
     * Stores the context only; no document or page exists until an export method starts one.
     */
    public PDFManager(Context context) {
        this.context = context;
    }

    /**
     * Builds an inventory list: business header, today's date, a column header row, then one
     * 30-point row per product. Rows reuse one inflated view whose TextViews are refilled for each
     * product before it is drawn.
     */
    public File exportProductos(List<Producto> productos){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        // Starting at 0 lets setHeaderA4 add the top margin itself; the 20 added after it
        // separates the header from the date line.
        puntero = 0;
        setHeaderA4();
        puntero += 20;
        FechaFormato fechaFormato = FechaFormato.getInstance();
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(14);
        // The date line shows the current time from Calendar, not a date taken from the products,
        // laid out 300 points wide at text size 14.
        StaticLayout staticLayout = new StaticLayout(String.format("%s: %s", context.getString(R.string.fecha),
                fechaFormato.getFormatoShow(Calendar.getInstance())), paint, 300,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // Passing true moves the cursor by the text height, so the 40 added next is purely the gap
        // before the column header.
        drawStaticLayout(A4_MARGIN_PAGE, staticLayout, true);

        puntero += 40;

        // A separate inflation for the header keeps its label texts fixed while the row view below
        // is refilled per product; both use the same layout so the columns line up.
        View viewHeader = LayoutInflater.from(context).inflate(R.layout.static_view_producto_pdf, null, false);
        TextView labClave = viewHeader.findViewById(R.id.labClave);
        TextView labNombre = viewHeader.findViewById(R.id.labNombre);
        TextView labUnidad = viewHeader.findViewById(R.id.labUnidad);
        TextView labCantidad = viewHeader.findViewById(R.id.labCantidad);
        TextView labReserva = viewHeader.findViewById(R.id.labReserva);
        TextView labCosto = viewHeader.findViewById(R.id.labCosto);
        TextView labCostoPromedio = viewHeader.findViewById(R.id.labCostoPromedio);
        TextView labPrecio = viewHeader.findViewById(R.id.labPrecio);

        labClave.setText(R.string.clave);
        labNombre.setText(R.string.nombre);
        labUnidad.setText(R.string.unidad);
        labCantidad.setText(R.string.cantidad);
        labReserva.setText(R.string.reserva);
        labCosto.setText(R.string.costo);
        labCostoPromedio.setText(R.string.costo_promedio);
        labPrecio.setText(R.string.precio);


        // The header spans the full page width, 0 to 595, at 30 points tall and advances the
        // cursor by 30.
        drawView(viewHeader, 0, A4_WIDTH_PAGE,30, true);

        // Second copy of the same layout, inflated once and rewritten for every product instead of
        // inflating a view per row.
        View viewItem = LayoutInflater.from(context).inflate(R.layout.static_view_producto_pdf, null, false);
        TextView labClave2 = viewItem.findViewById(R.id.labClave);
        TextView labNombre2 = viewItem.findViewById(R.id.labNombre);
        TextView labUnidad2 = viewItem.findViewById(R.id.labUnidad);
        TextView labCantidad2 = viewItem.findViewById(R.id.labCantidad);
        TextView labReserva2 = viewItem.findViewById(R.id.labReserva);
        TextView labCosto2 = viewItem.findViewById(R.id.labCosto);
        TextView labCostoPromedio2 = viewItem.findViewById(R.id.labCostoPromedio);
        TextView labPrecio2 = viewItem.findViewById(R.id.labPrecio);

        // An empty list yields a page with only the header, date and column titles.
        for (Producto producto : productos){
            // Missing key and missing unit show "..." here, while the other list exports use the
            // sin_clave and sin_unidad strings.
            labClave2.setText(producto.getClave() == null ? "..." : producto.getClave());
            labNombre2.setText(producto.getNombre());
            labUnidad2.setText(producto.getUnidad() == null ? "..." : producto.getUnidad().getNombre());
            labCantidad2.setText(numeroFormato.formatoShow(producto.getCantidad()));
            labReserva2.setText(numeroFormato.formatoShow(producto.getReserva()));
            labCosto2.setText(numeroFormato.formatoShow(producto.getCosto()));
            labCostoPromedio2.setText(numeroFormato.formatoShow(producto.getCostoPromedio()));
            labPrecio2.setText(numeroFormato.formatoShow(producto.getPrecio()));
            drawView(viewItem, 0, A4_WIDTH_PAGE,30, true);
            // The row is drawn before the page check, so the check decides where the next row
            // goes: with 30-point rows a new page starts once puntero passes 842 - 30 - 30 = 782.
            verificarFinalHojaA4(document, 30);
        }

        // Closes the last page opened, which is a later page than the first when the list
        // overflowed.
        document.finishPage(page);

        // The resource string becomes the file name before ".pdf", so each call replaces the
        // previous file of the same export type.
        return writrePdf(document, context.getString(R.string.inventario_extension));
    }

    /**
     * Lists raw materials like exportProductos but without the price column. One inflated view
     * serves both as column header and as every row, and the drawing steps are written inline
     * instead of going through drawView.
     */
    public File exportMateriaPrima(List<Producto> productos){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;
        setHeaderA4();
        puntero += 20;
        FechaFormato fechaFormato = FechaFormato.getInstance();
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(14);
        StaticLayout staticLayout = new StaticLayout(String.format("%s: %s", context.getString(R.string.fecha),
                fechaFormato.getFormatoShow(Calendar.getInstance())), paint, 300,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // Inline form of drawStaticLayout: translate to (30, puntero), draw, restore, so the
        // translation does not leak into later drawing.
        canvas.save();
        canvas.translate(A4_MARGIN_PAGE, puntero);
        staticLayout.draw(canvas);
        canvas.restore();
        // The cursor moves by the date block's height plus a 40-point gap before the header row.
        puntero += staticLayout.getHeight() + 40;

        // Only one view is inflated; the header labels set below are drawn first and then
        // overwritten by each product's values.
        View viewItem = LayoutInflater.from(context).inflate(R.layout.static_view_materia_prima_pdf, null, false);
        TextView labClave2 = viewItem.findViewById(R.id.labClave);
        TextView labNombre2 = viewItem.findViewById(R.id.labNombre);
        TextView labUnidad2 = viewItem.findViewById(R.id.labUnidad);
        TextView labCantidad2 = viewItem.findViewById(R.id.labCantidad);
        TextView labReserva2 = viewItem.findViewById(R.id.labReserva);
        TextView labCosto2 = viewItem.findViewById(R.id.labCosto);
        TextView labCostoPromedio2 = viewItem.findViewById(R.id.labCostoPromedio);

        labClave2.setText(R.string.clave);
        labNombre2.setText(R.string.nombre);
        labUnidad2.setText(R.string.unidad);
        labCantidad2.setText(R.string.cantidad);
        labReserva2.setText(R.string.reserva);
        labCosto2.setText(R.string.costo);
        labCostoPromedio2.setText(R.string.costo_promedio);

        // Measure, layout, translate and draw match what drawView does with separar true; the
        // cursor then advances by the 30-point row height.
        viewItem.measure(A4_WIDTH_PAGE, 30);
        viewItem.layout(0,0, A4_WIDTH_PAGE,30);
        canvas.save();
        canvas.translate(0, puntero);
        viewItem.draw(canvas);
        canvas.restore();
        puntero += 30;

        for (Producto producto : productos){
            // Null key or unit fall back to the sin_clave and sin_unidad strings instead of
            // leaving the cell empty.
            labClave2.setText(producto.getClave() == null ? context.getString(R.string.sin_clave) : producto.getClave());
            labNombre2.setText(producto.getNombre());
            labUnidad2.setText(producto.getUnidad() == null ? context.getString(R.string.sin_unidad) : producto.getUnidad().getNombre());
            labCantidad2.setText(numeroFormato.formatoShow(producto.getCantidad()));
            labReserva2.setText(numeroFormato.formatoShow(producto.getReserva()));
            labCosto2.setText(numeroFormato.formatoShow(producto.getCosto()));
            labCostoPromedio2.setText(numeroFormato.formatoShow(producto.getCostoPromedio()));

            // Re-measuring and re-laying out every pass lets the TextViews reflow to the new texts
            // before drawing.
            viewItem.measure(A4_WIDTH_PAGE, 30);
            viewItem.layout(0,0, A4_WIDTH_PAGE,30);
            canvas.save();
            canvas.translate(0, puntero);
            viewItem.draw(canvas);
            canvas.restore();
            puntero += 30;

            // As in exportProductos the page check follows the row, so it tests whether the next
            // 30-point row still fits.
            verificarFinalHojaA4(document, 30);
        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.materia_prima_extension));
    }

    /**
     * Lists services with key, name, price and cost. Header and data rows share one view, drawn
     * inline in 30-point rows with the same page-break rule as the product exports.
     */
    public File exportServicio(List<Servicio> servicios){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;
        setHeaderA4();
        puntero += 20;
        FechaFormato fechaFormato = FechaFormato.getInstance();
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(14);
        StaticLayout staticLayout = new StaticLayout(String.format("%s: %s", context.getString(R.string.fecha),
                fechaFormato.getFormatoShow(Calendar.getInstance())), paint, 300,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.save();
        canvas.translate(A4_MARGIN_PAGE, puntero);
        staticLayout.draw(canvas);
        canvas.restore();
        // Date block height plus a 40-point gap before the column titles.
        puntero += staticLayout.getHeight() + 40;

        View viewItem = LayoutInflater.from(context).inflate(R.layout.static_view_servicio_pdf, null, false);
        TextView labClave = viewItem.findViewById(R.id.labClave);
        TextView labNombre = viewItem.findViewById(R.id.labNombre);
        TextView labPrecio = viewItem.findViewById(R.id.labPrecio);
        TextView labCosto = viewItem.findViewById(R.id.labCosto);

        labClave.setText(R.string.clave);
        labNombre.setText(R.string.nombre);
        labPrecio.setText(R.string.precio);
        labCosto.setText(R.string.costo);

        // The column titles are drawn with the same view that the loop below refills for every
        // service.
        viewItem.measure(A4_WIDTH_PAGE, 30);
        viewItem.layout(0,0, A4_WIDTH_PAGE,30);
        canvas.save();
        canvas.translate(0, puntero);
        viewItem.draw(canvas);
        canvas.restore();
        puntero += 30;

        for (Servicio servicio : servicios){
            // A null key shows the sin_clave string; names and amounts are printed as given, the
            // amounts formatted through numeroFormato.
            labClave.setText(servicio.getClave() == null ? context.getString(R.string.sin_clave) : servicio.getClave());
            labNombre.setText(servicio.getNombre());
            labPrecio.setText(numeroFormato.formatoShow(servicio.getPrecio()));
            labCosto.setText(numeroFormato.formatoShow(servicio.getCosto()));

            viewItem.measure(A4_WIDTH_PAGE, 30);
            viewItem.layout(0,0, A4_WIDTH_PAGE,30);
            canvas.save();
            canvas.translate(0, puntero);
            viewItem.draw(canvas);
            canvas.restore();
            puntero += 30;

            // Checked after each row, deciding whether the next 30-point row starts on a new page.
            verificarFinalHojaA4(document, 30);
        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.servicio_extension));
    }

    /**
     * Lists manufactured items with key, name, unit, cost, percentage and final price, using the
     * same shared-view, 30-point-row pattern as exportServicio.
     */
    public File exportManufactura(List<Manufactura> manufacturas){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;
        setHeaderA4();
        puntero += 20;
        FechaFormato fechaFormato = FechaFormato.getInstance();
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(14);
        StaticLayout staticLayout = new StaticLayout(String.format("%s: %s", context.getString(R.string.fecha),
                fechaFormato.getFormatoShow(Calendar.getInstance())), paint, 300,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.save();
        canvas.translate(A4_MARGIN_PAGE, puntero);
        staticLayout.draw(canvas);
        canvas.restore();
        puntero += staticLayout.getHeight() + 40;

        View viewItem = LayoutInflater.from(context).inflate(R.layout.static_view_manufactura_pdf, null, false);
        TextView labClave = viewItem.findViewById(R.id.labClave);
        TextView labNombre = viewItem.findViewById(R.id.labNombre);
        TextView labUnidad = viewItem.findViewById(R.id.labUnidad);
        TextView labCosto = viewItem.findViewById(R.id.labCosto);
        TextView labPorcentaje = viewItem.findViewById(R.id.labPorcentaje);
        TextView labPrecio = viewItem.findViewById(R.id.labPrecio);

        // Column titles set on the shared view; every one of the six fields is rewritten for each
        // item below, so no title leaks into a data row.
        labClave.setText(R.string.clave);
        labNombre.setText(R.string.nombre);
        labUnidad.setText(R.string.unidad);
        labCosto.setText(R.string.costo);
        labPorcentaje.setText(R.string.porcentaje);
        labPrecio.setText(R.string.precio);

        viewItem.measure(A4_WIDTH_PAGE, 30);
        viewItem.layout(0,0, A4_WIDTH_PAGE,30);
        canvas.save();
        canvas.translate(0, puntero);
        viewItem.draw(canvas);
        canvas.restore();
        puntero += 30;

        for (Manufactura manufactura : manufacturas){
            labClave.setText(manufactura.getClave() == null ? context.getString(R.string.sin_clave) : manufactura.getClave());
            labNombre.setText(manufactura.getNombre());
            labUnidad.setText(manufactura.getUnidad() == null ? context.getString(R.string.sin_unidad) : manufactura.getUnidad().getNombre());
            labCosto.setText(numeroFormato.formatoShow(manufactura.getCosto()));
            // The percentage column shows getPorcentaje formatted as a plain number with no
            // percent sign, and the price column shows getPrecioFinal.
            labPorcentaje.setText(numeroFormato.formatoShow(manufactura.getPorcentaje()));
            labPrecio.setText(numeroFormato.formatoShow(manufactura.getPrecioFinal()));

            viewItem.measure(A4_WIDTH_PAGE, 30);
            viewItem.layout(0,0, A4_WIDTH_PAGE,30);
            canvas.save();
            canvas.translate(0, puntero);
            viewItem.draw(canvas);
            canvas.restore();
            puntero += 30;

            verificarFinalHojaA4(document, 30);
        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.manufactura_extension));
    }

    /**
     * Purchase receipt on A4: header, an optional QR code at the top right beside the
     * folio/date/status text, an item table priced at cost, then subtotal, optional tax and, for
     * codes 200 and 300, payments and remaining debt. Item rows and total lines run
     * verificarFinalHojaA4 before drawing, so they can continue on new pages.
     */
    public File reciboCompra(Compra compra){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;
        FolioFormato folioFormato = FolioFormato.getInstance();
        String moneda = AppConfig.getMoneda(context);

        // The 40 after the header is the gap above both the folio block and the QR code.
        setHeaderA4();
        puntero += 40;

        int qr_size_pdf = 90;
        int heightQr = 0;
        // The QR code is optional by setting. If encoding or drawing throws, the exception is
        // printed and heightQr stays 0, so the spacing below falls back to the text block's height
        // alone.
        if (AppConfig.getUsingReciboQR(context)) {
            try {
                // The encoded text is "#", the purchase date with dashes, spaces and colons
                // removed, the "&co&" tag and the id; a null date throws inside this try and is
                // handled like any encoding failure.
                String referencia = String.format("#%s%s%s",
                        compra.getFecha().replaceAll("-", "").replace(" ", "").replaceAll(":", ""),
                        "&co&", compra.getId());
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.encodeBitmap(referencia, BarcodeFormat.QR_CODE, qr_size_pdf, qr_size_pdf);
                ImageView viewImg = new ImageView(context);
                viewImg.setImageBitmap(bitmap);
                viewImg.measure(qr_size_pdf, qr_size_pdf);
                viewImg.layout(0,0, qr_size_pdf, qr_size_pdf);
                // The QR code is placed 20 points above the cursor at x = 475, so its right edge
                // ends at 565, 30 points from the page edge. The cursor is restored and drawView
                // is told not to advance, so the text block starts at the same height.
                puntero -= 20;
                drawView(viewImg, 475, qr_size_pdf, qr_size_pdf, false);
                puntero += 20;
                heightQr = qr_size_pdf;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FechaFormato fechaFormato = FechaFormato.getInstance();
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(13);
        StringBuilder simpleString = new StringBuilder();
        // Folio and date always appear; status, form of payment and supplier lines are appended
        // after them, each on its own line.
        simpleString.append(String.format("%s: %s\n%s: %s", context.getString(R.string.folio), folioFormato.formatoShow(compra.getFolio()),
                context.getString(R.string.fecha), fechaFormato.formatSimpleShow(compra.getFecha())));

        String status;
        // Codes 100 and 300 both print the pagado string, 200 prints credito and 900 eliminado;
        // any other value prints the status label with an empty value.
        switch (compra.getStatus()){
            case 100: status = context.getString(R.string.pagado); break;
            case 200: status = context.getString(R.string.credito); break;
            case 300: status = context.getString(R.string.pagado); break;
            case 900: status = context.getString(R.string.eliminado); break;
            default: status = "";
        }
        simpleString.append(String.format("\n%s: %s", context.getString(R.string.status), status));
        String formaPago = compra.getFormasPago();
        // The form-of-payment line is skipped only for null; an empty string still prints the
        // label.
        if(formaPago!=null) {
            simpleString.append(String.format("\n%s: %s", context.getString(R.string.forma_pago), formaPago));
        }
        if(compra.getProveedor()!=null){
            simpleString.append(String.format("\n%s: %s", context.getString(R.string.proveedor), compra.getProveedor().getNombre()));
        }

        StaticLayout layoutSimple = new StaticLayout(simpleString, paint,  400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // Drawn without advancing because the cursor must move by the taller of this block and the
        // QR code, worked out next.
        drawStaticLayout(A4_MARGIN_PAGE, layoutSimple, false);

        // Example: an 80-point text block beside a 90-point QR code moves the cursor by 90 + 40 =
        // 130; with no QR code it moves by 80 + 40 = 120.
        puntero += Math.max(heightQr, layoutSimple.getHeight()) + 40;

        // When this setting returns true the full item layouts are used with 34-point rows and a
        // 38-point header; when false the _min layouts use 29 and 33.
        boolean ocultarClaveUnidad = AppConfig.getShowClaveUnidad(context);
        int sizeLineaItem = ocultarClaveUnidad ? 34 : 29;
        //header de items
        View viewHeaderComponent =  LayoutInflater.from(context).inflate(ocultarClaveUnidad ? R.layout.static_view_header_item : R.layout.static_view_header_item_min, null, false);
        //etiqueta Precio
        TextView labPrecio = viewHeaderComponent.findViewById(R.id.labPrecio);
        // Purchases list cost, so the header's price column is relabelled with the costo string.
        labPrecio.setText(R.string.costo);

        drawView(viewHeaderComponent, 0, A4_WIDTH_PAGE,ocultarClaveUnidad ? 38 : 33, true);

        // Inflated once and refilled per item; key, unit, name, quantity, cost and line total are
        // all rewritten each pass, so nothing carries over from the previous item.
        View viewItemCompra =  LayoutInflater.from(context).inflate(ocultarClaveUnidad ? R.layout.static_view_item : R.layout.static_view_item_min, null, false);
        //contenido item
        TextView labClaveMin = viewItemCompra.findViewById(R.id.labClave);
        TextView labUnidadMin = viewItemCompra.findViewById(R.id.labUnidad);
        TextView labNombreMin = viewItemCompra.findViewById(R.id.labNombre);
        TextView labCantidadMin = viewItemCompra.findViewById(R.id.labCantidad);
        TextView labPrecioMin = viewItemCompra.findViewById(R.id.labPrecio);
        TextView labSubtotalMin = viewItemCompra.findViewById(R.id.labSubtotal);

        for (TransaccionItem item : compra.getItems()) {

            // Empty keys and units print a row of dots so the column keeps visible content.
            if (ValidarInput.isEmpty(item.getClave())) {
                labClaveMin.setText(".......");
            }else {
                labClaveMin.setVisibility(View.VISIBLE);
                labClaveMin.setText(item.getClave());
            }
            if (ValidarInput.isEmpty(item.getUnidad())) {
                labUnidadMin.setText(".......");
            }else {
                labUnidadMin.setVisibility(View.VISIBLE);
                labUnidadMin.setText(item.getUnidad());
            }
            labNombreMin.setText(item.getNombre());
            labCantidadMin.setText(numeroFormato.formatoShow(item.getCantidad()));
            labPrecioMin.setText(numeroFormato.formatoShow(item.getCosto()));
            // Line total is cost times quantity before formatting: 3 units at 12.5 show 37.5.
            labSubtotalMin.setText(numeroFormato.formatoShow(item.getCosto() * item.getCantidad()));

            // Checked before drawing, so a row never straddles two pages: with 34-point rows a
            // break happens once the cursor is past 842 - 30 - 34 = 778.
            verificarFinalHojaA4(document, sizeLineaItem);

            drawView(viewItemCompra, 0, A4_WIDTH_PAGE,sizeLineaItem, true);

        }

        // One totals-row view serves every amount line below; each use rewrites its tag and
        // amount, then draws it 25 points tall.
        View viewPrecio = LayoutInflater.from(context).inflate(R.layout.static_view_tag_precio, null, false);
        View viewSpace = LayoutInflater.from(context).inflate(R.layout.static_view_line_completa, null, false);

        // A 5-point full-width separator between the item table and the totals.
        drawView(viewSpace, 0, A4_WIDTH_PAGE,5, true);

        double subtotal = compra.getSubTotal();
        double impuesto = 0.0d;
        TextView labTag = viewPrecio.findViewById(R.id.labTag);
        // The first totals line says total when there is no tax, since it is then the final
        // amount, and subtotal otherwise.
        labTag.setText(compra.getImpuesto() == null ? R.string.total : R.string.subtotal);
        TextView labPrecion = viewPrecio.findViewById(R.id.labPrecio);
        labPrecion.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal)));

        verificarFinalHojaA4(document, 25);
        drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);

        if (compra.getImpuesto()!=null){
            // Tax is the subtotal times the tax's decimal rate, passed through getDoubleFormat: a
            // subtotal of 200 with a rate of 0.16 gives 32, printed as "+ " and the currency
            // before 32.
            impuesto = numeroFormato.getDoubleFormat(subtotal * compra.getImpuesto().getValorDecimal());
            TextView labTag2 = viewPrecio.findViewById(R.id.labTag);
            // The tag shows the tax name and its rate from getValor followed by a percent sign.
            labTag2.setText(String.format("%s (%s%s)", compra.getImpuesto().getNombre(), numeroFormato.formatoShow(compra.getImpuesto().getValor()), "%"));
            TextView labPrecion2 = viewPrecio.findViewById(R.id.labPrecio);
            labPrecion2.setText(String.format("+ %s%s", moneda, numeroFormato.formatoShow(impuesto)));

            verificarFinalHojaA4(document, 25);
            drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);

            // A fresh operation view is inflated and drawn 3 points tall as the rule above the
            // total line.
            View viewTotalImpuesto = LayoutInflater.from(context).inflate(R.layout.static_view_operacion, null, false);

            drawView(viewTotalImpuesto, 0, A4_WIDTH_PAGE,3, true);

            TextView labTag4 = viewPrecio.findViewById(R.id.labTag);
            labTag4.setText(R.string.total);
            TextView labPrecion4 = viewPrecio.findViewById(R.id.labPrecio);
            // The grand total is subtotal plus tax, e.g. 200 + 32 = 232.
            labPrecion4.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal + impuesto)));

            verificarFinalHojaA4(document, 25);
            drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);
        }
        // Payment and debt lines appear only for codes 200 and 300; for purchases the debt is
        // computed only for 200 while 300 always prints zero.
        if (compra.getStatus() == 200 || compra.getStatus() == 300) {

            // The amount paid comes from getPagosTotal as one figure; purchase receipts never list
            // individual payments.
            double pagos = compra.getPagosTotal();

            TextView labTag3 = viewPrecio.findViewById(R.id.labTag);
            labTag3.setText(R.string.pagos);
            TextView labPrecion3 = viewPrecio.findViewById(R.id.labPrecio);
            labPrecion3.setText(String.format("- %s%s", moneda, numeroFormato.formatoShow(pagos)));

            verificarFinalHojaA4(document, 25);
            drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);

            View viewTotal = LayoutInflater.from(context).inflate(R.layout.static_view_operacion, null, false);
            drawView(viewTotal, 0, A4_WIDTH_PAGE,3, true);

            TextView labTag4 = viewPrecio.findViewById(R.id.labTag);
            labTag4.setText(R.string.deuda);
            TextView labPrecion4 = viewPrecio.findViewById(R.id.labPrecio);
            // Debt is subtotal + tax - payments for code 200, e.g. 232 - 100 = 132; code 300
            // prints 0 regardless of payments.
            labPrecion4.setText(String.format("%s%s", moneda,
                    numeroFormato.formatoShow(compra.getStatus()==200 ? subtotal + impuesto - pagos:0.0d)));

            verificarFinalHojaA4(document, 25);
            drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);

        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.compra_extension));

    }

    /**
     * Sale receipt on A4. Beyond the purchase layout it adds business and sale info blocks,
     * customer details, per-item discounts with struck-through original prices, a sale-level
     * discount applied before tax, optional itemized payments, a grid of scheduled payments and a
     * centered closing text. The vendor mode setting switches the header's logo and business name
     * and drops the folio.
     */
    public File reciboVenta(Venta venta){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;
        FolioFormato folioFormato = FolioFormato.getInstance();
        String moneda = AppConfig.getMoneda(context);

        // Vendor mode is read once and drives both the header variant and whether the folio line
        // is printed.
        boolean isVendedor = AppConfig.userModo(context) == AppConfig.VENDEDOR_MODO;
        setHeaderA4(isVendedor);
        // Only 20 here, less than the purchase receipt, because the info blocks come first and
        // carry their own 20-point gap afterwards.
        puntero += 20;

        TextPaint paintHead = new TextPaint();
        paintHead.setTextSize(12);
        StaticLayout staticInfoVenta;
        StaticLayout staticInfo = null;
        String info = AppConfig.getInfo(context);
        // When both the configured info and the sale's own info exist they share the row at 250
        // points each; when only one exists it gets 400.
        if (!ValidarInput.isEmpty(info)) {
            staticInfo = new StaticLayout(info, paintHead, ValidarInput.isEmpty(venta.getInfo()) ? 400 : 250,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            drawStaticLayout(A4_MARGIN_PAGE, staticInfo, false);
        }
        if (!ValidarInput.isEmpty(venta.getInfo())) {
            staticInfoVenta = new StaticLayout(venta.getInfo(), paintHead, ValidarInput.isEmpty(info) ? 400 : 250,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            // The sale info sits at x = 30 + 250 + 35 = 315 when the configured info takes the
            // left side, otherwise at the left margin.
            drawStaticLayout(ValidarInput.isEmpty(info) ? A4_MARGIN_PAGE : A4_MARGIN_PAGE + 250 + 35,
                    staticInfoVenta, false);
        } else {
            staticInfoVenta = null;
        }

        // Both info blocks are drawn without advancing; the cursor then moves by the taller one
        // plus 20, or by just 20 when neither exists.
        puntero += Math.max(staticInfo == null ? 0 : staticInfo.getHeight(),
                (staticInfoVenta == null ? 0 : staticInfoVenta.getHeight())) + 20;

        int qr_size_pdf = 90;
        int heightQr = 0;
        if (AppConfig.getUsingReciboQR(context)) {
            try {
                String reference = venta.getFecha().replaceAll("-", "").replace(" ", "").replaceAll(":", "");
                // A non-empty global reference is encoded as it is; otherwise the text is "#", the
                // sale date without dashes, spaces and colons, "&vt&" and the id.
                String referencia = ValidarInput.isEmpty(venta.getReferenciaGlobal()) ? String.format("#%s%s%s", reference, "&vt&", venta.getId()) : venta.getReferenciaGlobal();
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.encodeBitmap(referencia, BarcodeFormat.QR_CODE, qr_size_pdf, qr_size_pdf);
                ImageView viewImg = new ImageView(context);
                viewImg.setImageBitmap(bitmap);
                viewImg.measure(qr_size_pdf, qr_size_pdf);
                viewImg.layout(0, 0, qr_size_pdf, qr_size_pdf);
                // Same placement as the purchase receipt: 20 points above the cursor at x = 475,
                // with the cursor restored and not advanced.
                puntero -= 20;
                drawView(viewImg, 475, qr_size_pdf, qr_size_pdf, false);
                puntero += 20;
                heightQr = qr_size_pdf;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FechaFormato fechaFormato = FechaFormato.getInstance();
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(13);
        StringBuilder simpleString = new StringBuilder();
        // In vendor mode the folio line is left out entirely and the block starts with the date.
        if (isVendedor) simpleString.append(""); else
            simpleString.append(String.format("%s: %s\n", context.getString(R.string.folio), folioFormato.formatoShow(venta.getFolio())));
        simpleString.append(String.format("%s: %s", context.getString(R.string.fecha), fechaFormato.formatSimpleShow(venta.getFecha())));

        String status;
        switch (venta.getStatus()){
            case 100: status = context.getString(R.string.pagado); break;
            case 200: status = context.getString(R.string.credito); break;
            case 300: status = context.getString(R.string.pagado); break;
            case 900: status = context.getString(R.string.eliminado); break;
            default: status = "";
        }

        simpleString.append(String.format("\n%s: %s", context.getString(R.string.status), status));
        String formaPago = venta.getFormasPago();
        if(formaPago!=null) {
            simpleString.append(String.format("\n%s: %s", context.getString(R.string.forma_pago), formaPago));
        }

        // Laid out only 200 wide so the customer block can sit beside it at x = 260 on the same
        // lines.
        StaticLayout staticLayout = new StaticLayout(simpleString, paint, 200,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, staticLayout, false);

        StaticLayout layoutInfoCliente = null;
        // The customer block appears when there is a free-text customer name or a linked customer;
        // the linked customer's name takes precedence.
        if (!ValidarInput.isEmpty(venta.getClienteTemp()) || venta.getCliente()!=null) {
            // Clearing the builder reuses it for the customer text once the status block has been
            // drawn from it.
            simpleString.setLength(0);
            simpleString.append(String.format("%s\n%s", context.getString(R.string.cliente),
                    venta.getCliente() == null ? venta.getClienteTemp() : venta.getCliente().getNombre()));
            // Phone, email and address lines are added only when the setting allows it and a
            // linked customer exists; each empty field is skipped.
            if (AppConfig.getUsingInfoClienteRecibo(context) && venta.getCliente() != null) {
                if (!ValidarInput.isEmpty(venta.getCliente().getTelefono())) {
                    simpleString.append(String.format("\n%s", venta.getCliente().getTelefono()));
                }
                if (!ValidarInput.isEmpty(venta.getCliente().getCorreo())) {
                    simpleString.append(String.format("\n%s", venta.getCliente().getCorreo()));
                }
                if (!ValidarInput.isEmpty(venta.getCliente().getDireccion())) {
                    simpleString.append(String.format("\n%s", venta.getCliente().getDireccion()));
                }
                // With the extra contact lines the text size drops from 13 to 12 for the customer
                // block; the status block above was already drawn.
                paint.setTextSize(12);
            }

            layoutInfoCliente = new StaticLayout(simpleString, paint, 200,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            drawStaticLayout(260, layoutInfoCliente, false);
        }

        // The cursor moves past the tallest of the customer block, the QR code and the status
        // block, plus 20: heights 60, 90 and 70 give 90 + 20 = 110.
        puntero += Math.max(layoutInfoCliente == null ? 0 : layoutInfoCliente.getHeight(),
                Math.max(heightQr, staticLayout.getHeight())) + 20;

        boolean ocultarClaveUnidad = AppConfig.getShowClaveUnidad(context);
        int sizeLineaItem = ocultarClaveUnidad ? 34 : 29;
        //header de items
        View viewHeaderComponent =  LayoutInflater.from(context).inflate(ocultarClaveUnidad ? R.layout.static_view_header_item : R.layout.static_view_header_item_min, null, false);

        drawView(viewHeaderComponent, 0, A4_WIDTH_PAGE,ocultarClaveUnidad ? 38 : 33, true);

        View viewItemVenta =  LayoutInflater.from(context).inflate(ocultarClaveUnidad ? R.layout.static_view_item : R.layout.static_view_item_min, null, false);
        //contenido item
        TextView labClaveMin = viewItemVenta.findViewById(R.id.labClave);
        TextView labUnidadMin = viewItemVenta.findViewById(R.id.labUnidad);
        TextView labNombreMin = viewItemVenta.findViewById(R.id.labNombre);
        TextView labCantidadMin = viewItemVenta.findViewById(R.id.labCantidad);
        TextView labPrecioMin = viewItemVenta.findViewById(R.id.labPrecio);
        TextView labSubtotalMin = viewItemVenta.findViewById(R.id.labSubtotal);
        TextView labPrecioInicialMin = viewItemVenta.findViewById(R.id.labPrecioInicial);
        TextView labDescuentoMin = viewItemVenta.findViewById(R.id.labDescuento);

        for (TransaccionItem item : venta.getItems()) {
            if (ValidarInput.isEmpty(item.getClave())) {
                labClaveMin.setText(".......");
            }else {
                labClaveMin.setText(item.getClave());
            }
            if (ValidarInput.isEmpty(item.getUnidad())) {
                labUnidadMin.setText(".......");
            }else {
                labUnidadMin.setText(item.getUnidad());
            }
            labNombreMin.setText(item.getNombre());
            labCantidadMin.setText(numeroFormato.formatoShow(item.getCantidad()));

            // The unit price shown is the list price scaled by the item's percentage and discount
            // factors; for price 100 with factors 1.0 and 0.9 the row shows 90 and a line total of
            // 90 times the quantity.
            double precio = item.getPrecio() * item.getPorcentajeDecimal() * item.getDescuentoDecimal();

            labPrecioMin.setText(numeroFormato.formatoShow(precio));
            labSubtotalMin.setText(numeroFormato.formatoShow(precio * item.getCantidad()));

            // For discounted items the undiscounted price, list price times the percentage factor,
            // is printed struck through beside the discount rate, e.g. 100 crossed out next to
            // "-10%".
            if (item.getDescuento()>0) {
                SpannableString spannableString = new SpannableString(numeroFormato.formatoShow(item.getPrecio() * item.getPorcentajeDecimal()));
                spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), 0);
                labPrecioInicialMin.setText(spannableString);
                labDescuentoMin.setText(String.format("-%s%s", numeroFormato.formatoShow(item.getDescuento()), "%"));
            } else {
                // Both cells are cleared for items without a discount; the row view is reused, so
                // skipping this would repeat the previous item's discount.
                labPrecioInicialMin.setText("");
                labDescuentoMin.setText("");
            }

            // Checked before each row so a row never splits across pages.
            verificarFinalHojaA4(document, sizeLineaItem);

            drawView(viewItemVenta, 0, A4_WIDTH_PAGE,sizeLineaItem, true);

        }

        View viewPrecio = LayoutInflater.from(context).inflate(R.layout.static_view_tag_precio, null, false);
        View viewSpace = LayoutInflater.from(context).inflate(R.layout.static_view_line_completa, null, false);

        drawView(viewSpace, 0, A4_WIDTH_PAGE,5, true);

        double subtotal = venta.getSubTotal();
        double descuento;
        double impuesto = 0.0d;
        TextView labTag = viewPrecio.findViewById(R.id.labTag);
        // The first totals line reads total only when there is neither tax nor a sale discount,
        // because then no later line changes the amount.
        labTag.setText(venta.getImpuesto() == null && venta.getDescuento() == 0 ? R.string.total : R.string.subtotal);
        TextView labPrecio = viewPrecio.findViewById(R.id.labPrecio);
        labPrecio.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal)));

        verificarFinalHojaA4(document, 25);
        drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);
        // Inflated once and reused for every 3-point rule drawn between totals below.
        View viewTotalImpuesto = LayoutInflater.from(context).inflate(R.layout.static_view_operacion, null, false);

        if (venta.getDescuento()!=0) {
            // The sale discount is the subtotal times the sale's decimal discount rate, passed
            // through getDoubleFormat: 200 with a rate of 0.1 gives 20, printed with "- " before
            // the currency.
            descuento = numeroFormato.getDoubleFormat(subtotal * venta.getDescuentoDecimal());
            TextView labTag6 = viewPrecio.findViewById(R.id.labTag);
            labTag6.setText(String.format("%s (%s%s)", context.getString(R.string.descuento), numeroFormato.formatoShow(venta.getDescuento()), "%"));
            TextView labPrecio6 = viewPrecio.findViewById(R.id.labPrecio);
            labPrecio6.setText(String.format("- %s%s", moneda, numeroFormato.formatoShow(descuento)));

            verificarFinalHojaA4(document, 25);
            drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);

            // Tax is computed after this subtraction, so it applies to the discounted amount: 200
            // - 20 = 180, and a 0.16 rate then gives 28.8.
            subtotal -= descuento;
            // Without tax the discounted amount is final, so a rule and a total line are drawn
            // here; with tax the tax block draws the total instead.
            if (venta.getImpuesto() == null){
                drawView(viewTotalImpuesto, 0, A4_WIDTH_PAGE,3, true);
                TextView labTag8 = viewPrecio.findViewById(R.id.labTag);
                labTag8.setText(R.string.total);
                TextView labPrecion8 = viewPrecio.findViewById(R.id.labPrecio);
                labPrecion8.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal)));

                verificarFinalHojaA4(document, 25);
                drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);
            }
        }

        if (venta.getImpuesto()!=null){
            // Uses the subtotal after any discount; impuesto stays 0 when there is no tax, which
            // keeps the debt formula below valid either way.
            impuesto = numeroFormato.getDoubleFormat(subtotal * venta.getImpuesto().getValorDecimal());
            TextView labTag2 = viewPrecio.findViewById(R.id.labTag);
            labTag2.setText(String.format("%s (%s%s)", venta.getImpuesto().getNombre(), numeroFormato.formatoShow(venta.getImpuesto().getValor()), "%"));
            TextView labPrecion2 = viewPrecio.findViewById(R.id.labPrecio);
            labPrecion2.setText(String.format("+ %s%s", moneda, numeroFormato.formatoShow(impuesto)));

            verificarFinalHojaA4(document, 25);
            drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);
            drawView(viewTotalImpuesto, 0, A4_WIDTH_PAGE,3, true);

            TextView labTag4 = viewPrecio.findViewById(R.id.labTag);
            labTag4.setText(R.string.total);
            TextView labPrecion4 = viewPrecio.findViewById(R.id.labPrecio);
            // The grand total is the discounted subtotal plus tax, e.g. 180 + 28.8 = 208.8.
            labPrecion4.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal + impuesto)));

            verificarFinalHojaA4(document, 25);
            drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);
        }
        if (venta.getStatus() == 200 || venta.getStatus() == 300) {

            double pagos;

            // With the itemized-payments setting each payment gets its own line; otherwise a
            // single line shows the total paid from getPagosTotal.
            if (AppConfig.getDesglosePagos(context)) {

                // Sorting a new ArrayList leaves the order of the sale's own payment list
                // untouched.
                List<TransaccionPago> pagosTransaccion = new ArrayList<>(venta.getPagos());

                //View para el recibo
                View viewPagoVenta = LayoutInflater.from(context).inflate(R.layout.static_view_tag_precio_min, null, false);

                // Payments are printed in ascending order of getFecha, compared with compareTo.
                Collections.sort(pagosTransaccion, (t1, t2) -> t1.getFecha().compareTo(t2.getFecha()));
                pagos = 0.0d;
                for (TransaccionPago pago : pagosTransaccion) {
                    // Zero payments are skipped and left out of the running sum, so pagos equals
                    // the total of the printed lines.
                    if (pago.getPago()==0)continue;
                    TextView labTag10 = viewPagoVenta.findViewById(R.id.labTag);
                    labTag10.setText(String.format("%s: %s   %s", context.getString(R.string.pago),
                            pago.getFormaPago() == null ? "" :
                                    pago.getFormaPago().getNombre(),
                            fechaFormato.formatSimpleShow(pago.getFecha())));
                    TextView labPrecion10 = viewPagoVenta.findViewById(R.id.labPrecio);
                    labPrecion10.setText(String.format("- %s%s", moneda, numeroFormato.formatoShow(pago.getPago())));
                    pagos += pago.getPago();

                    verificarFinalHojaA4(document, 20);
                    // Payment lines are 20 points tall, smaller than the 25-point totals, and each
                    // is page-checked on its own.
                    drawView(viewPagoVenta, 0, A4_WIDTH_PAGE, 20, true);
                }

            } else {

                pagos = venta.getPagosTotal();

                TextView labTag10 = viewPrecio.findViewById(R.id.labTag);
                labTag10.setText(R.string.pagos);
                TextView labPrecion10 = viewPrecio.findViewById(R.id.labPrecio);
                labPrecion10.setText(String.format("- %s%s", moneda, numeroFormato.formatoShow(pagos)));

                verificarFinalHojaA4(document, 25);
                drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);
            }
            //linea
            drawView(viewTotalImpuesto, 0, A4_WIDTH_PAGE,3, true);

            TextView labTag7 = viewPrecio.findViewById(R.id.labTag);
            labTag7.setText(R.string.deuda);
            TextView labPrecion7 = viewPrecio.findViewById(R.id.labPrecio);
            // Code 300 always prints zero debt; otherwise debt is total minus payments, e.g. 208.8
            // - 100 = 108.8 with the figures above.
            labPrecion7.setText(String.format("%s%s", moneda,
                    numeroFormato.formatoShow(venta.getStatus() == 300 ? 0.0d : subtotal + impuesto - pagos)));

            verificarFinalHojaA4(document, 25);
            drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);

        }

        // Scheduled payments print only when the setting is on and the sale has at least one
        // event.
        if (AppConfig.getShowPagosProgramados(context) && venta.getEventosPagos()!=null && venta.getEventosPagos().size()>0){

            // 40 points of space separate the totals from the schedule title.
            puntero += 40;
            paintHead.setTextSize(11);
            StaticLayout staticPagos = new StaticLayout(context.getString(R.string.pagos_programados), paintHead, 400,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

            // Checks room for the title alone; each grid row below gets its own 40-point check.
            verificarFinalHojaA4(document, staticPagos.getHeight());

            // Title at x = 60 in size 11; paintHead is shared with the info blocks, which were
            // drawn earlier at size 12.
            drawStaticLayout(60, staticPagos, true);

            View viewEvento = LayoutInflater.from(context).inflate(R.layout.static_view_programar_pagos, null, false);

            // Events fill a grid five per row. With 7 events, events 0 to 4 form the first row 20
            // points below the title, and events 5 and 6 start a second row 45 points lower at x =
            // 30 and 138.
            for (int i=0; i<venta.getEventosPagos().size(); i++){
                Evento evento = venta.getEventosPagos().get(i);
                int column = i % 5;
                if (column == 0){
                    // The first row sits 20 below the title; each later row starts 45 below the
                    // previous one, since the cells here do not advance the cursor.
                    if (i == 0) puntero += 20; else puntero += 45;
                    verificarFinalHojaA4(document, 40);
                }
                String fecha = fechaFormato.formatSimpleShow(evento.getFecha());
                TextView labFecha = viewEvento.findViewById(R.id.labFecha);
                // When formatSimpleShow returns null the raw date string is used; either way
                // substring(0,10) needs at least 10 characters or it throws.
                labFecha.setText((fecha == null ?evento.getFecha() :fecha).substring(0,10));
                TextView labPago = viewEvento.findViewById(R.id.labPago);
                labPago.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(evento.getPago())));

                // Each cell is 103 wide on a 108 step, so columns start at 30, 138, 246, 354 and
                // 462, and the last ends at 565.
                drawView(viewEvento, (column * 108) + 30, 103, 40, false);

            }
            // Moves past the last row, because no cell advanced the cursor.
            puntero += 45;
        }

        String pie = AppConfig.getTextoFinal(context);
        if(!ValidarInput.isEmpty(pie)){
            puntero += 40;
            //labels
            paintHead.setTextSize(12);
            // The closing text is centered inside a 400-wide box; drawn at x = 97, the box's
            // middle lands at 297, the page center.
            StaticLayout layoutPie = new StaticLayout(pie, paintHead, 400,
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            // The check uses the whole closing block's height, so the block is never split across
            // pages.
            verificarFinalHojaA4(document, layoutPie.getHeight());
            drawStaticLayout(97, layoutPie, true);
        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.venta_extension));

    }

    /**
     * Single-page sale ticket. It cannot add pages, so it first lays out every text block and sums
     * the heights of header, items and totals, then creates one page of exactly that height and
     * draws the blocks in the same order. Any change to a gap or row height in the drawing part
     * must be mirrored in the estimate, or content runs past the page bottom or leaves blank
     * space.
     */
    public File ticketVenta(Venta venta) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(12);
        puntero = 0;

        FechaFormato fechaFormato = FechaFormato.getInstance();
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        FolioFormato folioFormato = FolioFormato.getInstance();
        String moneda = AppConfig.getMoneda(context);

        boolean isVendedor = AppConfig.userModo(context) == AppConfig.VENDEDOR_MODO;
        // Itemized payments on the ticket need both the setting and at least one payment; this
        // also sets how many 18-point payment lines the height estimate reserves.
        boolean isVendedorTicket = AppConfig.getDesglosePagos(context) && venta.getPagos().size() > 0;

        ImageView logo = new ImageView(context);
        // Vendor mode picks a different stored logo; a null file means no logo and the smaller
        // fixed header allowance.
        File logoPutItem = ImageTools.getItem(context, isVendedor ? "logo_vendedor" : "logo", 1);
        // Starting header allowance: 20 covers the two 10-point margins drawn when there is no
        // logo; with a logo, 145 covers the 10-point top margin, the 130-point image and the 5
        // points after it.
        int alturaCabecera = 20;
        if (logoPutItem != null) {
            alturaCabecera = TICKET_IMAGE + 15;
            logo.setImageURI(Uri.fromFile(logoPutItem));
        }

        String negocio = isVendedor ? AppConfig.getNegocioVendedor(context) : AppConfig.getNegocio(context);
        String contacto = AppConfig.getContacto(context);
        String telefono = AppConfig.getTelefono(context);
        String correo = AppConfig.getCorreo(context);

        TextPaint paintHead = new TextPaint();
        paintHead.setTextSize(13);
        paintHead.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        TextPaint paintHead2 = new TextPaint();
        paintHead2.setTextSize(11);

        StaticLayout labNegocio = null;
        if (!ValidarInput.isEmpty(negocio)) {
            // Each header line is laid out now, 200 wide and centered, so its real height can
            // enter the page size before anything is drawn.
            labNegocio = new StaticLayout(negocio, paintHead, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            alturaCabecera += labNegocio.getHeight();
        }

        StaticLayout labContacto = null;
        if (!ValidarInput.isEmpty(contacto)) {
            labContacto = new StaticLayout(contacto, paintHead2, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            alturaCabecera += labContacto.getHeight();
        }

        StaticLayout labCelular = null;
        if (!ValidarInput.isEmpty(telefono)) {
            labCelular = new StaticLayout(telefono, paintHead2, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            alturaCabecera += labCelular.getHeight();
        }

        StaticLayout labCorreo = null;
        if (!ValidarInput.isEmpty(correo)) {
            labCorreo = new StaticLayout(correo, paintHead2, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            alturaCabecera += labCorreo.getHeight();
        }

        alturaCabecera += TICKET_MARGIN;

        StaticLayout labInfo = null;
        String info = AppConfig.getInfo(context);
        if (!ValidarInput.isEmpty(info)) {
            labInfo = new StaticLayout(info, paint, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            // Adds 15 because drawing puts 10 + 5 points before the info text.
            alturaCabecera += labInfo.getHeight() + 15;
        }

        StaticLayout labInfoCliente = null;
        StringBuilder simpleString = new StringBuilder();
        // The customer text starts with a newline, leaving a blank line under the separator drawn
        // above it.
        if (!ValidarInput.isEmpty(venta.getClienteTemp()) || venta.getCliente()!=null) {
            simpleString.append(String.format("\n%s\n%s", context.getString(R.string.cliente),
                    venta.getCliente() == null ? venta.getClienteTemp() : venta.getCliente().getNombre()));
            if (AppConfig.getUsingInfoClienteRecibo(context) && venta.getCliente() != null) {
                if (!ValidarInput.isEmpty(venta.getCliente().getTelefono())) {
                    simpleString.append("\n").append(venta.getCliente().getTelefono());
                }
                if (!ValidarInput.isEmpty(venta.getCliente().getCorreo())) {
                    simpleString.append("\n").append(venta.getCliente().getCorreo());
                }
                if (!ValidarInput.isEmpty(venta.getCliente().getDireccion())) {
                    simpleString.append("\n").append(venta.getCliente().getDireccion());
                }
            }

            // Its height plus 10 matches the 10-point gap drawn before the customer separator.
            labInfoCliente = new StaticLayout(simpleString, paint, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            alturaCabecera += labInfoCliente.getHeight() + TICKET_MARGIN;
        }

        StaticLayout labFolio;

        // the client layout keeps a reference to its builder, so a new one is needed
        simpleString = new StringBuilder();
        // The sale's own info is wrapped in newlines so it stands apart from the folio and date
        // lines that follow.
        if (!ValidarInput.isEmpty(venta.getInfo())) simpleString.append("\n").append(venta.getInfo()).append("\n");
        // Vendor mode prints only the date; otherwise folio and date.
        if (AppConfig.userModo(context) == AppConfig.VENDEDOR_MODO) {
            simpleString.append(String.format("\n%s: %s",
                    context.getString(R.string.fecha), fechaFormato.formatSimpleShow(venta.getFecha())));
        } else
            simpleString.append(String.format("\n%s: %s\n%s: %s", context.getString(R.string.folio), folioFormato.formatoShow(venta.getFolio()),
                    context.getString(R.string.fecha), fechaFormato.formatSimpleShow(venta.getFecha())));

        String status;
        // Same status mapping as the A4 receipt: 100 and 300 print pagado, 200 credito, 900
        // eliminado, anything else an empty value.
        switch (venta.getStatus()){
            case 100: status = context.getString(R.string.pagado); break;
            case 200: status = context.getString(R.string.credito); break;
            case 300: status = context.getString(R.string.pagado); break;
            case 900: status = context.getString(R.string.eliminado); break;
            default: status = "";
        }
        simpleString.append(String.format("\n%s: %s", context.getString(R.string.status), status));
        String formaPago = venta.getFormasPago();
        if(formaPago!=null) {
            simpleString.append(String.format("\n%s: %s", context.getString(R.string.forma_pago), formaPago));
        }

        labFolio = new StaticLayout(simpleString.toString(), paint, TICKET_WIDTH - (TICKET_MARGIN * 2),
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // Height plus the 10-point gap drawn before this block's separator.
        alturaCabecera += labFolio.getHeight() + TICKET_MARGIN;

        boolean ocultarClaveUnidad = AppConfig.getShowClaveUnidad(context);
        // Ticket item rows are 47 points with the full layout and 35 with the _min layout;
        // discounted items use the full height and the rest 5 less.
        int sizeLineaItem = ocultarClaveUnidad ? 47 : 35;
        int alturaItems = 0;
        int ocultarEspacioEntreDescuentos = 0;
        List<TransaccionItem> items = venta.getItems();
        // Adds 5 for every item without a discount, because those rows are drawn 5 points shorter.
        for (TransaccionItem item :items){
            ocultarEspacioEntreDescuentos +=item.getDescuento()>0? 0 : 5;
        }

        // Header row, 30 points of framing (5 before the header, 5 after it, 10 before the first
        // item, and 5 + 5 around the closing line), one row per item, minus the savings. Example:
        // 3 items at 47 with one discounted gives 47 + 30 + 141 - 10 = 208.
        alturaItems += sizeLineaItem //header
                + 30 + ((int) ((float) sizeLineaItem * (float)items.size())) - ocultarEspacioEntreDescuentos;

        // Base allowance for the first totals line and its surroundings; each optional line below
        // adds 18, the height every ticket totals row is drawn with.
        int alturaTotales = 33;

        boolean noDescuento = true;
        boolean noImpuesto = true;
        // A sale discount adds one 18-point line to the estimate and makes the first totals line
        // read subtotal.
        if (venta.getDescuento()!=0) {
            alturaTotales += 18;
            noDescuento = false;
        }
        if (venta.getImpuesto()!=null) {
            alturaTotales += 18;
            noImpuesto = false;
        }
        // Codes 200 and 300 add payment and debt lines: 18 per payment plus 18 for the debt when
        // itemized, otherwise 18 + 18. With 3 itemized payments that is 18 + 54 = 72.
        if (venta.getStatus() == 200 || venta.getStatus() == 300){
            alturaTotales += isVendedorTicket ? 18 + (18 * venta.getPagos().size()) : 18 + 18;
            // Cleared so the first totals line reads subtotal whenever payment lines follow, even
            // without tax.
            noImpuesto = false;
        }

        int sizeLabProgramados = 0;
        StaticLayout staticPagos = null;
        // Scheduled payments use a 9-point centered title and a two-column grid.
        if (AppConfig.getShowPagosProgramados(context) && venta.getEventosPagos()!=null && venta.getEventosPagos().size()>0){

            TextPaint paintProgramados = new TextPaint();
            paintProgramados.setTextSize(9);

            staticPagos = new StaticLayout(context.getString(R.string.pagos_programados), paintProgramados, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            alturaTotales += staticPagos.getHeight() + 10;

            //se divide en 2
            sizeLabProgramados = (int) (20 + (38 * Math.ceil((float) venta.getEventosPagos().size()/ 2f)));
            // Together with the title's height plus 10, this reserves title + 30 + 38 per row of
            // two, which is what the drawing uses: 20 before the title, 10 before the first row,
            // 38 before each later row and 38 after the last. For 5 events, 3 rows give 20 + 114 =
            // 134 here.
            alturaTotales += sizeLabProgramados;

        }

        int qr_size = 90;
        int heightQr = 0;
        ImageView qrImage = null;
        // The QR content is built as on the A4 sale receipt. On success the 90-point code plus 20
        // is reserved; on failure nothing is reserved and the QR block is skipped when drawing.
        if (AppConfig.getUsingReciboQR(context)) {
            try {
                String reference = venta.getFecha().replaceAll("-", "").replace(" ", "").replaceAll(":", "");
                String referencia = ValidarInput.isEmpty(venta.getReferenciaGlobal()) ? String.format("#%s%s%s", reference, "&vt&", venta.getId()) : venta.getReferenciaGlobal();
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.encodeBitmap(referencia, BarcodeFormat.QR_CODE, qr_size, qr_size);
                qrImage = new ImageView(context);
                qrImage.setImageBitmap(bitmap);
                qrImage.measure(qr_size, qr_size);
                qrImage.layout(0, 0, qr_size, qr_size);
                heightQr = qr_size;
                alturaTotales += qr_size + (TICKET_MARGIN * 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        StaticLayout staticPie = null;
        String pie = AppConfig.getTextoFinal(context);
        // The closing text adds its height plus 20, or only 10 when a QR code comes before it,
        // mirroring the gap used when drawing.
        if(!ValidarInput.isEmpty(pie)){
            staticPie = new StaticLayout(pie, paint, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            alturaTotales += staticPie.getHeight();
            alturaTotales += heightQr == 0 ? 20 :TICKET_MARGIN;
        }

        // The final page height adds 30 spare points to the three sums; this is the only place the
        // ticket's size is set.
        int alturaPagina = alturaCabecera + alturaItems + alturaTotales + 30;

        PdfDocument document = new PdfDocument();
        // The page is created only now because its height had to be known first; this one page is
        // the whole ticket.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(TICKET_WIDTH, alturaPagina, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();




        /*Comando que se le da a los items: pagos, impuestos y descuentos*/
        View viewPrecio = LayoutInflater.from(context).inflate(R.layout.static_view_ticket_tag_precio, null, false);

        /*Items*/
        View viewHeaderComponent =  LayoutInflater.from(context).inflate(ocultarClaveUnidad ? R.layout.static_view_item_ticket : R.layout.static_view_item_ticket_min, null, false);
        //ocultarlo por defecto
        ViewGroup labDescuento = viewHeaderComponent.findViewById(R.id.contentDescuento);
        // The discount sub-block starts hidden so the column header row is drawn without it; each
        // item then shows or hides it.
        labDescuento.setVisibility(View.GONE);

        // Top margin; together with the next branch it matches the header allowance set earlier.
        puntero += TICKET_MARGIN;
        /*---logo---*/
        if (logoPutItem == null) {
            // Second 10 points when there is no logo, giving the 20 that alturaCabecera started
            // from.
            puntero += TICKET_MARGIN;
        } else {
            // Logo centered at x = 45 and advanced by its 130-point height, then 5 more.
            drawView(logo, (TICKET_WIDTH - TICKET_IMAGE) / 2f, TICKET_IMAGE, TICKET_IMAGE, true);
            puntero += 5;
        }

        /*---negocio---*/
        if (labNegocio != null) drawStaticLayout(TICKET_MARGIN, labNegocio, true);

        /*---contacto---*/
        if (labContacto != null) drawStaticLayout(TICKET_MARGIN, labContacto, true);

        /*---celular---*/
        if (labCelular != null) drawStaticLayout(TICKET_MARGIN, labCelular, true);

        /*---correo---*/
        if (labCorreo != null) drawStaticLayout(TICKET_MARGIN, labCorreo, true);

        /*---info---*/
        if (labInfo != null) {
            // 10 + 5 before the info text, the 15 added in the estimate.
            puntero += TICKET_MARGIN;
            puntero += 5;
            drawStaticLayout(TICKET_MARGIN, labInfo, true);
        }

        /*---info cliente---*/
        if (labInfoCliente != null) {
            puntero += TICKET_MARGIN;
            // Separator 200 wide from x = 10 to 210 above the customer block; drawLine does not
            // move the cursor.
            drawLine(TICKET_MARGIN, (TICKET_WIDTH - (TICKET_MARGIN * 2)));

            drawStaticLayout(TICKET_MARGIN, labInfoCliente, true);
        }

        /*---folio---*/
        puntero += TICKET_MARGIN;
        // Separator above the folio, date and status block, after a 10-point gap.
        drawLine(TICKET_MARGIN, (TICKET_WIDTH - (TICKET_MARGIN * 2)));
        drawStaticLayout(TICKET_MARGIN, labFolio, true);

        //items
        puntero += TICKET_MARGIN;
        // Start of the item framing: line, then 5 points before the column header.
        drawLine(TICKET_MARGIN, (TICKET_WIDTH - (TICKET_MARGIN * 2)));
        puntero += 5;

        // Drawn before any item text is set, so this header row shows the layout's own texts; the
        // same view then becomes each item row.
        drawView(viewHeaderComponent, 0, TICKET_WIDTH,sizeLineaItem, true);
        puntero += 5;
        drawLine(TICKET_MARGIN, (TICKET_WIDTH - (TICKET_MARGIN * 2)));
        puntero += 10;

        //view item
        TextView labClaveMin = viewHeaderComponent.findViewById(R.id.labClave);
        // Lookups on the header view, because the ticket uses one view for both the column header
        // and every item.
        TextView labUnidadMin = viewHeaderComponent.findViewById(R.id.labUnidad);
        TextView labNombreMin = viewHeaderComponent.findViewById(R.id.labNombre);
        TextView labCantidadMin = viewHeaderComponent.findViewById(R.id.labCantidad);
        TextView labPrecioMin = viewHeaderComponent.findViewById(R.id.labPrecio);
        TextView labSubtotalMin = viewHeaderComponent.findViewById(R.id.labSubtotal);
        TextView labDescuentoMin = viewHeaderComponent.findViewById(R.id.labDescuento);
        TextView labPrecioInicialMin = viewHeaderComponent.findViewById(R.id.labPrecioInicial);

        for (TransaccionItem item : venta.getItems()) {
            if (ValidarInput.isEmpty(item.getClave())) {
                labClaveMin.setText(".......");
            }else {
                labClaveMin.setText(item.getClave());
            }
            if (ValidarInput.isEmpty(item.getUnidad())) {
                labUnidadMin.setText(".......");
            }else {
                labUnidadMin.setText(item.getUnidad());
            }
            labNombreMin.setText(item.getNombre());
            labCantidadMin.setText(numeroFormato.formatoShow(item.getCantidad()));

            double precio = item.getPrecio() * item.getDescuentoDecimal() * item.getPorcentajeDecimal();
            labPrecioMin.setText(numeroFormato.formatoShow(precio));

            // The discount sub-block is shown only for discounted items and reset to GONE for the
            // rest, since the view is reused.
            if (item.getDescuento()>0) {
                labDescuento.setVisibility(View.VISIBLE);

                SpannableString spannableString = new SpannableString(numeroFormato.formatoShow(item.getPrecio() * item.getPorcentajeDecimal()));
                spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), 0);
                labPrecioInicialMin.setText(spannableString);
                labDescuentoMin.setText(String.format("-%s%s", numeroFormato.formatoShow(item.getDescuento()), "%"));

            } else labDescuento.setVisibility(View.GONE);

            String cadena = numeroFormato.formatoShow(precio * item.getCantidad());
            labSubtotalMin.setText(cadena);

            // Row heights here must match the estimate: full sizeLineaItem for discounted items, 5
            // less for the rest.
            if (item.getDescuento()>0){
                //item con descuento
                drawView(viewHeaderComponent, 0, TICKET_WIDTH,sizeLineaItem, true);
            }else {
                //item sin descuento
                drawView(viewHeaderComponent, 0, TICKET_WIDTH,sizeLineaItem - 5, true);
            }

        }

        // These 5 + 5 around the closing line are part of the 30 points of item framing counted
        // earlier.
        puntero += 5;
        drawLine(TICKET_MARGIN, (TICKET_WIDTH - (TICKET_MARGIN * 2)));
        puntero += 5;

        double subtotal = venta.getSubTotal();
        double descuento;
        double impuesto = 0.0d;
        TextView labTag = viewPrecio.findViewById(R.id.labTag);
        // noImpuesto is also cleared by the credit branch, so the first line says subtotal
        // whenever more lines follow.
        labTag.setText(noDescuento && noImpuesto ? R.string.total : R.string.subtotal);
        TextView labPrecion = viewPrecio.findViewById(R.id.labPrecio);
        labPrecion.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal)));

        // Every ticket totals line is 18 points tall, the unit the height estimate uses.
        drawView(viewPrecio, 0, TICKET_WIDTH,18, true);

        if (venta.getDescuento()!=0) {
            descuento = numeroFormato.getDoubleFormat(subtotal * venta.getDescuentoDecimal());
            TextView labTag7 = viewPrecio.findViewById(R.id.labTag);
            labTag7.setText(String.format("%s (%s%s)", context.getString(R.string.descuento), numeroFormato.formatoShow(venta.getDescuento()), "%"));
            TextView labPrecion7 = viewPrecio.findViewById(R.id.labPrecio);
            labPrecion7.setText(String.format("- %s%s", moneda, numeroFormato.formatoShow(descuento)));

            drawView(viewPrecio, 0, TICKET_WIDTH,18, true);

            subtotal -= descuento;

            if (venta.getImpuesto() == null){
                // Short rule from x = 110 to 210 under the amounts column, drawn above a result
                // line.
                drawLine(110, 100);
                TextView labTag8 = viewPrecio.findViewById(R.id.labTag);
                labTag8.setText(R.string.total);
                TextView labPrecion8 = viewPrecio.findViewById(R.id.labPrecio);
                labPrecion8.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal)));

                drawView(viewPrecio, 0, TICKET_WIDTH,18, true);
            }
        }

        if (venta.getImpuesto()!=null){
            impuesto = numeroFormato.getDoubleFormat(subtotal * venta.getImpuesto().getValorDecimal());
            TextView labTag2 = viewPrecio.findViewById(R.id.labTag);
            labTag2.setText(String.format("%s (%s%s)", venta.getImpuesto().getNombre(), numeroFormato.formatoShow(venta.getImpuesto().getValor()), "%"));
            TextView labPrecion2 = viewPrecio.findViewById(R.id.labPrecio);
            labPrecion2.setText(String.format("+ %s%s", moneda, numeroFormato.formatoShow(impuesto)));

            drawView(viewPrecio, 0, TICKET_WIDTH,18, true);

            drawLine(110, 100);
            TextView labTag4 = viewPrecio.findViewById(R.id.labTag);
            labTag4.setText(R.string.total);
            TextView labPrecion4 = viewPrecio.findViewById(R.id.labPrecio);
            labPrecion4.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal + impuesto)));

            drawView(viewPrecio, 0, TICKET_WIDTH,18, true);
        }
        if (venta.getStatus() == 200 || venta.getStatus() == 300) {

            double pagos;

            // Itemized payments print one 18-point line per non-zero payment in date order; the
            // label carries the form of payment on a second line when present.
            if (isVendedorTicket){

                List<TransaccionPago> pagosTransaccion = new ArrayList<>(venta.getPagos());

                //View para el recibo
                View viewPagoVenta = LayoutInflater.from(context).inflate(R.layout.static_view_ticket_tag_precio_min, null, false);

                Collections.sort(pagosTransaccion, (t1, t2) -> t1.getFecha().compareTo(t2.getFecha()));
                // The running sum starts at zero and only grows by printed payments, so it matches
                // the lines shown.
                pagos = 0.0d;
                for (TransaccionPago pago : pagosTransaccion) {
                    if (pago.getPago()==0)continue;
                    TextView labTag10 = viewPagoVenta.findViewById(R.id.labTag);
                    labTag10.setText(String.format("%s: %s%s", context.getString(R.string.pago), fechaFormato.formatSimpleShow(pago.getFecha()),
                            pago.getFormaPago() == null ? "" : "\n" + pago.getFormaPago().getNombre()));
                    TextView labPrecion10 = viewPagoVenta.findViewById(R.id.labPrecio);
                    labPrecion10.setText(String.format("- %s%s", moneda, numeroFormato.formatoShow(pago.getPago())));
                    pagos += pago.getPago();

                    drawView(viewPagoVenta, 0, TICKET_WIDTH, 18, true);
                }

            } else {
                pagos = venta.getPagosTotal();

                TextView labTag11 = viewPrecio.findViewById(R.id.labTag);
                labTag11.setText(R.string.pagos);
                TextView labPrecion11 = viewPrecio.findViewById(R.id.labPrecio);
                labPrecion11.setText(String.format("- %s%s", moneda, numeroFormato.formatoShow(pagos)));
                drawView(viewPrecio, 0, TICKET_WIDTH,18, true);
            }

            drawLine(110, 100);
            TextView labTag7 = viewPrecio.findViewById(R.id.labTag);
            labTag7.setText(R.string.deuda);
            TextView labPrecion7 = viewPrecio.findViewById(R.id.labPrecio);
            // Code 300 prints zero; otherwise the discounted total plus tax minus payments.
            labPrecion7.setText(String.format("%s%s", moneda,
                    numeroFormato.formatoShow(venta.getStatus() == 300 ? 0.0d : subtotal + impuesto - pagos)));

            drawView(viewPrecio, 0, TICKET_WIDTH,18, true);

        }

        // staticPagos is non-null only when the schedule was counted in the height estimate, so
        // drawing follows the same condition.
        if (staticPagos != null){

            puntero += 20;

            // Title at x = 0 in a 200-wide centered box, after a 20-point gap.
            drawStaticLayout(0, staticPagos, true);

            View viewEvento = LayoutInflater.from(context).inflate(R.layout.static_view_programar_pagos_ticket, null, false);

            for (int i=0; i<venta.getEventosPagos().size(); i++){
                Evento evento = venta.getEventosPagos().get(i);
                // Two columns at x = 10 and 115, each cell 94 wide and 35 tall; rows step down 38
                // points.
                int column = i % 2;
                if (column == 0){
                    if (i == 0) puntero += 10; else puntero += 38;
                }
                String fecha = fechaFormato.formatSimpleShow(evento.getFecha());
                TextView labFecha = viewEvento.findViewById(R.id.labFecha);
                // A null formatted date falls back to the raw string; substring(0,10) needs at
                // least 10 characters.
                labFecha.setText((fecha == null ?evento.getFecha() :fecha).substring(0,10));
                TextView labPago = viewEvento.findViewById(R.id.labPago);
                labPago.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(evento.getPago())));

                drawView(viewEvento, (column * 105) + 10, 94, 35, false);

            }
            puntero += 38;
        }

        if (heightQr!=0) {
            // Gap, full-width rule and 10 more points above the QR code, which is centered at x =
            // 65.
            puntero += TICKET_MARGIN * 2;
            drawLine(TICKET_MARGIN, (TICKET_WIDTH - (TICKET_MARGIN * 2)));
            puntero += TICKET_MARGIN;
            drawView(qrImage, (TICKET_WIDTH - qr_size) / 2f, qr_size, qr_size, true);
        }

        if (staticPie != null){
            // The gap matches the estimate: 10 after a QR code, 20 otherwise.
            puntero += ((heightQr != 0) ? TICKET_MARGIN : 20);
            drawStaticLayout(TICKET_MARGIN, staticPie, true);
        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.venta_ticket_extension));
    }

    /**
     * Quote ticket built like ticketVenta: every block is laid out first, its height summed into
     * one page size, then drawn in the same order. It has no folio, status, payments, schedule or
     * closing text, and its QR tag is "&ct&".
     */
    public File ticketCotizacion(Cotizacion cotizacion){
        TextPaint paint = new TextPaint();
        paint.setTextSize(12);
        puntero = 0;

        FechaFormato fechaFormato = FechaFormato.getInstance();
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        String moneda = AppConfig.getMoneda(context);

        boolean isVendedor = AppConfig.userModo(context) == AppConfig.VENDEDOR_MODO;

        ImageView logo = new ImageView(context);
        File logoPutItem = ImageTools.getItem(context, isVendedor ? "logo_vendedor" : "logo", 1);
        int alturaCabecera = 20;
        if (logoPutItem != null) {
            // Same logo allowance as the sale ticket: 10 margin, 130 image and 5 after.
            alturaCabecera = TICKET_IMAGE + 15;
            logo.setImageURI(Uri.fromFile(logoPutItem));
        }

        String negocio = isVendedor ? AppConfig.getNegocioVendedor(context) : AppConfig.getNegocio(context);
        String contacto = AppConfig.getContacto(context);
        String telefono = AppConfig.getTelefono(context);
        String correo = AppConfig.getCorreo(context);

        TextPaint paintHead = new TextPaint();
        paintHead.setTextSize(13);
        paintHead.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        TextPaint paintHead2 = new TextPaint();
        paintHead2.setTextSize(11);

        StaticLayout labNegocio = null;
        if (!ValidarInput.isEmpty(negocio)) {
            labNegocio = new StaticLayout(negocio, paintHead, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            alturaCabecera += labNegocio.getHeight();
        }

        StaticLayout labContacto = null;
        if (!ValidarInput.isEmpty(contacto)) {
            labContacto = new StaticLayout(contacto, paintHead2, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            alturaCabecera += labContacto.getHeight();
        }

        StaticLayout labCelular = null;
        if (!ValidarInput.isEmpty(telefono)) {
            labCelular = new StaticLayout(telefono, paintHead2, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            alturaCabecera += labCelular.getHeight();
        }

        StaticLayout labCorreo = null;
        if (!ValidarInput.isEmpty(correo)) {
            labCorreo = new StaticLayout(correo, paintHead2, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            alturaCabecera += labCorreo.getHeight();
        }

        alturaCabecera += TICKET_MARGIN;

        StaticLayout labInfo = null;
        String info = AppConfig.getInfo(context);
        if (!ValidarInput.isEmpty(info)) {
            labInfo = new StaticLayout(info, paint, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            // Height plus 20 matches the 10 points drawn before and the 10 after the info block.
            alturaCabecera += labInfo.getHeight() + 20;
        }

        StaticLayout labInfoCotizacion = null;
        if (!ValidarInput.isEmpty(cotizacion.getInfo())){
            labInfoCotizacion = new StaticLayout(cotizacion.getInfo(), paint, TICKET_WIDTH - (TICKET_MARGIN * 2),
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            // Height plus 10 for the gap drawn before the quote's own info.
            alturaCabecera += labInfoCotizacion.getHeight() + TICKET_MARGIN;
        }

        StaticLayout labProveedorCliente;
        StringBuilder simpleString = new StringBuilder();
        // The block starts with the cotizacion title between blank lines; customer lines follow
        // only when a linked or free-text customer exists.
        simpleString.append("\n").append(context.getString(R.string.cotizacion)).append("\n\n");
        if (cotizacion.getCliente()!=null) {
            simpleString.append(String.format("%s\n%s", context.getString(R.string.cliente), cotizacion.getCliente().getNombre()));
        }else if (cotizacion.getClienteTemp()!=null) {
            simpleString.append(String.format("%s\n%s", context.getString(R.string.cliente), cotizacion.getClienteTemp()));
        }
        labProveedorCliente = new StaticLayout(simpleString.toString(), paint, TICKET_WIDTH - (TICKET_MARGIN * 2),
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // Always counted, since this block is drawn even when it holds only the title.
        alturaCabecera += labProveedorCliente.getHeight();

        StaticLayout labFolio;
        simpleString = new StringBuilder();
        simpleString.append("\n").append(String.format("%s: %s\n", context.getString(R.string.fecha), fechaFormato.formatSimpleShow(cotizacion.getFecha())));
        String caduca = fechaFormato.formatSimpleShow(cotizacion.getFechaCaducidad());
        // The expiry keeps its first 10 characters when longer; a null formatted value is passed
        // to String.format, which writes the word null.
        simpleString.append(String.format("%s: %s", context.getString(R.string.fecha_vencimiento), caduca != null && caduca.length()>10 ? caduca.substring(0,10) : caduca));

        labFolio = new StaticLayout(simpleString.toString(), paint, TICKET_WIDTH - (TICKET_MARGIN * 2),
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        alturaCabecera += labFolio.getHeight();

        boolean ocultarClaveUnidad = AppConfig.getShowClaveUnidad(context);
        int sizeLineaItem = ocultarClaveUnidad ? 47 : 35;
        int alturaItems = 0;
        int ocultarEspacioEntreDescuentos = 0;
        List<TransaccionItem> items = cotizacion.getItems();
        for (TransaccionItem item : items){
            ocultarEspacioEntreDescuentos +=item.getDescuento()>0? 0 : 5;
        }

        // Same item framing as the sale ticket plus 5 extra points of slack.
        alturaItems += sizeLineaItem //header
                + 30 + ((int) ((float) sizeLineaItem * (float)items.size())) + 5 - ocultarEspacioEntreDescuentos;

        // Base totals allowance; a discount and a tax each add one 18-point line.
        int alturaTotales = 33;

        boolean noDescuento = true;
        boolean noImpuesto = true;
        if (cotizacion.getDescuento()!=0) {
            alturaTotales += 18;
            noDescuento = false;
        }
        if (cotizacion.getImpuesto()!=null) {
            alturaTotales += 18;
            noImpuesto = false;
        }

        int qr_size = 90;
        int heightQr = 0;
        ImageView qrImage = null;
        if (AppConfig.getUsingReciboQR(context)) {
            try {
                String referencia = String.format("#%s%s%s",
                        cotizacion.getFecha().replaceAll("-", "").replace(" ","").replaceAll(":",""),
                        "&ct&", cotizacion.getId());
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.encodeBitmap(referencia, BarcodeFormat.QR_CODE, qr_size, qr_size);
                qrImage = new ImageView(context);
                qrImage.setImageBitmap(bitmap);
                qrImage.measure(qr_size,qr_size);
                qrImage.layout(0,0, qr_size,qr_size);
                heightQr = qr_size;
                // Reserves the code and the 20 points above it; nothing when encoding failed.
                alturaTotales += qr_size + (TICKET_MARGIN * 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Page height is fixed here; anything drawn below it falls outside the page.
        int alturaPagina = alturaCabecera + alturaItems + alturaTotales + 30;

        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(TICKET_WIDTH, alturaPagina, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        View viewPrecio =  LayoutInflater.from(context).inflate(R.layout.static_view_ticket_tag_precio, null, false);

        /*Items*/
        View viewHeaderComponent =  LayoutInflater.from(context).inflate(ocultarClaveUnidad ? R.layout.static_view_item_ticket : R.layout.static_view_item_ticket_min, null, false);
        //ocultarlo por defecto
        ViewGroup labDescuento = viewHeaderComponent.findViewById(R.id.contentDescuento);
        // Hidden by default so the column header row is drawn without the discount sub-block.
        labDescuento.setVisibility(View.GONE);

        puntero += TICKET_MARGIN;
        /*---logo---*/
        if (logoPutItem == null) {
            // Second 10 points without a logo, matching the starting allowance of 20.
            puntero += TICKET_MARGIN;
        } else {
            drawView(logo, (TICKET_WIDTH - TICKET_IMAGE) / 2f, TICKET_IMAGE, TICKET_IMAGE, true);
            puntero += 5;
        }

        /*---negocio---*/
        if (labNegocio != null) drawStaticLayout(TICKET_MARGIN, labNegocio, true);

        /*---contacto---*/
        if (labContacto != null) drawStaticLayout(TICKET_MARGIN, labContacto, true);

        /*---celular---*/
        if (labCelular != null) drawStaticLayout(TICKET_MARGIN, labCelular, true);

        /*---correo---*/
        if (labCorreo != null) drawStaticLayout(TICKET_MARGIN, labCorreo, true);

        /*---info---*/
        if (labInfo != null) {
            // 10 points before and 10 after the info block, the 20 counted in the estimate.
            puntero += TICKET_MARGIN;
            drawStaticLayout(TICKET_MARGIN, labInfo, true);
            puntero += TICKET_MARGIN;
        }

        /*---cliente---*/
        drawLine(TICKET_MARGIN, (TICKET_WIDTH - (TICKET_MARGIN * 2)));
        // The separator and customer block are always drawn, even when the block holds only the
        // title.
        drawStaticLayout(TICKET_MARGIN, labProveedorCliente, true);

        /*---info cotizacion---*/
        if (labInfoCotizacion != null){
            puntero += TICKET_MARGIN;
            drawStaticLayout(TICKET_MARGIN, labInfoCotizacion, true);
        }
        /*---fecha---*/
        drawStaticLayout(TICKET_MARGIN, labFolio, true);

        /*---items---*/
        puntero += TICKET_MARGIN;
        // Item framing mirrors the sale ticket: line, 5, header row, 5, line, 10.
        drawLine(TICKET_MARGIN, (TICKET_WIDTH - (TICKET_MARGIN * 2)));
        puntero += 5;

        // Drawn before any item text is set, so the header row shows the layout's own texts.
        drawView(viewHeaderComponent, 0, TICKET_WIDTH,sizeLineaItem, true);
        /*Imprimir items en modo minimal*/
        puntero += 5;
        drawLine(TICKET_MARGIN, (TICKET_WIDTH - (TICKET_MARGIN * 2)));
        puntero += 10;
        //view item
        TextView labClaveMin = viewHeaderComponent.findViewById(R.id.labClave);
        TextView labUnidadMin = viewHeaderComponent.findViewById(R.id.labUnidad);
        TextView labNombreMin = viewHeaderComponent.findViewById(R.id.labNombre);
        TextView labCantidadMin = viewHeaderComponent.findViewById(R.id.labCantidad);
        TextView labPrecioMin = viewHeaderComponent.findViewById(R.id.labPrecio);
        TextView labSubtotalMin = viewHeaderComponent.findViewById(R.id.labSubtotal);
        TextView labDescuentoMin = viewHeaderComponent.findViewById(R.id.labDescuento);
        TextView labPrecioInicialMin = viewHeaderComponent.findViewById(R.id.labPrecioInicial);

        for (TransaccionItem item : cotizacion.getItems()) {
            if (ValidarInput.isEmpty(item.getClave())) {
                labClaveMin.setText(".......");
            }else {
                labClaveMin.setText(item.getClave());
            }
            if (ValidarInput.isEmpty(item.getUnidad())) {
                labUnidadMin.setText(".......");
            }else {
                labUnidadMin.setText(item.getUnidad());
            }
            labNombreMin.setText(item.getNombre());
            labCantidadMin.setText(numeroFormato.formatoShow(item.getCantidad()));

            double precio = item.getPrecio() * item.getDescuentoDecimal() * item.getPorcentajeDecimal();
            labPrecioMin.setText(numeroFormato.formatoShow(precio));

            if (item.getDescuento()>0) {
                labDescuento.setVisibility(View.VISIBLE);

                SpannableString spannableString = new SpannableString(numeroFormato.formatoShow(item.getPrecio() * item.getPorcentajeDecimal()));
                spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), 0);
                labPrecioInicialMin.setText(spannableString);
                labDescuentoMin.setText(String.format("-%s%s", numeroFormato.formatoShow(item.getDescuento()), "%"));

            } else labDescuento.setVisibility(View.GONE);

            String cadena = numeroFormato.formatoShow(precio * item.getCantidad());
            labSubtotalMin.setText(cadena);

            // Heights match the estimate: full size with a discount, 5 less without.
            if (item.getDescuento()>0){
                //item con descuento
                drawView(viewHeaderComponent, 0, TICKET_WIDTH,sizeLineaItem, true);
            }else {
                //item sin descuento
                drawView(viewHeaderComponent, 0, TICKET_WIDTH,sizeLineaItem - 5, true);
            }

        }

        puntero += 5;
        drawLine(TICKET_MARGIN, (TICKET_WIDTH - (TICKET_MARGIN * 2)));
        puntero += 5;

        double subtotal = cotizacion.getSubTotal();
        double descuento;
        double impuesto = 0.0d;
        TextView labTag = viewPrecio.findViewById(R.id.labTag);
        // The first line reads total only with neither discount nor tax.
        labTag.setText(noDescuento && noImpuesto ? R.string.total : R.string.subtotal);
        TextView labPrecion = viewPrecio.findViewById(R.id.labPrecio);
        labPrecion.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal)));

        drawView(viewPrecio, 0, TICKET_WIDTH,18, true);

        if (cotizacion.getDescuento()!=0) {
            descuento = numeroFormato.getDoubleFormat(subtotal * cotizacion.getDescuentoDecimal());
            TextView labTag7 = viewPrecio.findViewById(R.id.labTag);
            labTag7.setText(String.format("%s (%s%s)", context.getString(R.string.descuento), numeroFormato.formatoShow(cotizacion.getDescuento()), "%"));
            TextView labPrecion7 = viewPrecio.findViewById(R.id.labPrecio);
            labPrecion7.setText(String.format("- %s%s", moneda, numeroFormato.formatoShow(descuento)));

            drawView(viewPrecio, 0, TICKET_WIDTH,18, true);

            // Tax below is computed on this reduced amount.
            subtotal -= descuento;

            // Without tax the discounted amount is the total, so a rule and a total line are drawn
            // here.
            if (noImpuesto){
                drawLine(110, 100);
                TextView labTag8 = viewPrecio.findViewById(R.id.labTag);
                labTag8.setText(R.string.total);
                TextView labPrecion8 = viewPrecio.findViewById(R.id.labPrecio);
                labPrecion8.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal)));

                drawView(viewPrecio, 0, TICKET_WIDTH,18, true);
            }
        }

        if (cotizacion.getImpuesto()!=null){
            // Tax applies to the subtotal after any discount, e.g. 180 × 0.16 = 28.8.
            impuesto = numeroFormato.getDoubleFormat(subtotal * cotizacion.getImpuesto().getValorDecimal());
            TextView labTag2 = viewPrecio.findViewById(R.id.labTag);
            labTag2.setText(String.format("%s (%s%s)", cotizacion.getImpuesto().getNombre(), numeroFormato.formatoShow(cotizacion.getImpuesto().getValor()), "%"));
            TextView labPrecion2 = viewPrecio.findViewById(R.id.labPrecio);
            labPrecion2.setText(String.format("+ %s%s", moneda, numeroFormato.formatoShow(impuesto)));

            drawView(viewPrecio, 0, TICKET_WIDTH,18, true );

            drawLine(110, 100);
            TextView labTag4 = viewPrecio.findViewById(R.id.labTag);
            labTag4.setText(R.string.total);
            TextView labPrecion4 = viewPrecio.findViewById(R.id.labPrecio);
            labPrecion4.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal + impuesto)));

            drawView(viewPrecio, 0, TICKET_WIDTH,18, true);
        }
        // The QR block is drawn only when the code was built; its placement mirrors the sale
        // ticket.
        if (heightQr!=0) {
            puntero += TICKET_MARGIN * 2;
            drawLine(TICKET_MARGIN, (TICKET_WIDTH - (TICKET_MARGIN * 2)) );
            puntero += TICKET_MARGIN;
            drawView(qrImage, (TICKET_WIDTH - qr_size)/2f, qr_size, qr_size, true);
        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.cotizacion_extension));
    }

    /**
     * A4 quote or purchase order. Type 20 makes it an order: title orden_compra, price column
     * labelled costo, QR tag "&oc&" and the order file name; any other type prints as a
     * cotizacion. The layout follows reciboVenta: info blocks, a QR code beside the date block, an
     * item table with per-item discounts, then subtotal, discount, tax and total.
     */
    public File reciboCotizacion(Cotizacion cotizacion){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;
        String moneda = AppConfig.getMoneda(context);

        boolean isVendedor = AppConfig.userModo(context) == AppConfig.VENDEDOR_MODO;
        setHeaderA4(isVendedor);
        // 40-point gap after the header, then the info blocks.
        puntero += 40;

        boolean esOrden = cotizacion.getTipo() == 20;

        FechaFormato fechaFormato = FechaFormato.getInstance();
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(12);

        StaticLayout staticInfoCotizacion;
        StaticLayout staticInfo = null;
        String info = AppConfig.getInfo(context);
        if (!ValidarInput.isEmpty(info)) {
            // Same width rule as the sale receipt: 250 each when both info texts exist, 400 for a
            // single one.
            staticInfo = new StaticLayout(info, paint, ValidarInput.isEmpty(cotizacion.getInfo()) ? 400 : 250,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            drawStaticLayout(A4_MARGIN_PAGE, staticInfo, false);
        }
        if (!ValidarInput.isEmpty(cotizacion.getInfo())) {
            staticInfoCotizacion = new StaticLayout(cotizacion.getInfo(), paint, ValidarInput.isEmpty(info) ? 400 : 250,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            drawStaticLayout(ValidarInput.isEmpty(info) ? A4_MARGIN_PAGE : A4_MARGIN_PAGE + 250 + 35,
                    staticInfoCotizacion, false);
        } else {
            staticInfoCotizacion = null;
        }

        // Advance by the taller info block plus 20.
        puntero += Math.max(staticInfo == null ? 0 : staticInfo.getHeight(),
                (staticInfoCotizacion == null ? 0 : staticInfoCotizacion.getHeight())) + 20;

        int qr_size_pdf = 90;
        int heightQr = 0;
        if (AppConfig.getUsingReciboQR(context)) {
            try {
                String referencia = String.format("#%s%s%s",
                        cotizacion.getFecha().replaceAll("-", "").replaceAll(" ", "").replaceAll(":", ""),
                        cotizacion.getTipo() == 20 ? "&oc&" : "&ct&", cotizacion.getId());
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.encodeBitmap(referencia, BarcodeFormat.QR_CODE, qr_size_pdf, qr_size_pdf);
                ImageView viewImg = new ImageView(context);
                viewImg.setImageBitmap(bitmap);
                viewImg.measure(qr_size_pdf, qr_size_pdf);
                viewImg.layout(0, 0, qr_size_pdf, qr_size_pdf);
                // The QR code is drawn 20 above the cursor at x = 475 without moving it, so the
                // date block starts level with it.
                puntero -= 20;
                drawView(viewImg, 475, qr_size_pdf, qr_size_pdf, false);
                puntero += 20;
                heightQr = qr_size_pdf;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Raising the shared paint to 13 applies to layouts built after this point; the info
        // blocks were already drawn.
        paint.setTextSize(13);
        StaticLayout staticLayoutFecha;
        StringBuilder simpleString = new StringBuilder();
        String fecha = fechaFormato.formatSimpleShow(cotizacion.getFecha());
        String caduca = fechaFormato.formatSimpleShow(cotizacion.getFechaCaducidad());
        simpleString.append(esOrden ? context.getString(R.string.orden_compra) : context.getString(R.string.cotizacion));
        if (cotizacion.getProveedor()!=null) {
            simpleString.append(String.format("\n%s: %s", context.getString(R.string.proveedor), cotizacion.getProveedor().getNombre()));
        }
        if (cotizacion.getCliente()!=null) {
            simpleString.append(String.format("\n%s: %s", context.getString(R.string.cliente), cotizacion.getCliente().getNombre()));
        }else if (cotizacion.getClienteTemp()!=null) {
            simpleString.append(String.format("\n%s: %s", context.getString(R.string.cliente), cotizacion.getClienteTemp()));
        }
        // The date prints as formatted; the expiry keeps only its first 10 characters when longer.
        simpleString.append(String.format("\n%s: %s\n%s: %s", context.getString(R.string.fecha), fecha,
                context.getString(R.string.fecha_vencimiento), caduca != null && caduca.length()>10 ? caduca.substring(0, 10) : caduca));

        staticLayoutFecha = new StaticLayout(simpleString, paint,400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, staticLayoutFecha, false);

        // The cursor moves past the taller of the QR code and the date block, plus 40.
        puntero += Math.max(heightQr, staticLayoutFecha.getHeight()) + 40;

        boolean ocultarClaveUnidad = AppConfig.getShowClaveUnidad(context);
        int sizeLineaItem = ocultarClaveUnidad ? 34 : 29;
        //header
        View viewHeaderComponent =  LayoutInflater.from(context).inflate(ocultarClaveUnidad ? R.layout.static_view_header_item : R.layout.static_view_header_item_min, null, false);
        //etiqueta Precio
        TextView labPrecio = viewHeaderComponent.findViewById(R.id.labPrecio);
        // Orders list cost, quotes list price.
        labPrecio.setText(esOrden ? R.string.costo : R.string.precio);

        drawView(viewHeaderComponent, 0, A4_WIDTH_PAGE,ocultarClaveUnidad ? 38 : 33, true);

        /*Items*/
        View viewHeader =  LayoutInflater.from(context).inflate(ocultarClaveUnidad ? R.layout.static_view_item : R.layout.static_view_item_min, null, false);
        //contenido item
        TextView labClaveMin = viewHeader.findViewById(R.id.labClave);
        TextView labUnidadMin = viewHeader.findViewById(R.id.labUnidad);
        TextView labNombreMin = viewHeader.findViewById(R.id.labNombre);
        TextView labCantidadMin = viewHeader.findViewById(R.id.labCantidad);
        TextView labPrecioMin = viewHeader.findViewById(R.id.labPrecio);
        TextView labSubtotalMin = viewHeader.findViewById(R.id.labSubtotal);
        TextView labPrecioInicialMin = viewHeader.findViewById(R.id.labPrecioInicial);
        TextView labDescuentoMin = viewHeader.findViewById(R.id.labDescuento);

        for (TransaccionItem item : cotizacion.getItems()) {
            if (ValidarInput.isEmpty(item.getClave())) {
                labClaveMin.setText(".......");
            }else {
                labClaveMin.setText(item.getClave());
            }
            if (ValidarInput.isEmpty(item.getUnidad())) {
                labUnidadMin.setText(".......");
            }else {
                labUnidadMin.setText(item.getUnidad());
            }
            labNombreMin.setText(item.getNombre());
            labCantidadMin.setText(numeroFormato.formatoShow(item.getCantidad()));

            // Same unit price rule as sales: list price times the percentage and discount factors.
            double precio = item.getPrecio() * item.getPorcentajeDecimal() * item.getDescuentoDecimal();
            labPrecioMin.setText(numeroFormato.formatoShow(precio));
            labSubtotalMin.setText(numeroFormato.formatoShow(precio * item.getCantidad()));

            if (item.getDescuento()>0) {
                SpannableString spannableString = new SpannableString(numeroFormato.formatoShow(item.getPrecio() * item.getPorcentajeDecimal()));
                spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), 0);
                labPrecioInicialMin.setText(spannableString);
                labDescuentoMin.setText(String.format("-%s%s", numeroFormato.formatoShow(item.getDescuento()), "%"));
            } else {
                // Cleared for undiscounted items because the row view is reused.
                labPrecioInicialMin.setText("");
                labDescuentoMin.setText("");
            }

            // Checked before each row, so rows never split across pages.
            verificarFinalHojaA4(document, sizeLineaItem);

            drawView(viewHeader, 0, A4_WIDTH_PAGE,sizeLineaItem, true);

        }

        View viewPrecio = LayoutInflater.from(context).inflate(R.layout.static_view_tag_precio, null, false);
        View viewSpace = LayoutInflater.from(context).inflate(R.layout.static_view_line_completa, null, false);
        drawView(viewSpace, 0, A4_WIDTH_PAGE,5, true);

        // An extra 10 points before the totals.
        puntero += 10;

        double subtotal = cotizacion.getSubTotal();
        double impuesto = 0.0d;
        TextView labTag = viewPrecio.findViewById(R.id.labTag);
        // The first line reads total only with neither tax nor discount.
        labTag.setText(cotizacion.getImpuesto() == null && cotizacion.getDescuento() == 0 ? R.string.total : R.string.subtotal);
        TextView labPrecion = viewPrecio.findViewById(R.id.labPrecio);
        labPrecion.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal)));

        verificarFinalHojaA4(document,25);
        drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);
        View viewTotalImpuesto = LayoutInflater.from(context).inflate(R.layout.static_view_operacion, null, false);

        if (cotizacion.getDescuento()!=0) {
            // The discount is the subtotal times the quote's decimal discount rate; it is
            // subtracted before tax is computed.
            double descuento = numeroFormato.getDoubleFormat(subtotal * cotizacion.getDescuentoDecimal());
            TextView labTag6 = viewPrecio.findViewById(R.id.labTag);
            labTag6.setText(String.format("%s (%s%s)", context.getString(R.string.descuento), numeroFormato.formatoShow(cotizacion.getDescuento()), "%"));
            TextView labPrecio6 = viewPrecio.findViewById(R.id.labPrecio);
            labPrecio6.setText(String.format("- %s%s", moneda, numeroFormato.formatoShow(descuento)));

            verificarFinalHojaA4(document,25);
            drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);

            subtotal -= descuento;

            if (cotizacion.getImpuesto() == null){
                drawView(viewTotalImpuesto, 0, A4_WIDTH_PAGE,3, true);
                TextView labTag8 = viewPrecio.findViewById(R.id.labTag);
                labTag8.setText(R.string.total);
                TextView labPrecion8 = viewPrecio.findViewById(R.id.labPrecio);
                labPrecion8.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal)));

                verificarFinalHojaA4(document,25);
                drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);
            }
        }

        if (cotizacion.getImpuesto()!=null){
            // Tax applies to the subtotal after any discount.
            impuesto = numeroFormato.getDoubleFormat(subtotal * cotizacion.getImpuesto().getValorDecimal());
            TextView labTag2 = viewPrecio.findViewById(R.id.labTag);
            labTag2.setText(String.format("%s (%s%s)", cotizacion.getImpuesto().getNombre(), numeroFormato.formatoShow(cotizacion.getImpuesto().getValor()), "%"));
            TextView labPrecion2 = viewPrecio.findViewById(R.id.labPrecio);
            labPrecion2.setText(String.format("+ %s%s", moneda, numeroFormato.formatoShow(impuesto)));

            verificarFinalHojaA4(document,25);

            drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);

            drawView(viewTotalImpuesto, 0, A4_WIDTH_PAGE,3, true);

            TextView labTag4 = viewPrecio.findViewById(R.id.labTag);
            labTag4.setText(R.string.total);
            TextView labPrecion4 = viewPrecio.findViewById(R.id.labPrecio);
            labPrecion4.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal + impuesto)));

            verificarFinalHojaA4(document,25);
            drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);
        }

        document.finishPage(page);

        // The file name depends on the type: orden_extension for orders, cotizacion_extension
        // otherwise.
        return writrePdf(document, context.getString(esOrden ? R.string.orden_extension : R.string.cotizacion_extension));

    }

    /**
     * Loan receipt on A4: a text block with title, date, status, info and contact, then principal,
     * interest, total, every payment in date order, the remaining debt, and optionally the
     * scheduled payments grid.
     */
    public File reciboPrestamo(Prestamo prestamo){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;

        FechaFormato fechaFormato = FechaFormato.getInstance();
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        String moneda = AppConfig.getMoneda(context);
        setHeaderA4();
        puntero += 20;

        //generico encabezado
        TextPaint paint = new TextPaint();
        paint.setTextSize(12);
        StringBuilder builder = new StringBuilder();
        builder.append(context.getString(R.string.prestamo));
        // Header lines are separated by blank lines; the date goes through formatSimpleShow.
        builder.append("\n\n").append(String.format("%s: %s", context.getString(R.string.fecha),
                fechaFormato.formatSimpleShow(prestamo.getFecha())));
        //status
        builder.append("\n\n").append(String.format("%s: %s", context.getString(R.string.status),
                prestamo.getStatus() == 200 ? context.getString(R.string.activo) :
                        context.getString(R.string.pagado)));
        //info
        if(!ValidarInput.isEmpty(prestamo.getInfo())) {
            // The loan's info is printed only when non-empty.
            builder.append("\n\n").append(prestamo.getInfo());
        }
        //contacto
        if (prestamo.getContacto()!=null) {
            // The contact may be plain text, a Cliente or a Proveedor; for any other type no
            // contact line is added.
            if (prestamo.getContacto() instanceof String) {
                builder.append("\n\n").append(String.format("%s: %s", context.getString(R.string.contacto), prestamo.getContacto()));
            }else if (prestamo.getContacto() instanceof Cliente) {
                builder.append("\n\n").append(String.format("%s: %s", context.getString(R.string.contacto), ((Cliente) prestamo.getContacto()).getNombre()));
            }else if (prestamo.getContacto() instanceof Proveedor) {
                builder.append("\n\n").append(String.format("%s: %s", context.getString(R.string.contacto), ((Proveedor) prestamo.getContacto()).getNombre()));
            }
        }
        StaticLayout staticEncabezado = new StaticLayout(builder.toString(), paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // Drawn with advance so the 40 below starts after the block.
        drawStaticLayout(A4_MARGIN_PAGE, staticEncabezado, true);

        /*Comando que se le da a los items: pagos, impuestos y descuentos*/
        View viewPrecio = LayoutInflater.from(context).inflate(R.layout.static_view_tag_precio, null, false);

        puntero += 40;
        View viewSpace = LayoutInflater.from(context).inflate(R.layout.static_view_line_completa, null, false);
        drawView(viewSpace, 0, A4_WIDTH_PAGE,5, true);
        puntero += 20;

        // The loan total is used as the principal subtotal.
        double subtotal = prestamo.getTotal();
        double interes;
        TextView labTag = viewPrecio.findViewById(R.id.labTag);
        labTag.setText(R.string.subtotal);
        TextView labPrecion = viewPrecio.findViewById(R.id.labPrecio);
        labPrecion.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal)));

        verificarFinalHojaA4(document, 25);
        drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);

        View viewTotalInteres = LayoutInflater.from(context).inflate(R.layout.static_view_operacion, null, false);

        // Interest is the rate in percent over 100 times the principal, passed through
        // getDoubleFormat: 1000 at 5 gives 50 and a total of 1050.
        interes = numeroFormato.getDoubleFormat((prestamo.getInteres() / 100.0) * subtotal);
        TextView labTag6 = viewPrecio.findViewById(R.id.labTag);
        labTag6.setText(String.format("%s (%s%s)", context.getString(R.string.interes), numeroFormato.formatoShow(prestamo.getInteres()), "%"));
        TextView labPrecio6 = viewPrecio.findViewById(R.id.labPrecio);
        labPrecio6.setText(String.format("+ %s%s", moneda, numeroFormato.formatoShow(interes)));

        verificarFinalHojaA4(document, 25);
        drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);

        drawView(viewTotalInteres, 0, A4_WIDTH_PAGE,3, true);

        TextView labTag8 = viewPrecio.findViewById(R.id.labTag);
        labTag8.setText(R.string.total);
        TextView labPrecion8 = viewPrecio.findViewById(R.id.labPrecio);
        labPrecion8.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(subtotal + interes)));

        verificarFinalHojaA4(document, 25);
        drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);

        double pagos;

        // No copy is made here: the list returned by getPagos is the one sorted below.
        List<TransaccionPago> pagosTransaccion = prestamo.getPagos();
        //View para el recibo
        View viewPagoVenta = LayoutInflater.from(context).inflate(R.layout.static_view_tag_precio_min, null, false);

        Collections.sort(pagosTransaccion, (t1, t2) -> t1.getFecha().compareTo(t2.getFecha()));
        pagos = 0.0d;
        // Every payment is printed, zero amounts included, and each adds to the sum.
        for (TransaccionPago pago : pagosTransaccion) {
            TextView labTag10 = viewPagoVenta.findViewById(R.id.labTag);
            labTag10.setText(String.format("%s: %s   %s", context.getString(R.string.pago), pago.getFormaPago() == null ? "" :
                    pago.getFormaPago().getNombre(), fechaFormato.formatSimpleShow(pago.getFecha())));
            TextView labPrecion10 = viewPagoVenta.findViewById(R.id.labPrecio);
            labPrecion10.setText(String.format("- %s%s", moneda, numeroFormato.formatoShow(pago.getPago())));
            pagos += pago.getPago();

            verificarFinalHojaA4(document, 20);
            drawView(viewPagoVenta, 0, A4_WIDTH_PAGE,20, true);
        }
        //linea
        drawView(viewTotalInteres, 0, A4_WIDTH_PAGE,3, true);
        TextView labTag7 = viewPrecio.findViewById(R.id.labTag);
        labTag7.setText(R.string.deuda);
        TextView labPrecion7 = viewPrecio.findViewById(R.id.labPrecio);
        // Status 200, printed as activo, shows total plus interest minus payments, e.g. 1050 - 300
        // = 750; any other status shows 0.
        labPrecion7.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(prestamo.getStatus() == 200 ? subtotal + interes - pagos : 0)));

        verificarFinalHojaA4(document, 25);
        drawView(viewPrecio, 0, A4_WIDTH_PAGE,25, true);

        // Same five-column schedule grid as reciboVenta, here using the shared paint set to size
        // 11.
        if (AppConfig.getShowPagosProgramados(context) && prestamo.getEventosPagos()!=null && prestamo.getEventosPagos().size()>0){

            puntero += 40;
            paint.setTextSize(11);
            StaticLayout staticPagos = new StaticLayout(context.getString(R.string.pagos_programados), paint, 400,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

            verificarFinalHojaA4(document, staticPagos.getHeight());

            drawStaticLayout(60, staticPagos, true);

            View viewEvento = LayoutInflater.from(context).inflate(R.layout.static_view_programar_pagos, null, false);

            for (int i=0; i<prestamo.getEventosPagos().size(); i++){
                Evento evento = prestamo.getEventosPagos().get(i);
                int column = i % 5;
                if (column == 0){
                    if (i == 0) puntero += 20; else puntero += 45;
                    verificarFinalHojaA4(document, 40);
                }
                String fechaE = fechaFormato.formatSimpleShow(evento.getFecha());
                TextView labFecha = viewEvento.findViewById(R.id.labFecha);
                labFecha.setText((fechaE == null ?evento.getFecha() :fechaE).substring(0,10));
                TextView labPago = viewEvento.findViewById(R.id.labPago);
                labPago.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(evento.getPago())));

                drawView(viewEvento, (column * 108) + 30, 103, 40, false);

            }
            puntero += 45;
        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.prestamo_extension));

    }

    /**
     * Credit summary report: a title, a 60-point header with the caller's label, total, paid and
     * balance strings, then one 58-point row per transaction with folio, date, name, form of
     * payment, tags, info, total, payments and balance.
     */
    public File resumenTransaccionCredito(String titulo, String label, String total, String pago, String saldo,
                                          List<TransaccionInfo> list){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;
        FolioFormato folioFormato = FolioFormato.getInstance();
        String moneda = AppConfig.getMoneda(context);
        setHeaderA4();
        puntero += 40;

        FechaFormato fechaFormato = FechaFormato.getInstance();
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(15);
        StaticLayout layoutTitle = new StaticLayout(titulo, paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, layoutTitle, true);

        puntero += 20;

        View headerComponent = LayoutInflater.from(context).inflate(R.layout.static_view_header_resumen_credito, null, false);
        TextView labLabel = headerComponent.findViewById(R.id.labIdentificador);
        labLabel.setText(label);

        TextView labTotal = headerComponent.findViewById(R.id.labTotal);
        // The total gets the suma string as a prefix; pago and saldo are printed as given.
        labTotal.setText(String.format("%s%s", context.getString(R.string.suma), total));

        TextView labPago = headerComponent.findViewById(R.id.labPagos);
        labPago.setText(pago);

        TextView labSaldo = headerComponent.findViewById(R.id.labDeuda);
        labSaldo.setText(saldo);

        drawView(headerComponent, 0, A4_WIDTH_PAGE,60, true);

        puntero += 15;

        View viewHeaderComponent =  LayoutInflater.from(context).inflate(R.layout.static_view_resumen_credito_item, null, false);

        TextView labFolioTag = viewHeaderComponent.findViewById(R.id.labFolio);
        TextView labFechaTag = viewHeaderComponent.findViewById(R.id.labFecha);
        TextView labNombreTag = viewHeaderComponent.findViewById(R.id.labNombre);
        TextView labInfoTag = viewHeaderComponent.findViewById(R.id.labFormaPago);
        TextView labEtiquetasTag = viewHeaderComponent.findViewById(R.id.labEtiqueta);
        TextView labDescripcionTag = viewHeaderComponent.findViewById(R.id.labInfo);
        TextView labTotalTag = viewHeaderComponent.findViewById(R.id.labTotal);
        TextView labPagosTag = viewHeaderComponent.findViewById(R.id.labPagos);
        TextView labDeudaTag = viewHeaderComponent.findViewById(R.id.labDeuda);

        for (TransaccionInfo transaccion : list){
            // The page check comes before each 58-point row, so a break happens once the cursor is
            // past 842 - 30 - 58 = 754.
            verificarFinalHojaA4(document, 58);
            labFolioTag.setText(folioFormato.formatoShow(transaccion.folio));
            labFechaTag.setText(fechaFormato.formatSimpleShow(transaccion.fecha));
            labNombreTag.setText(transaccion.identificador);
            // An empty form of payment falls back to the forma_pago label itself, and empty info
            // to sin_informacion.
            labInfoTag.setText(ValidarInput.isEmpty(transaccion.formaPago) ? context.getString(R.string.forma_pago) : transaccion.formaPago);
            labEtiquetasTag.setText(transaccion.etiquetas);
            labDescripcionTag.setText(ValidarInput.isEmpty(transaccion.info) ? context.getString(R.string.sin_informacion) : transaccion.info);


            labTotalTag.setText(String.format("%s%s%s", context.getString(R.string.suma), moneda, numeroFormato.formatoShow(transaccion.total)));
            labPagosTag.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(transaccion.getPagos())));
            // Each row's balance is total minus payments, e.g. 500 - 200 prints "=" then the
            // currency and 300.
            labDeudaTag.setText(String.format("=%s%s", moneda, numeroFormato.formatoShow(transaccion.total - transaccion.getPagos())));

            drawView(viewHeaderComponent, 0, A4_WIDTH_PAGE,58, true);

        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.reporte_extension));
    }

    /**
     * Grouped report: a totals row followed by one 43-point row per group showing amount, share of
     * montoTotal, quantity, profit and share of averageTotal. isHide selects the _2 layout and
     * makes the profit cell invisible.
     */
    public File grupoAtributo(String titulo, String subtitulo, List<GrupoAtributoItem> items,
                              double cantidadTotal, double montoTotal, double averageTotal, boolean isHide){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;
        String moneda = AppConfig.getMoneda(context);
        setHeaderA4();
        puntero += 40;

        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));

        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(15);
        StaticLayout layoutTitle = new StaticLayout(titulo, paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, layoutTitle, true);

        paint.setTextSize(13);
        StaticLayout layoutSubtitle = new StaticLayout(subtitulo, paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, layoutSubtitle, true);

        puntero += 20;

        // The chosen layout is used for both the totals row and every group row.
        View viewHeaderComponent =  LayoutInflater.from(context).inflate(isHide ?
                R.layout.static_view_producto_venta_item_2 :  R.layout.static_view_producto_venta_item, null, false);

        int sizeLineaItem = 43;
        TextView labAlias = viewHeaderComponent.findViewById(R.id.labAlias);
        TextView labNombre = viewHeaderComponent.findViewById(R.id.labNombre);
        TextView labCantidad = viewHeaderComponent.findViewById(R.id.labCantidad);
        TextView labTotal = viewHeaderComponent.findViewById(R.id.labTotal);
        TextView labGanancia = viewHeaderComponent.findViewById(R.id.labGanancia);
        // INVISIBLE keeps the profit cell's space, so the other columns do not shift.
        labGanancia.setVisibility(isHide ? View.INVISIBLE : View.VISIBLE);

        // The totals row uses the first stripe color; the group rows alternate starting from the
        // same color.
        viewHeaderComponent.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlancoMenor));

        // The alias is blank on the totals row; quantity is prefixed with # and amounts with the
        // suma or check string plus the currency.
        labAlias.setText("");
        labNombre.setText(context.getString(R.string.total));
        labTotal.setText(String.format("%s %s%s", context.getString(R.string.suma), moneda, numeroFormato.formatoShow(montoTotal)));
        labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(cantidadTotal)));
        labGanancia.setText(String.format("%s %s%s", context.getString(R.string.check), moneda, numeroFormato.formatoShow(averageTotal)));

        drawView(viewHeaderComponent, 0,A4_WIDTH_PAGE, sizeLineaItem, true);

        puntero += 20;

        int x = 0;
        for (GrupoAtributoItem item : items) {
            verificarFinalHojaA4(document, sizeLineaItem);
            x++;
            // Odd rows (1, 3, ...) use colorBlancoMenor and even rows colorBlancoMenor2; the
            // background persists on the reused view, so it is set on every row.
            viewHeaderComponent.setBackgroundColor(x % 2 != 0 ? ContextCompat.getColor(context, R.color.colorBlancoMenor) : ContextCompat.getColor(context, R.color.colorBlancoMenor2));
            labAlias.setText(ValidarInput.isEmpty(item.alias) ? context.getString(R.string.sin_clave) : item.alias);
            labNombre.setText(item.identificador);
            // The share is item total over montoTotal times 100, printed as 0 when montoTotal is
            // 0: 250 of 1000 prints 25%.
            labTotal.setText(String.format("%s %s%s (%s%s)", context.getString(R.string.suma), moneda, numeroFormato.formatoShow(item.total),
                    numeroFormato.formatoShow(montoTotal == 0 ? 0 : (item.total / montoTotal) * 100), "%"));
            labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(item.cantidad)));
            // The profit share uses averageTotal as its base, with the same zero guard: 40 of 160
            // prints 25%.
            labGanancia.setText(String.format("%s %s%s (%s%s)", context.getString(R.string.check), moneda,
                    numeroFormato.formatoShow(item.ganancia), numeroFormato.formatoShow(averageTotal == 0 ? 0 : (item.ganancia / averageTotal) * 100), "%"));

            drawView(viewHeaderComponent, 0,A4_WIDTH_PAGE, sizeLineaItem, true);

        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.reporte_extension));
    }

    /**
     * Budget list: after title and subtitle, one 43-point striped row per item with key, name,
     * quantity and price. The total cell is hidden and the price is written into the profit cell.
     */
    public File presupuesto(String titulo, String subtitulo, List<CotizacionItem> items){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;
        String moneda = AppConfig.getMoneda(context);
        setHeaderA4();
        puntero += 40;

        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));

        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(15);
        StaticLayout layoutTitle = new StaticLayout(titulo, paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, layoutTitle, true);

        paint.setTextSize(13);
        StaticLayout layoutSubtitle = new StaticLayout(subtitulo, paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, layoutSubtitle, true);

        puntero += 20;

        View viewHeaderComponent =  LayoutInflater.from(context).inflate(R.layout.static_view_producto_venta_item, null, false);

        int sizeLineaItem = 43;
        TextView labAlias = viewHeaderComponent.findViewById(R.id.labAlias);
        TextView labNombre = viewHeaderComponent.findViewById(R.id.labNombre);
        TextView labCantidad = viewHeaderComponent.findViewById(R.id.labCantidad);
        TextView labTotal = viewHeaderComponent.findViewById(R.id.labTotal);
        TextView labGanancia = viewHeaderComponent.findViewById(R.id.labGanancia);
        // INVISIBLE keeps the total column's space so the layout stays aligned.
        labTotal.setVisibility(View.INVISIBLE);

        int x = 0;
        for (CotizacionItem item : items) {
            verificarFinalHojaA4(document, sizeLineaItem);
            x++;
            viewHeaderComponent.setBackgroundColor(x % 2 != 0 ? ContextCompat.getColor(context, R.color.colorBlancoMenor) : ContextCompat.getColor(context, R.color.colorBlancoMenor2));
            // An empty key prints sin_clave.
            labAlias.setText(ValidarInput.isEmpty(item.getClave()) ? context.getString(R.string.sin_clave) : item.getClave());
            labNombre.setText(item.getNombre());
            labGanancia.setText(String.format("%s %s%s", context.getString(R.string.suma), moneda, numeroFormato.formatoShow(item.getPrecio())));
            labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(item.getCantidad())));

            drawView(viewHeaderComponent, 0,A4_WIDTH_PAGE, sizeLineaItem, true);

        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.reporte_extension));
    }

    /**
     * Four-amount report per group, with columns titled by the ventas, compras, ingreso_extra and
     * gasto_extra strings: a header row and one striped 43-point row per item.
     */
    public File grupoAtributoMultiple(String titulo, String subtitulo, List<GrupoAtributoMultipleItem> items){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;
        String moneda = AppConfig.getMoneda(context);
        setHeaderA4();
        puntero += 40;

        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));

        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(15);
        StaticLayout layoutTitle = new StaticLayout(titulo, paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, layoutTitle, true);

        paint.setTextSize(13);
        StaticLayout layoutSubtitle = new StaticLayout(subtitulo, paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, layoutSubtitle, true);

        puntero += 20;

        View viewHeaderComponent =  LayoutInflater.from(context).inflate(R.layout.static_view__atributo_multiple, null, false);

        int sizeLineaItem = 43;
        TextView labNombre = viewHeaderComponent.findViewById(R.id.labNombre);
        TextView labParam1 = viewHeaderComponent.findViewById(R.id.labParam1);
        TextView labParam2 = viewHeaderComponent.findViewById(R.id.labParam2);
        TextView labParam3 = viewHeaderComponent.findViewById(R.id.labParam3);
        TextView labParam4 = viewHeaderComponent.findViewById(R.id.labParam4);

        // The name cell is blank in the header row.
        labNombre.setText("");
        labParam1.setText(context.getString(R.string.ventas));
        labParam2.setText(context.getString(R.string.compras));
        labParam3.setText(context.getString(R.string.ingreso_extra));
        labParam4.setText(context.getString(R.string.gasto_extra));

        drawView(viewHeaderComponent, 0,A4_WIDTH_PAGE, sizeLineaItem, true);

        puntero += 20;

        int x = 0;
        for (GrupoAtributoMultipleItem item : items) {
            verificarFinalHojaA4(document, sizeLineaItem);
            x++;
            viewHeaderComponent.setBackgroundColor(x % 2 != 0 ? ContextCompat.getColor(context, R.color.colorBlancoMenor) : ContextCompat.getColor(context, R.color.colorBlancoMenor2));
            // An empty identifier prints the forma_pago and sin_informacion strings joined by ":
            // ".
            labNombre.setText(ValidarInput.isEmpty(item.identificador) ? String.format("%s: %s", context.getString(R.string.forma_pago),
                    context.getString(R.string.sin_informacion)) : item.identificador);
            labParam1.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.param1)));
            labParam2.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.param2)));
            labParam3.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.param3)));
            labParam4.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.param4)));

            drawView(viewHeaderComponent, 0,A4_WIDTH_PAGE, sizeLineaItem, true);

        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.reporte_extension));
    }

    /**
     * Employee summary: a 60-point header row using the same layout as the data rows, then one
     * 60-point row per employee with position, attendance counts and money totals.
     */
    public File resumenEmpleado(String titulo, String subtitulo, List<EmpleadoResumen> items){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;

        String moneda = AppConfig.getMoneda(context);
        setHeaderA4();
        puntero += 40;

        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));

        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(15);
        StaticLayout layoutTitle = new StaticLayout(titulo, paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, layoutTitle, true);

        paint.setTextSize(13);
        StaticLayout layoutSubtitle = new StaticLayout(subtitulo, paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, layoutSubtitle, true);

        puntero += 20;

        View viewItem =  LayoutInflater.from(context).inflate(R.layout.static_view_empleado_resumen_item, null, false);

        TextView labEmpleado = viewItem.findViewById(R.id.labEmpleado);
        TextView labPuesto = viewItem.findViewById(R.id.labPuesto);
        TextView labAsistencia = viewItem.findViewById(R.id.labAsistencia);
        TextView labFalta = viewItem.findViewById(R.id.labFalta);
        TextView labRetardo = viewItem.findViewById(R.id.labRetardo);
        TextView labOtro = viewItem.findViewById(R.id.labOtro);
        TextView labSalario = viewItem.findViewById(R.id.labSalario);
        TextView labVentas = viewItem.findViewById(R.id.labVentas);
        TextView labCompras = viewItem.findViewById(R.id.labCompras);

        // Header labels are set on the row view itself; each employee overwrites all nine fields,
        // so none carries over.
        labEmpleado.setText(context.getString(R.string.empleado));
        labPuesto.setText(context.getString(R.string.puesto));
        labAsistencia.setText(context.getString(R.string.asistencia));
        labFalta.setText(context.getString(R.string.falta));
        labRetardo.setText(context.getString(R.string.retardo));
        labOtro.setText(context.getString(R.string.otro));
        labSalario.setText(context.getString(R.string.salario));
        labVentas.setText(context.getString(R.string.ventas));
        labCompras.setText(context.getString(R.string.compras));

        drawView(viewItem, 0,A4_WIDTH_PAGE, 60, true);

        puntero += 20;

        for (EmpleadoResumen item : items) {
            // Checked before each 60-point row.
            verificarFinalHojaA4(document, 60);
            labEmpleado.setText(item.nombre);
            // An empty position prints sin_informacion.
            labPuesto.setText(ValidarInput.isEmpty(item.puesto) ? context.getString(R.string.sin_informacion) : item.puesto);
            // Counts are printed straight through String.format after #, without numeroFormato.
            labAsistencia.setText(String.format("#%s", item.asistencia));
            labRetardo.setText(String.format("#%s", item.retardo));
            labFalta.setText(String.format("#%s", item.falta));
            labOtro.setText(String.format("#%s", item.otro));
            labSalario.setText(String.format("%s %s%s", context.getString(R.string.suma), moneda, numeroFormato.formatoShow(item.salario)));
            labVentas.setText(String.format("%s %s%s", context.getString(R.string.suma), moneda, numeroFormato.formatoShow(item.ventas)));
            labCompras.setText(String.format("%s %s%s", context.getString(R.string.suma), moneda, numeroFormato.formatoShow(item.compras)));

            drawView(viewItem, 0,A4_WIDTH_PAGE, 60, true);

        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.reporte_extension));
    }

    /**
     * Product catalog by category: each category title, then its selected products as cards in two
     * columns. The flags show or hide card parts and also set the card height, computed once
     * before the loop because every card shares that height.
     */
    public File catalogo(List<CategoriaProducto> categoriaProductos, boolean isClave, boolean isUnidad, boolean isInfo,
                         boolean isMayoreo, boolean isPrecio, boolean isImg){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;
        String moneda = AppConfig.getMoneda(context);
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        setHeaderA4();
        puntero += 20;

        View viewHeader =  LayoutInflater.from(context).inflate(R.layout.static_view_titulo, null, false);
        TextView labTitulo = viewHeader.findViewById(R.id.lab);
        View viewItem = LayoutInflater.from(context).inflate(R.layout.static_view_item_catalogo, null, false);
        ImageView imgPost = viewItem.findViewById(R.id.img);
        FrameLayout layoutImg = viewItem.findViewById(R.id.contentImage);
        TextView labNombre = viewItem.findViewById(R.id.labNombre);
        TextView labClave = viewItem.findViewById(R.id.labClave);
        TextView labUnidad = viewItem.findViewById(R.id.labUnidad);
        TextView labInfo = viewItem.findViewById(R.id.labInfo);
        TextView labPrecio = viewItem.findViewById(R.id.labPrecio);
        TextView labMayoreo = viewItem.findViewById(R.id.labMayoreo);

        // marginTopTexts is the space counted for the price row; itemsSpacing is the gap above and
        // below each category title and between card rows.
        int marginTopTexts = 16;
        int itemsSpacing = 20;

        // Card height starts at 35 and changes with each flag: -12 without key, +12 with unit, +18
        // with info, +145 with image, +19 with prices. With all parts shown it is 35 + 12 + 18 +
        // 145 + 19 = 229.
        int sizeItem = 35;
        if (!isClave) {
            labClave.setVisibility(View.GONE);
            sizeItem -= 12;
        }
        if (!isUnidad) {
            labUnidad.setVisibility(View.GONE);
        } else {
            sizeItem += 12;
        }
        if (!isInfo) {
            labInfo.setVisibility(View.GONE);
        } else {
            sizeItem += 18;
        }
        if (!isImg){
            layoutImg.setVisibility(View.GONE);
        } else {
            sizeItem += 145;
        }
        // The price block is hidden only when both price and wholesale price are off.
        if (!isMayoreo && !isPrecio){
            viewItem.findViewById(R.id.contentPrecios).setVisibility(View.GONE);
        } else {
            sizeItem += marginTopTexts;
            sizeItem += 3;
        }

        for (CategoriaProducto categoria : categoriaProductos) {
            labTitulo.setText(categoria.getNombre());

            // Checks room for a title, its spacing and one card row before starting a category, so
            // a title is not left alone at the bottom of a page.
            verificarFinalHojaA4(document, sizeItem + itemsSpacing + 16);

            puntero += itemsSpacing;

            // The TextView itself is drawn, not its parent view, at x = 60 in a 300 × 16 box.
            drawView(labTitulo, 60, 300, 16, true);

            puntero += itemsSpacing;

            int columna = 0;
            for (int i=0; i<categoria.getProductos().size(); i++) {
                Producto producto = categoria.getProductos().get(i);

                // Only products whose tag is Boolean true are printed; a null tag skips the
                // product, and a tag of another type fails the cast.
                if (producto.getTag() == null || !((boolean)producto.getTag()))
                    continue;

                // Checked before every printed card, left or right.
                verificarFinalHojaA4(document, sizeItem);

                labNombre.setText(producto.getNombre());
                labClave.setText(ValidarInput.isEmpty(producto.getClave()) ? context.getString(R.string.sin_clave) : producto.getClave());
                labUnidad.setText(producto.getUnidad() == null || ValidarInput.isEmpty(producto.getUnidad().getNombre()) ? context.getString(R.string.sin_unidad) : producto.getUnidad().getNombre());
                labInfo.setText(ValidarInput.isEmpty(producto.getInfo()) ? context.getString(R.string.sin_informacion) : producto.getInfo());
                // The price is set to null when not requested, because the view is reused across
                // products.
                if (isPrecio){
                    labPrecio.setText(String.format("%s %s%s", context.getString(R.string.check), moneda, numeroFormato.formatoShow(producto.getPrecio())));
                } else labPrecio.setText(null);

                PrecioAdicional mayoreo = producto.getPrecioMayoreo();

                if (isMayoreo && mayoreo!=null) {
                    // Wholesale price: with a fixed entry it is price plus getPorcentaje,
                    // otherwise price times the decimal factor; e.g. 100 with a factor of 0.9
                    // prints 90.
                    labMayoreo.setText(String.format("%s %s%s", "-%", moneda,
                            numeroFormato.formatoShow(mayoreo.isFijo() ? producto.getPrecio() + mayoreo.getPorcentaje() :
                                    producto.getPrecio() * mayoreo.getPorcentajeDecimal())));
                } else {
                    labMayoreo.setText(null);
                }

                // Looked up for every product, but only applied when isImg is true.
                File imgView = ImageTools.getItem(context, producto.getNameImg(), 2);
                if (isImg) {
                    if (imgView == null) {
                        // Without a stored image, prototype 20 gets the servicio_catalogo drawable
                        // and any other value the default product drawable.
                        if (producto.getPrototipo() == 20) {
                            imgPost.setImageResource(R.drawable.servicio_catalogo);
                        } else imgPost.setImageResource(R.drawable.ic_producto_default);
                    } else {
                        imgPost.setImageURI(Uri.fromFile(imgView));
                    }
                }

                // Column placement follows the count of printed products. Odd positions go left
                // at x = 30, even positions go right at x = 315, each 250 wide. The cursor
                // advances only after a right-hand card, or after the loop when the last printed
                // card sits on the left.
                columna++;
                if (columna % 2 == 0) {
                    // separar true adds sizeItem and the line below adds itemsSpacing, so each
                    // full row takes sizeItem + 20 points, e.g. 249 with every part shown.
                    drawView(viewItem, 315, 250, sizeItem, true);

                    puntero += itemsSpacing;

                } else drawView(viewItem, 30, 250, sizeItem, false);

            }
            // Only sizeItem is added, with no itemsSpacing, so the next category's own 20-point
            // gap follows right after the left card.
            if (columna % 2 != 0) puntero += sizeItem;

        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.catalogo_extension));

    }

    /**
     * Daily transactions report: title and subtitle, a 100-point summary header filled with
     * caller-supplied strings, then up to four striped tables of sales, purchases, extra income
     * and expenses, and payments. Each table is skipped when its list is null or empty.
     */
    public File transaccionesPorDia(String titulo, List<ItemDiaInfo> ventas,
                                    List<ItemDiaInfo> compras, List<ItemDiaInfo> pagos,
                                    List<ItemDiaInfo> ingresosGastos,
                                    String balance, String ventasPagadas, String ventasPagos, String ingresosPagadas,
                                    String ingresosPagos, String ingresos, String comprasPagadas, String comprasPagos,
                                    String gastosPagadas, String gastosPagos, String gastosOperativos, String egresos){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;
        String moneda = AppConfig.getMoneda(context);
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        setHeaderA4();
        puntero += 20;

        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(15);
        StaticLayout layoutTitle = new StaticLayout(context.getString(R.string.transaccion_dia), paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, layoutTitle, true);

        paint.setTextSize(13);
        StaticLayout layoutSubtitle = new StaticLayout(titulo, paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, layoutSubtitle, true);

        puntero += 20;

        View viewHeader =  LayoutInflater.from(context).inflate(R.layout.static_view_header_transaccion_dia, null, false);

        TextView labBalance = viewHeader.findViewById(R.id.labBalance);
        labBalance.setText(String.format("%s:  %s", context.getString(R.string.balance), balance));

        TextView labVentasPagadas = viewHeader.findViewById(R.id.labVentasPagado);
        labVentasPagadas.setText(ventasPagadas);
        TextView labVentasPagos = viewHeader.findViewById(R.id.labVentasPagos);
        labVentasPagos.setText(ventasPagos);

        TextView labIngresosPagadas = viewHeader.findViewById(R.id.labIngresoPagado);
        labIngresosPagadas.setText(ingresosPagadas);
        TextView labIngresosPagos = viewHeader.findViewById(R.id.labIngresoPagos);
        labIngresosPagos.setText(ingresosPagos);
        TextView labIngresos = viewHeader.findViewById(R.id.labIngresos);
        labIngresos.setText(ingresos);

        TextView labComprasPagadas = viewHeader.findViewById(R.id.labCompraPagado);
        labComprasPagadas.setText(comprasPagadas);
        TextView labComprasPagos = viewHeader.findViewById(R.id.labCompraPagos);
        labComprasPagos.setText(comprasPagos);

        TextView labGastosPagadas = viewHeader.findViewById(R.id.labGastoPagado);
        labGastosPagadas.setText(gastosPagadas);
        TextView labGastosPagos = viewHeader.findViewById(R.id.labGastoPagos);
        labGastosPagos.setText(gastosPagos);
        TextView labGastosOperativos = viewHeader.findViewById(R.id.labSalario);
        labGastosOperativos.setText(gastosOperativos);
        TextView labEgresos = viewHeader.findViewById(R.id.labEgresos);
        labEgresos.setText(egresos);

        // The summary header is drawn full width and 100 points tall; every value prints exactly
        // as the caller formatted it.
        drawView(viewHeader, 0,A4_WIDTH_PAGE, 100, true);

        if (ventas!=null && ventas.size()>0) {
            puntero += 20;

            // Checks only 20 points before the section title; the rows that follow are checked one
            // by one.
            verificarFinalHojaA4(document, 20);
            StaticLayout titleVentas = new StaticLayout(context.getString(R.string.ventas), paint, 400,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            drawStaticLayout(A4_MARGIN_PAGE, titleVentas, true);

            View viewSpace = LayoutInflater.from(context).inflate(R.layout.static_view_line_completa, null, false);
            View viewItem = LayoutInflater.from(context).inflate(R.layout.static_view_item_transaccion_dia, null, false);

            int sizeItem = 14;
            // Each section inflates its own separator and row views.
            drawView(viewSpace, 0, A4_WIDTH_PAGE, 5, true);

            TextView labFolio = viewItem.findViewById(R.id.labFolio);
            labFolio.setText(context.getString(R.string.folio));
            TextView labHora = viewItem.findViewById(R.id.labHora);
            labHora.setText(context.getString(R.string.hora));
            TextView labNombre = viewItem.findViewById(R.id.labIdentificador);
            labNombre.setText(context.getString(R.string.cliente));
            TextView labCantidad = viewItem.findViewById(R.id.labTotal);
            labCantidad.setText(String.format("%s (%s)", context.getString(R.string.total), moneda));
            TextView labPrecio = viewItem.findViewById(R.id.labStatus);
            labPrecio.setText(context.getString(R.string.status));

            // The header row is white; data rows switch to the stripe colors, so the header keeps
            // its own color.
            viewItem.setBackgroundColor(Color.WHITE);

            // Tables are inset to x = 30 and 535 wide, with 14-point rows.
            drawView(viewItem, 30, A4_WIDTH_PAGE - 60, sizeItem, true);

            drawView(viewSpace, 0, A4_WIDTH_PAGE, 5, true);

            int j = 0;
            for (ItemDiaInfo item : ventas) {
                verificarFinalHojaA4(document, sizeItem);

                j++;
                viewItem.setBackgroundColor(j % 2 != 0
                        ? ContextCompat.getColor(context, R.color.colorBlancoMenor)
                        : ContextCompat.getColor(context, R.color.colorBlancoMenor2));
                labFolio.setText(item.folio);
                // Keeps the characters from index 11 on; a value shorter than 11 characters
                // throws.
                labHora.setText(item.hora.substring(11));
                labNombre.setText(ValidarInput.isEmpty(item.entidad) ? context.getString(R.string.sin_informacion) : item.entidad);
                labCantidad.setText(numeroFormato.formatoShow(item.total));
                // Code 300 prints credito_pagado here rather than pagado; a code not listed keeps
                // the label's previous text.
                switch (item.status) {
                    case 100:
                        labPrecio.setText(context.getString(R.string.pagado));
                        break;
                    case 200:
                        labPrecio.setText(context.getString(R.string.credito));
                        break;
                    case 300:
                        labPrecio.setText(context.getString(R.string.credito_pagado));
                        break;
                    case 900:
                        labPrecio.setText(context.getString(R.string.eliminado));
                        break;
                }

                drawView(viewItem, 30, A4_WIDTH_PAGE - 60, sizeItem, true);

            }
        }

        if (compras!=null && compras.size()>0) {
            puntero += 20;

            verificarFinalHojaA4(document, 20);
            StaticLayout titleVentas = new StaticLayout(context.getString(R.string.compras), paint, 400,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            drawStaticLayout(A4_MARGIN_PAGE, titleVentas, true);

            View viewSpace = LayoutInflater.from(context).inflate(R.layout.static_view_line_completa, null, false);
            View viewItem = LayoutInflater.from(context).inflate(R.layout.static_view_item_transaccion_dia, null, false);

            int sizeItem = 14;
            drawView(viewSpace, 0, A4_WIDTH_PAGE, 5, true);

            TextView labFolio = viewItem.findViewById(R.id.labFolio);
            labFolio.setText(context.getString(R.string.folio));
            TextView labHora = viewItem.findViewById(R.id.labHora);
            labHora.setText(context.getString(R.string.hora));
            TextView labNombre = viewItem.findViewById(R.id.labIdentificador);
            labNombre.setText(context.getString(R.string.cliente));
            TextView labCantidad = viewItem.findViewById(R.id.labTotal);
            labCantidad.setText(String.format("%s (%s)", context.getString(R.string.total), moneda));
            TextView labPrecio = viewItem.findViewById(R.id.labStatus);
            labPrecio.setText(context.getString(R.string.status));

            viewItem.setBackgroundColor(Color.WHITE);

            drawView(viewItem, 30, A4_WIDTH_PAGE - 60, sizeItem, true);

            drawView(viewSpace, 0, A4_WIDTH_PAGE, 5, true);

            int j = 0;
            for (ItemDiaInfo item : compras) {
                verificarFinalHojaA4(document, sizeItem);

                j++;
                viewItem.setBackgroundColor(j % 2 != 0
                        ? ContextCompat.getColor(context, R.color.colorBlancoMenor)
                        : ContextCompat.getColor(context, R.color.colorBlancoMenor2));
                labFolio.setText(item.folio);
                labHora.setText(item.hora.substring(11));
                labNombre.setText(ValidarInput.isEmpty(item.entidad) ? context.getString(R.string.sin_informacion) : item.entidad);
                labCantidad.setText(numeroFormato.formatoShow(item.total));
                switch (item.status) {
                    case 100:
                        labPrecio.setText(context.getString(R.string.pagado));
                        break;
                    case 200:
                        labPrecio.setText(context.getString(R.string.credito));
                        break;
                    case 300:
                        labPrecio.setText(context.getString(R.string.credito_pagado));
                        break;
                    case 900:
                        labPrecio.setText(context.getString(R.string.eliminado));
                        break;
                }

                drawView(viewItem, 30, A4_WIDTH_PAGE - 60, sizeItem, true);

            }
        }

        if (ingresosGastos!=null && ingresosGastos.size()>0) {
            puntero += 20;

            verificarFinalHojaA4(document, 20);
            StaticLayout titleVentas = new StaticLayout(context.getString(R.string.ingresos_gastos_extra), paint, 400,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            drawStaticLayout(A4_MARGIN_PAGE, titleVentas, true);

            View viewSpace = LayoutInflater.from(context).inflate(R.layout.static_view_line_completa, null, false);
            View viewItem = LayoutInflater.from(context).inflate(R.layout.static_view_item_transaccion_dia, null, false);

            int sizeItem = 14;
            drawView(viewSpace, 0, A4_WIDTH_PAGE, 5, true);

            TextView labFolio = viewItem.findViewById(R.id.labFolio);
            // This table's first column is headed with the tipo string, while rows still fill it
            // from item.folio.
            labFolio.setText(context.getString(R.string.tipo));
            TextView labHora = viewItem.findViewById(R.id.labHora);
            labHora.setText(context.getString(R.string.hora));
            TextView labNombre = viewItem.findViewById(R.id.labIdentificador);
            labNombre.setText(context.getString(R.string.cliente));
            TextView labCantidad = viewItem.findViewById(R.id.labTotal);
            labCantidad.setText(String.format("%s (%s)", context.getString(R.string.total), moneda));
            TextView labPrecio = viewItem.findViewById(R.id.labStatus);
            labPrecio.setText(context.getString(R.string.status));

            viewItem.setBackgroundColor(Color.WHITE);

            drawView(viewItem, 30, A4_WIDTH_PAGE - 60, sizeItem, true);

            drawView(viewSpace, 0, A4_WIDTH_PAGE, 5, true);

            int j = 0;
            for (ItemDiaInfo item : ingresosGastos) {
                verificarFinalHojaA4(document, sizeItem);

                j++;
                viewItem.setBackgroundColor(j % 2 != 0
                        ? ContextCompat.getColor(context, R.color.colorBlancoMenor)
                        : ContextCompat.getColor(context, R.color.colorBlancoMenor2));
                labFolio.setText(item.folio);
                labHora.setText(item.hora.substring(11));
                labNombre.setText(ValidarInput.isEmpty(item.entidad) ? context.getString(R.string.sin_informacion) : item.entidad);
                labCantidad.setText(numeroFormato.formatoShow(item.total));
                switch (item.status) {
                    case 100:
                        labPrecio.setText(context.getString(R.string.pagado));
                        break;
                    case 200:
                        labPrecio.setText(context.getString(R.string.credito));
                        break;
                    case 300:
                        labPrecio.setText(context.getString(R.string.credito_pagado));
                        break;
                    case 900:
                        labPrecio.setText(context.getString(R.string.eliminado));
                        break;
                }

                drawView(viewItem, 30, A4_WIDTH_PAGE - 60, sizeItem, true);

            }
        }

        if (pagos!=null && pagos.size()>0) {
            puntero += 20;

            verificarFinalHojaA4(document, 20);
            StaticLayout titleVentas = new StaticLayout(context.getString(R.string.pagos), paint, 400,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            drawStaticLayout(A4_MARGIN_PAGE, titleVentas, true);

            View viewSpace = LayoutInflater.from(context).inflate(R.layout.static_view_line_completa, null, false);
            View viewItem = LayoutInflater.from(context).inflate(R.layout.static_view_item_transaccion_dia, null, false);

            int sizeItem = 14;
            drawView(viewSpace, 0, A4_WIDTH_PAGE, 5, true);

            TextView labFolio = viewItem.findViewById(R.id.labFolio);
            labFolio.setText(context.getString(R.string.folio));
            TextView labHora = viewItem.findViewById(R.id.labHora);
            labHora.setText(context.getString(R.string.hora));
            TextView labNombre = viewItem.findViewById(R.id.labIdentificador);
            labNombre.setText(context.getString(R.string.cliente));
            TextView labCantidad = viewItem.findViewById(R.id.labTotal);
            labCantidad.setText(String.format("%s (%s)", context.getString(R.string.total), moneda));
            TextView labPrecio = viewItem.findViewById(R.id.labStatus);
            labPrecio.setText(context.getString(R.string.status));

            viewItem.setBackgroundColor(Color.WHITE);

            drawView(viewItem, 30, A4_WIDTH_PAGE - 60, sizeItem, true);

            drawView(viewSpace, 0, A4_WIDTH_PAGE, 5, true);

            int j = 0;
            for (ItemDiaInfo item : pagos) {
                verificarFinalHojaA4(document, sizeItem);

                j++;
                viewItem.setBackgroundColor(j % 2 != 0
                        ? ContextCompat.getColor(context, R.color.colorBlancoMenor)
                        : ContextCompat.getColor(context, R.color.colorBlancoMenor2));
                labFolio.setText(item.folio);
                labHora.setText(item.hora.substring(11));
                labNombre.setText(ValidarInput.isEmpty(item.entidad) ? context.getString(R.string.sin_informacion) : item.entidad);
                labCantidad.setText(numeroFormato.formatoShow(item.total));
                switch (item.status) {
                    case 100:
                        labPrecio.setText(context.getString(R.string.pagado));
                        break;
                    case 200:
                        labPrecio.setText(context.getString(R.string.credito));
                        break;
                    case 300:
                        labPrecio.setText(context.getString(R.string.credito_pagado));
                        break;
                    case 900:
                        labPrecio.setText(context.getString(R.string.eliminado));
                        break;
                }

                drawView(viewItem, 30, A4_WIDTH_PAGE - 60, sizeItem, true);

            }
        }

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.reporte_extension));
    }

    /**
     * Balance summary: title, subtitle, a 100-point header with caller strings, then six fixed
     * 40-point blocks for sales, purchases, extra income, extra expenses, expense totals and
     * income totals. No page checks are made, so everything is drawn on the first page.
     */
    public File transaccionesBalance(String subtitulo, String balance, String ingresos, String egresos,
                                     String saldoAnterior, String saldoPosterior, int countPagadaVentas, double pagadaVentas,
                                     double gananciaVentas, int countCreditoVentas, double creditoVentas, double pagoVentas,
                                     int countPagadaCompras, double pagadaCompras, int countCreditoCompras, double creditoCompras,
                                     double pagoCompras, int countPagadaIngresos, double pagadaIngresos, int countCreditoIngresos,
                                     double creditoIngresos, double pagoIngresos, int countPagadaGastos, double pagadaGastos,
                                     int countCreditoGastos, double creditoGastos, double pagoGastos, int countIngresos, double ingresosTotal,
                                     int countEgresos, double egresosTotal, double totalIngresos){
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH_PAGE,A4_HEIGHT_PAGE, 1).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();

        puntero = 0;
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        String moneda = AppConfig.getMoneda(context);
        setHeaderA4();
        puntero += 20;

        //labels
        TextPaint paint = new TextPaint();
        paint.setTextSize(15);
        StaticLayout layoutTitle = new StaticLayout(context.getString(R.string.resumen_transacciones), paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, layoutTitle, true);

        paint.setTextSize(13);
        StaticLayout layoutSubtitle = new StaticLayout(subtitulo, paint, 400,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        drawStaticLayout(A4_MARGIN_PAGE, layoutSubtitle, true);

        puntero += 20;

        View viewHeader =  LayoutInflater.from(context).inflate(R.layout.static_view_header_transaccion_resumen, null, false);

        TextView labBalance = viewHeader.findViewById(R.id.labBalance);
        labBalance.setText(String.format("%s:  %s", context.getString(R.string.balance), balance));
        TextView labIngresos = viewHeader.findViewById(R.id.labIngresos);
        labIngresos.setText(ingresos);
        TextView labEgresos = viewHeader.findViewById(R.id.labEgresos);
        labEgresos.setText(egresos);
        TextView labSaldoAnterior = viewHeader.findViewById(R.id.labSaldoAnterior);
        labSaldoAnterior.setText(saldoAnterior);
        TextView labSaldoPosterior = viewHeader.findViewById(R.id.labSaldoPosterior);
        labSaldoPosterior.setText(saldoPosterior);

        // Header drawn full width and 100 points tall, values printed as given.
        drawView(viewHeader, 0, A4_WIDTH_PAGE,100, true);

        puntero += 20;

        // Sales block: counts and amounts for paid and credit sales, profit and payments received.
        View viewItemPago =  LayoutInflater.from(context).inflate(R.layout.static_view_item_transaccion_resumen_1, null, false);

        TextView labCantidad = viewItemPago.findViewById(R.id.labCantidad);
        labCantidad.setText(String.format("#%s",countPagadaVentas));

        TextView labCantidad2 = viewItemPago.findViewById(R.id.labCantidad2);
        labCantidad2.setText(String.format("#%s",countCreditoVentas));

        TextView labIngreso = viewItemPago.findViewById(R.id.labIngresos);
        labIngreso.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(pagadaVentas)));

        TextView labIngreso2 = viewItemPago.findViewById(R.id.labIngresos2);
        labIngreso2.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(creditoVentas)));

        TextView labGanancia = viewItemPago.findViewById(R.id.labGanancia);
        labGanancia.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(gananciaVentas)));

        TextView labPago = viewItemPago.findViewById(R.id.labPagos);
        labPago.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(pagoVentas)));

        drawView(viewItemPago, 0, A4_WIDTH_PAGE, 40, true);

        puntero += 20;

        // One view serves the purchases, extra income and extra expense blocks; every label is
        // rewritten before each draw.
        View viewItem =  LayoutInflater.from(context).inflate(R.layout.static_view_item_transaccion_resumen_2, null, false);

        TextView labIngreso3 = viewItem.findViewById(R.id.labTagIngPag);
        // Both tag cells read egresos for the purchases block.
        labIngreso3.setText(R.string.egresos);

        TextView labIngreso4 = viewItem.findViewById(R.id.labTagIngCre);
        labIngreso4.setText(R.string.egresos);

        TextView labPagado = viewItem.findViewById(R.id.labTagPagado);
        labPagado.setText(R.string.compras_pagadas);

        TextView labCredito = viewItem.findViewById(R.id.labTagCredito);
        labCredito.setText(R.string.compras_credito);

        TextView labCantidad3 = viewItem.findViewById(R.id.labCantidad);
        labCantidad3.setText(String.format("#%s",countPagadaCompras));

        TextView labCantidad4 = viewItem.findViewById(R.id.labCantidad2);
        labCantidad4.setText(String.format("#%s",countCreditoCompras));

        TextView labCompraPagada = viewItem.findViewById(R.id.labIngresos);
        labCompraPagada.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(pagadaCompras)));

        TextView labCompraCredito = viewItem.findViewById(R.id.labIngresos2);
        labCompraCredito.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(creditoCompras)));

        TextView labCompraPagos = viewItem.findViewById(R.id.labPagos);
        labCompraPagos.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(pagoCompras)));

        drawView(viewItem, 0, A4_WIDTH_PAGE, 40, true);

        puntero += 20;

        labIngreso3 = viewItem.findViewById(R.id.labTagIngPag);
        // Reuses the same view for the income block; tags switch to ingresos.
        labIngreso3.setText(R.string.ingresos);

        labIngreso4 = viewItem.findViewById(R.id.labTagIngCre);
        labIngreso4.setText(R.string.ingresos);

        labPagado = viewItem.findViewById(R.id.labTagPagado);
        labPagado.setText(R.string.ingresos_pagados);

        labCredito = viewItem.findViewById(R.id.labTagCredito);
        labCredito.setText(String.format("%s %s", context.getString(R.string.ingresos), context.getString(R.string.credito)));

        labCantidad3 = viewItem.findViewById(R.id.labCantidad);
        labCantidad3.setText(String.format("#%s",countPagadaIngresos));

        labCantidad4 = viewItem.findViewById(R.id.labCantidad2);
        labCantidad4.setText(String.format("#%s",countCreditoIngresos));

        labCompraPagada = viewItem.findViewById(R.id.labIngresos);
        labCompraPagada.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(pagadaIngresos)));

        labCompraCredito = viewItem.findViewById(R.id.labIngresos2);
        labCompraCredito.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(creditoIngresos)));

        labCompraPagos = viewItem.findViewById(R.id.labPagos);
        labCompraPagos.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(pagoIngresos)));

        drawView(viewItem, 0, A4_WIDTH_PAGE, 40, true);

        puntero += 20;

        labIngreso3 = viewItem.findViewById(R.id.labTagIngPag);
        // Third pass over the same view for extra expenses.
        labIngreso3.setText(R.string.egresos);

        labIngreso4 = viewItem.findViewById(R.id.labTagIngCre);
        labIngreso4.setText(R.string.egresos);

        labPagado = viewItem.findViewById(R.id.labTagPagado);
        labPagado.setText(R.string.gastos_pagados);

        labCredito = viewItem.findViewById(R.id.labTagCredito);
        labCredito.setText(String.format("%s %s", context.getString(R.string.gasto), context.getString(R.string.credito)));

        labCantidad3 = viewItem.findViewById(R.id.labCantidad);
        labCantidad3.setText(String.format("#%s",countPagadaGastos));

        labCantidad4 = viewItem.findViewById(R.id.labCantidad2);
        labCantidad4.setText(String.format("#%s",countCreditoGastos));

        labCompraPagada = viewItem.findViewById(R.id.labIngresos);
        labCompraPagada.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(pagadaGastos)));

        labCompraCredito = viewItem.findViewById(R.id.labIngresos2);
        labCompraCredito.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(creditoGastos)));

        labCompraPagos = viewItem.findViewById(R.id.labPagos);
        labCompraPagos.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(pagoGastos)));

        drawView(viewItem, 0, A4_WIDTH_PAGE, 40, true);

        puntero += 20;

        // Totals block: expense count and total, and totalIngresos.
        View viewItemTotal =  LayoutInflater.from(context).inflate(R.layout.static_view_item_transaccion_resumen_4, null, false);

        TextView labCantidad5 = viewItemTotal.findViewById(R.id.labCantidad);
        labCantidad5.setText(String.format("#%s",countEgresos));

        TextView labEgresosTotal = viewItemTotal.findViewById(R.id.labEgresos);
        labEgresosTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(egresosTotal)));

        TextView labIngresosTotal = viewItemTotal.findViewById(R.id.labIngresos);
        labIngresosTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(totalIngresos)));

        drawView(viewItemTotal, 0, A4_WIDTH_PAGE, 40, true);

        puntero += 20;

        // Income count and ingresosTotal in their own block.
        View viewItemBalance =  LayoutInflater.from(context).inflate(R.layout.static_view_item_transaccion_resumen_3, null, false);

        TextView labCantidad6 = viewItemBalance.findViewById(R.id.labCantidad);
        labCantidad6.setText(String.format("#%s",countIngresos));

        TextView labIngresosTotal6 = viewItemBalance.findViewById(R.id.labIngresos);
        labIngresosTotal6.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(ingresosTotal)));

        drawView(viewItemBalance, 0, A4_WIDTH_PAGE, 40, true);

        document.finishPage(page);

        return writrePdf(document, context.getString(R.string.reporte_extension));
    }

    /**
     * Draws a thin horizontal line at the cursor from x to x + largeTag with a default Paint; the
     * cursor does not move, so callers add their own spacing.
     */
    private void drawLine(float x, float largeTag){
        canvas.drawLine(x, puntero, x + largeTag, puntero, new Paint());
    }

    /**
     * Draws a detached view at (dx, puntero) after laying it out to exactly width × height. With
     * separar false the cursor stays put, which lets callers place items side by side, such as a
     * QR code beside text or the left catalog card.
     */
    private void drawView(View view, float dx, int width, int height, boolean separar){
        view.measure(width, height);
        view.layout(0,0, width, height);
        // Save and restore keep the translation from affecting later drawing.
        canvas.save();
        canvas.translate(dx, puntero);
        view.draw(canvas);
        canvas.restore();
        if (separar) puntero += height;
    }

    /**
     * Draws a prepared text layout at (dx, puntero); its height is known from layout, so separar
     * true advances the cursor by exactly that height.
     */
    private void drawStaticLayout(int dx, StaticLayout staticLayout, boolean separar){

        canvas.save();
        canvas.translate(dx, puntero);
        staticLayout.draw(canvas);
        canvas.restore();
        if (separar) puntero += staticLayout.getHeight();
    }

    /**
     * Starts a new A4 page when the next heightView points would cross the bottom reserve: the
     * limit is 842 - 30 - heightView, e.g. 778 for a 34-point row. Callers that check before
     * drawing get each item whole on one page.
     */
    private void verificarFinalHojaA4(PdfDocument document, int heightView) {
        if (puntero > A4_HEIGHT_PAGE - A4_MARGIN_PAGE - heightView) {
            // Reuses the current PageInfo, so every new page has the same size.
            PdfDocument.PageInfo pageInfo = page.getInfo();
            document.finishPage(page);
            page = document.startPage(pageInfo);
            // New pages start 30 points down and do not repeat the header.
            puntero = A4_MARGIN_PAGE;
            canvas = page.getCanvas();
        }
    }

    /**
     * Header with the regular logo and business name.
     */
    private void setHeaderA4() {
        setHeaderA4(false);
    }

    /**
     * Draws the business header at the top of an A4 page: an optional logo on the right, the
     * business name in bold 24 and a 14-point block of contact, phone and email on the left. With
     * a logo the text is vertically centered against its 120-point height.
     */
    private void setHeaderA4(boolean isVendedor) {
        ImageView logo = new ImageView(context);
        File logoPutItem = ImageTools.getItem(context, isVendedor ? "logo_vendedor" : "logo", 1);
        // Top margin of 30 before anything is drawn.
        puntero += A4_MARGIN_PAGE;
        if (logoPutItem != null) {
            int size = 120;
            logo.setImageURI(Uri.fromFile(logoPutItem));
            // Logo box at x = 595 - 60 - 120 = 415, 120 square, drawn without advancing so the
            // text can sit beside it.
            drawView(logo, A4_WIDTH_PAGE - A4_MARGIN_PAGE * 2 - size, size, size, false);
        }

        StringBuilder nombre = new StringBuilder();

        String negocio = isVendedor ? AppConfig.getNegocioVendedor(context) : AppConfig.getNegocio(context);
        String vendedor = AppConfig.getContacto(context);
        String celular = AppConfig.getTelefono(context);
        String correo = AppConfig.getCorreo(context);

        TextPaint paintHead = new TextPaint();
        paintHead.setTextSize(24);
        paintHead.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        TextPaint paintHead2 = new TextPaint();
        paintHead2.setTextSize(14);

        StaticLayout labNegocio = null;
        if (!ValidarInput.isEmpty(negocio)) {
            labNegocio = new StaticLayout(negocio, paintHead, 300,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        }

        // Each non-empty contact field gets its own line; trim then removes the trailing newline
        // before layout.
        if (!ValidarInput.isEmpty(vendedor)) nombre.append(vendedor).append("\n");
        if (!ValidarInput.isEmpty(celular)) nombre.append(celular).append("\n");
        if (!ValidarInput.isEmpty(correo)) nombre.append(correo).append("\n");

        StaticLayout infoVendedor = null;
        // No contact block when all three fields are empty.
        if (nombre.toString().trim().length()>0){
            infoVendedor = new StaticLayout(nombre.toString().trim(), paintHead2, 300,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        }

        // Without a logo the name and contact are stacked from the top with 10 points between
        // them.
        if (logoPutItem == null) {
            if (labNegocio == null) {
                if(infoVendedor!=null) {
                    drawStaticLayout(A4_MARGIN_PAGE * 2, infoVendedor, true);
                }
            }else {
                drawStaticLayout(A4_MARGIN_PAGE * 2, labNegocio, true);
                if(infoVendedor!=null) {
                    puntero += 10;
                    drawStaticLayout(A4_MARGIN_PAGE * 2, infoVendedor, true);
                }
            }
        }else {
            if (labNegocio == null) {
                if(infoVendedor!=null) {
                    // With a logo the text is centered in its 120-point height: a 50-point block
                    // starts (120 - 50) / 2 = 35 below the top margin.
                    puntero += (120 - infoVendedor.getHeight())/2;
                    drawStaticLayout(A4_MARGIN_PAGE * 2, infoVendedor, true);
                }
            }else {
                if(infoVendedor==null) {
                    puntero += (120 - labNegocio.getHeight())/2;
                    drawStaticLayout(A4_MARGIN_PAGE * 2, labNegocio, true);
                }else {
                    // Both blocks plus the 10-point gap are centered together: heights 28 and 50
                    // give (120 - 88) / 2 = 16.
                    puntero += (120 - (labNegocio.getHeight() + infoVendedor.getHeight() + 10))/2;
                    drawStaticLayout(A4_MARGIN_PAGE * 2, labNegocio, true);
                    puntero += 10;
                    drawStaticLayout(A4_MARGIN_PAGE * 2, infoVendedor, true);
                }

            }
        }

        // With a logo the cursor is set to 140 regardless of the text height; callers then add
        // their own gap.
        if (logoPutItem != null) puntero = 140;

    }

    /**
     * Writes the document to the app's documents folder under the name extension + ".pdf" and
     * closes it in both the success and failure paths handled here. Returns the File on success
     * and null when the file can't be opened or writing throws.
     */
    private File writrePdf(PdfDocument document, String extension){
        File file = null;
        FileOutputStream fileOutputStream = null;

        // The preferred location is a folder named after the app inside the app-specific external
        // Documents directory.
        File basePackage = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), context.getString(R.string.app_name));
        // On API 21 and above the storage state of that folder is checked; any state other than
        // mounted, or an older API, falls back to FileTools.getPathExternal.
        String storeRoot = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Environment.getExternalStorageState(basePackage) : null;

        if (storeRoot == null || !storeRoot.equals(Environment.MEDIA_MOUNTED)) {
            basePackage = FileTools.getPathExternal(context);
        }

        // Creates missing folders; if they can't be made, the FileOutputStream constructor below
        // fails and null is returned.
        basePackage.mkdirs();
        // One fixed name per export type, so each run replaces the previous file.
        File pdf = new File(basePackage, String.format("%s.pdf", extension));

        try {
            fileOutputStream = new FileOutputStream(pdf);
            try {
                // file is set only after writeTo succeeds, which is what makes a null result mean
                // failure.
                document.writeTo(fileOutputStream);
                file = pdf;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the document whether or not the write succeeded.
                document.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            document.close();
        } finally {
            // The stream is closed separately from the document; close errors are printed and do
            // not change the result.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // null when the PDF could not be written
        return file;
    }

}
