package com.seldatia.minegocio2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.seldatia.minegocio2.R;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageTools {

    public static final int INTERNAL_ACCES = 10;
    public static final int EXTERNAL_ACCES = 20;

    public static final int PNG_FORMAT = 1;
    public static final int JPG_FORMAT = 2;

    public static final String IMAGE_TEMP = "temp";
    public static final String ITEMS_DIR = "items";
    public static final String ITEMS_VENDEDOR_DIR = "items_vendedor";

    /**
     * Devuelve el archivo de imagen temporal.
     * @param context appliacion context
     * @param format formato de la imagen.
     * {@link ImageTools#JPG_FORMAT} o {@link ImageTools#PNG_FORMAT}.
     * @return File del objeto temporal.
     */
    public static File getTemp(Context context, int format){
        // Any format other than PNG_FORMAT falls through to "jpg", so callers passing an unknown
        // value get the JPEG temp file rather than an error.
        String file = String.format("%s.%s", IMAGE_TEMP,
                format == PNG_FORMAT ? "png" : "jpg");
        // The temp file lives in app-specific external storage, unlike item images, which go under
        // getDir. loadBitmap with EXTERNAL_ACCES reads from this same Pictures directory.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file);
    }

    /**
     * Devuelve el directorio donde se guardan las imagenes de los items.
     * @param context appliacion context
     * @return File del directorio de las imagenes de los items.
     */
    public static File getPathImages(Context context){
        // getDir already creates the directory. The exists/mkdirs check only matters if the
        // directory was removed between calls.
        File path = context.getDir(ITEMS_DIR, 0);
        if(!path.exists()) path.mkdirs();
        return path;
    }

    /**
     * Devuelve el directorio donde se guardan las imagenes de los items del modo vendedor.
     * @param context appliacion context
     * @return File del directorio de las imagenes de los items de vendedor.
     */
    public static File getPathImagesVendedor(Context context){
        File path = context.getDir(ITEMS_VENDEDOR_DIR, 0);
        if(!path.exists()) path.mkdirs();
        return path;
    }

    /**
     * Carga el item del path de imagenes.
     * @param context appliacion context
     * @param key  nombre del objeto que queremos cargar.
     * @param format formato de la imagen
     * @return File de la imagen del objeto, o null si no existe.
     */
    public static File getItem(Context context, String key, int format){
        // Unlike getPathImages, this lookup does not create the directory; getDir does that
        // itself. A missing file yields null rather than a File, so callers must check before
        // decoding.
        File path = context.getDir(ITEMS_DIR, 0);
        // The file name must be built exactly as saveBitmap builds it (key plus png or jpg), or a
        // saved image will not be found.
        File file = new File(path , String.format("%s.%s", key, PNG_FORMAT == format ? "png" : "jpg"));
        return !file.exists() ? null : file;
    }

    /**
     * Carga el item del path de imagenes del modo vendedor.
     * @param context appliacion context
     * @param key  nombre del objeto que queremos cargar.
     * @param format formato de la imagen
     * @return File de la imagen del objeto, o null si no existe.
     */
    public static File getItemVendedor(Context context, String key, int format){
        // Same naming rule as getItem, but under ITEMS_VENDEDOR_DIR. An image saved for one mode
        // is not visible to the other.
        File path = context.getDir(ITEMS_VENDEDOR_DIR, 0);
        File file = new File(path , String.format("%s.%s", key, PNG_FORMAT == format ? "png" : "jpg"));
        return !file.exists() ? null : file;
    }

    /**
     * Elimina una imagen en el look up para imagenes de los items.
     * @param context appliacion context
     * @param key nombre del item que queremos eliminar.
     * @param format formato de la imagen
     */
    public static void deleteItem(Context context, String key, int format){
        // Only the file for the given format is removed. An item saved once as PNG and once as JPG
        // keeps the other file.
        File path = context.getDir(ITEMS_DIR, 0);
        File file = new File(path , String.format("%s.%s", key, PNG_FORMAT == format ? "png" : "jpg"));
        // The result of delete is ignored, so a failed removal leaves the old image in place
        // silently.
        if(file.exists()) file.delete();
    }


    /**
     * Carga la imagen de un archivo a un objeto de bitmap. El archivo se nombra con key y la extension del formato.
     * @param target appliacion context
     * @param path nombre del directorio de imagenes
     * @param key nombre del archivo a cargar dentro del direcotrio
     * @param format formato de la imagen
     * @param access tipo de directorio de donde carga la imagen
     * @return objeto de tipo bitmap de la imagen cargada.
     */
    public static Bitmap loadBitmap(Context target, String path, String key, int format, int access){
        // The key and format must match what was used when saving. For example, key "12" with
        // JPG_FORMAT reads "12.jpg".
        String file = String.format("%s.%s", key, PNG_FORMAT == format ? "png" : "jpg");
        try {
            File image;
            // Any access value other than INTERNAL_ACCES reads from the external Pictures
            // directory and ignores path.
            if(access == INTERNAL_ACCES) image = new File(target.getDir(path, 0), file);
            else image = new File(target.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file);
            // Returns null for a missing file before opening a stream, so the catch below only
            // handles a file that disappears in between.
            if(!image.exists()) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A mutable bitmap lets callers draw on or edit the result in place instead of copying
            // it first.
            options.inMutable = true;
            // decodeStream returns null if the bytes are not a decodable image. The
            // FileInputStream is closed once decoding finishes.
            try (FileInputStream in = new FileInputStream(image)) {
                return BitmapFactory.decodeStream(in, null , options);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads straight from a content Uri, such as a gallery pick or a UCrop result, and lets
     * IOException reach the caller.
     */
    public static Bitmap loadBitmap(Context target, Uri uri) throws IOException {
        return MediaStore.Images.Media.getBitmap(target.getContentResolver(), uri);
    }

    /**
     * Guarda la imagen a disco. key da nombre al archivo al igual que lo hace format.
     * @param target appliacion context
     * @param bitmap imagen a guardar.
     * @param path directorio donde guardar
     * @param key nombre del archivo
     * @param format formato de la imagen.
     */
    public static void saveBitmap(Context target, Bitmap bitmap, String path, String key, int format){
        // getDir creates the directory if needed. An existing file with the same key and extension
        // is overwritten.
        File file = new File(target.getDir(path, 0), String.format("%s.%s", key, PNG_FORMAT == format ? "png" : "jpg"));
        try {
            // try-with-resources closes the stream even if compress throws. Errors are only
            // printed, so the caller cannot tell that the save failed.
            try(FileOutputStream out = new FileOutputStream(file)){
                // Quality 100 only affects JPEG; PNG is lossless and ignores it.
                bitmap.compress(PNG_FORMAT == format ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always writes JPEG whatever the file's extension, so a name ending in .png still holds JPEG
     * data.
     */
    public static void saveBitmap(Context target, Bitmap bitmap, File file){
        try {
            try(FileOutputStream out = new FileOutputStream(file)){
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Coloca un tint a una Drawable Resource dada.
     * @param target context de la aplicacion.
     * @param resource resource id del drawable.
     * @param tint color del tint.
     * @return retorna el drawable con el tint aplicado.
     */
    public static Drawable tint(Context target, int resource, int tint){
        try {
            // AppCompatResources is used so vector drawables load on older API levels.
            Drawable drawable = AppCompatResources.getDrawable(target, resource);
            if(drawable == null) return null;
            // wrap gives a drawable whose tint can be set on every API level. It is mutated first
            // so setTint does not affect other users of the same drawable state.
            Drawable d = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(d, tint);
            return d;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Convierte una imagen tipo bitmap a una cadena de texto Base64.
     * @param bitmap bitmap a convertir.
     * @return cadena de texto Base64.
     */
    public static String getBase64FromBitmap(Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Always PNG, so the string is lossless but larger than a JPEG would be.
        // getBitmapFromString reads it back.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    public static Bitmap getBitmapFromString(String imgDataBase64){
        // DEFAULT inserts line breaks when encoding and accepts them when decoding, so both ends
        // must keep using DEFAULT. Invalid Base64 throws IllegalArgumentException.
        byte[] imageAsBytes = Base64.decode(imgDataBase64, Base64.DEFAULT);
        // Returns null if the decoded bytes are not an image.
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    /**
     * Obtiene las opciones para Ucrop.
     * @param target application context.
     * @param format formato de la imagen
     * @return opciones para UCrop.
     */
    public static UCrop.Options getOptionsUcrop(Context target, int format){
        UCrop.Options options = new UCrop.Options();
        // The cropped output format must match the format later used to name and load the file.
        // Otherwise a .png name may hold JPEG data.
        options.setCompressionFormat(format == PNG_FORMAT ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        options.setToolbarColor(ContextCompat.getColor(target, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(target, R.color.colorPrimaryDark));
        options.setToolbarWidgetColor(ContextCompat.getColor(target, android.R.color.white));
        options.setActiveControlsWidgetColor(ContextCompat.getColor(target, R.color.colorAzul));
        // Free-style crop lets the user change the aspect ratio instead of using a fixed ratio.
        options.setFreeStyleCropEnabled(true);
        return options;
    }
}
