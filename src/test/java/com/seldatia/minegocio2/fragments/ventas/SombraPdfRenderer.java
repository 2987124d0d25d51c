package com.seldatia.minegocio2.fragments.ventas;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads back the files SombraPdfDocument writes: page count and sizes; pages render as white. */
@Implements(PdfRenderer.class)
public class SombraPdfRenderer {

    private final List<int[]> tamanos = new ArrayList<>();
    private ParcelFileDescriptor entrada;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        entrada = input;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(input.getFileDescriptor()), StandardCharsets.US_ASCII))) {
            String linea;
            while ((linea = r.readLine()) != null) {
                if (linea.startsWith("%pagina ")) {
                    String[] wh = linea.substring(8).split("x");
                    tamanos.add(new int[]{Integer.parseInt(wh[0]), Integer.parseInt(wh[1])});
                }
            }
        }
        if (tamanos.isEmpty()) throw new IOException("no es un PDF de prueba");
    }

    @Implementation
    protected int getPageCount() {
        return tamanos.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
        SombraPagina sombra = Shadow.extract(page);
        sombra.tamano = tamanos.get(index);
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        entrada.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class SombraPagina {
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
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
