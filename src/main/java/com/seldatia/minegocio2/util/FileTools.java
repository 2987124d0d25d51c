/*
 * Provides static file helpers: choosing the app's working folder, reading and writing text files,
 * copying, zipping files, and extracting chosen entries from a zip opened through a content Uri.
 * Both extract methods read the same Uri twice. The first pass checks the entries and throws
 * IOException if the archive is not accepted. The second pass writes the matching entries to
 * targets checked by resolverDestino, which refuses any path outside its base folder.
 */
package com.seldatia.minegocio2.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.seldatia.minegocio2.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Esta clase nos apoya para la manipulación de archivo, principalmente para
 * obtener modificarlos, leerlos, etc
 */

public class FileTools {

    /**
     * When external storage is mounted, uses an app_name folder: on API 29 and later inside the
     * app-specific Documents directory, below that directly under the external storage root,
     * creating it when absent.
     */
    public static File getPathExternal(Context context){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File pathFileFinal;
            if(Build.VERSION.SDK_INT >= 29){
                pathFileFinal = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), context.getString(R.string.app_name));
            }else{
                pathFileFinal = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
            }
            if (!pathFileFinal.exists()) {
                pathFileFinal.mkdirs();
            }
            return pathFileFinal;
        }
        // With no mounted external storage it falls back to a cache subfolder, created like the
        // others so files can be written there.
        File pathCache = new File(context.getCacheDir(), context.getString(R.string.app_name));
        pathCache.mkdirs();
        return pathCache;
    }

    //Guardamos un archivo de texto desde un String
    public static boolean writeTextFile(File file, String text){
        // try-with-resources closes the writer on every path; an existing file is replaced, and
        // any IOException gives false.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    //Leemos un archivo de texto para mostrarlo en una cadena
    public static String readTextFile(File file){
        try{
            StringBuilder text = new StringBuilder();
            // Lines are joined with \n only between them, so a trailing newline is dropped and
            // CRLF endings come back as LF; a missing file gives null.
            Scanner scanner = new Scanner(file);
            while (scanner.hasNextLine()) {
                text.append(scanner.nextLine());
                if (scanner.hasNextLine()) {
                    text.append('\n');
                }
            }
            scanner.close();
            return text.toString();
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }
        return null;
    }

    //Copiamos un archivo desde una dirección a otra
    public static void copyFile(File origen, File destino) throws IOException {
        OutputStream out = null;
        FileInputStream inStream = null;
        try{
            inStream = new FileInputStream(origen);
            out = new FileOutputStream(destino);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = inStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }finally {
            // Errors while closing are printed and swallowed, so only failures from opening,
            // reading or writing reach the caller.
            try{
                if(inStream != null) {
                    inStream.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    //Comprimimos los archivos en un Zip y borramos el archivo indicado
    public static File zip(File output, File[] files, File delete) throws IOException {
        BufferedInputStream origin;
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
        try {
            byte[] data = new byte[2048];
            for (File file : files) {
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, 2048);
                try {
                    // The entry name is the text after the last '/', so folders are flattened; two
                    // inputs with the same file name give duplicate entry names, which
                    // ZipOutputStream rejects with an exception.
                    ZipEntry entry = new ZipEntry(file.toString().substring(file.toString().lastIndexOf("/") + 1));
                    zos.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        zos.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        }finally {
            zos.close();
        }
        // Deletion runs only after the archive closed without an exception; null skips it.
        if (delete != null) {
            delete.delete();
        }
        return output;
    }

    //Descomprimimos un Zip, verificando ciertos datos
    public static void unZip(Context context, Uri source, File folderApp, List<String> files, String folder, File fileFolder) throws IOException {
        int found = 0;
        try (ZipInputStream zipIn = new ZipInputStream(context.getContentResolver().openInputStream(source))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                String item = entry.getName();
                File destFile = new File(folderApp, item);//file dir
                String canonicalDestPath = destFile.getCanonicalPath();
                String canonicalDestDir = folderApp.getCanonicalPath();
                // Any entry whose canonical path falls outside folderApp aborts the extraction
                // with IOException before anything is written.
                if (!canonicalDestPath.startsWith(canonicalDestDir)) {
                    try {
                        throw new SecurityException();
                    } catch (SecurityException e) {
                        throw new IOException();
                    }
                }
                // Se detiene en la primera entrada esperada
                if ((folder != null && item.contains(folder)) || files.contains(item)) {
                    found = 1;
                    break;
                }
            }
        }
        // found is only 0 or 1 here; for example, with files holding one name, a matching entry
        // gives 1 == 1 and passes, while no match gives 0 and throws.
        if (found != files.size()) {
            throw new IOException();
        }
        int amount;
        ZipEntry entry = null;
        // The Uri is opened again because a ZipInputStream reads forward only.
        ZipInputStream zipIn = new ZipInputStream(context.getContentResolver().openInputStream(source));
        try {
            while ((entry = zipIn.getNextEntry()) != null) {
                File dest;
                String item = entry.getName();
                // Entries whose name contains folder go under fileFolder, names listed in files go
                // under folderApp, and all others are skipped; the folder test wins when both
                // match.
                if (folder != null && item.contains(folder)) {
                    dest = resolverDestino(fileFolder, item);//file dir
                } else if (files.contains(item)) {
                    dest = resolverDestino(folderApp, item);//file dir
                } else {
                    continue;
                }
                byte[] buffer = new byte[1024];
                Log.d("traza", dest.toString() + "");
                // With append set to false, an existing file at dest is truncated and overwritten.
                FileOutputStream fo = new FileOutputStream(dest, false);
                BufferedOutputStream bo = new BufferedOutputStream(fo, buffer.length);
                try {
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop copies exactly one entry.
                    while ((amount = zipIn.read(buffer, 0, buffer.length)) != -1) {
                        bo.write(buffer, 0, amount);
                    }
                    Log.d("traza", "save: " + item);
                    zipIn.closeEntry();
                } finally {
                    bo.flush();
                    bo.close();
                }
            }
        } finally {
            zipIn.close();
        }
    }

    //Obtenemos el archivo destino de una entrada, verificando que quede dentro de la carpeta base
    private static File resolverDestino(File base, String item) throws IOException {
        File dest = new File(base, item);
        String basePath = base.getCanonicalPath();
        String destPath = dest.getCanonicalPath();
        // Adding the separator before startsWith stops a sibling such as base2 from passing as
        // inside base; for example, with base /a/app, /a/app2/x fails the /a/app/ prefix and
        // throws IOException.
        if (!destPath.equals(basePath) && !destPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException();
        }
        return dest;
    }

    //Descomprimimos un Zip, verificando ciertos datos
    public static void unZipBackup(Context context, Uri source, File folderApp, String folder) throws IOException {
        boolean rightZip = false;
        try (ZipInputStream zipIn = new ZipInputStream(context.getContentResolver().openInputStream(source))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                String item = entry.getName();
                // Only entries starting with folder are examined; the rest of the name must be
                // accepted by ValidarInput.isNumberParse and fall between 1 and 3, so folder
                // followed by 2 passes and folder alone gives 0 and fails.
                if (!item.startsWith(folder)) {
                    continue;
                }
                String versionString = item.replace(folder, "");
                int version;
                if (ValidarInput.isNumberParse(versionString)) {
                    version = Integer.parseInt(versionString);
                } else {
                    version = 0;
                }
                Log.d("traza", "version: " + version);
                // Solo se revisa la primera entrada de la carpeta
                if (version > 0 && version <= 3) {
                    rightZip = true;
                }
                break;
            }
        }
        if (!rightZip) {
            throw new IOException();
        }
        int amount;
        ZipEntry entry = null;
        ZipInputStream zipIn = new ZipInputStream(context.getContentResolver().openInputStream(source));
        try {
            while ((entry = zipIn.getNextEntry()) != null) {
                File dest;
                String item = entry.getName();
                // The second pass extracts .jpg entries, an entry named exactly logo.png, and any
                // entry starting with folder, and skips all others.
                if (item.endsWith(".jpg") || item.equals(String.format("%s.png", "logo")) || item.startsWith(folder)) {
                    byte[] buffer = new byte[1024];
                    // Every folder-prefixed entry is written to a file named exactly folder, so
                    // when several exist each one overwrites the one before and the last in the
                    // archive remains.
                    item = item.startsWith(folder) ? folder : item;
                    dest = resolverDestino(folderApp, item);//file dir
                    FileOutputStream fo = new FileOutputStream(dest, false);
                    BufferedOutputStream bo = new BufferedOutputStream(fo, buffer.length);
                    try {
                        while ((amount = zipIn.read(buffer, 0, buffer.length)) != -1) {
                            bo.write(buffer, 0, amount);
                        }
                        zipIn.closeEntry();
                    } finally {
                        bo.flush();
                        bo.close();
                    }
                }
            }
        } finally {
            zipIn.close();
        }
    }
}
