package com.seldatia.minegocio2.fragments.clientes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The phone's contacts as the picker hands one back: a contact row on a content URI of
 * "com.android.contacts", plus the phone, email, nickname, company and address data rows that
 * ImportarContactoAgenda asks for. One contact (id 7, raw contact 70) at a time.
 */
public class ContactosFalsos extends ContentProvider {
    static String nombre, telefono, correo, apodo, empresa, direccion;

    /** Registers the provider and a contact picker, grants READ_CONTACTS, and sets the contact. */
    public static void preparar(String nombre, String telefono, String correo, String apodo, String empresa, String direccion) {
        ContactosFalsos.nombre = nombre;
        ContactosFalsos.telefono = telefono;
        ContactosFalsos.correo = correo;
        ContactosFalsos.apodo = apodo;
        ContactosFalsos.empresa = empresa;
        ContactosFalsos.direccion = direccion;
        Robolectric.setupContentProvider(ContactosFalsos.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Intent pick = new Intent(Intent.ACTION_PICK).setType(ContactsContract.Contacts.CONTENT_TYPE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.contacts";
        info.activityInfo.name = "com.android.contacts.Picker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, info);
    }

    /** Answers the picker the activity started with the contact's URI. */
    public static void elegir(Activity activity) {
        ShadowActivity.IntentForResult pedido = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String orden) {
        String ruta = uri.getPath();
        if (ruta.startsWith("/contacts")) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
            c.addRow(new Object[]{7, telefono == null ? "0" : "1", nombre});
            return c;
        }
        String valor;
        // Data rows belong to contact 7 through CONTACT_ID; its raw contact has another id (70).
        if (selection == null || !selection.matches(".*\\b" + ContactsContract.Data.CONTACT_ID + " = 7\\b.*")) valor = null;
        else if (ruta.startsWith("/data/phones")) valor = telefono;
        else if (ruta.startsWith("/data/emails")) valor = correo;
        else if (selection.contains(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) valor = apodo;
        else if (selection.contains(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) valor = empresa;
        else valor = direccion;
        MatrixCursor c = new MatrixCursor(projection);
        if (valor != null) c.addRow(new Object[]{valor});
        return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
