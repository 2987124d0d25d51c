/*
 * Turns one address-book contact, named by the Uri given to the constructor, into a Proveedor,
 * Cliente or Empleado. Each getter follows the same path. It reads the contact's _ID, phone flag
 * and display name from the first row of that Uri, and returns null at once when the name is
 * missing or empty. It then runs one ContactsContract query per extra field, keeps only the first
 * row of each, and uses an empty string when nothing comes back. Text fields are cut to limits
 * read from integer resources before the model object is built. getProveedor, getCliente1 and
 * getEmpleado also save the object and return null when saving reports false, while getCliente
 * only builds it.
 */
package com.seldatia.minegocio2.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Proveedor;

public class ImportarContactoAgenda {

    /**
     * Used for every content-resolver query, for reading the length limits from resources and, in
     * the saving getters, as the argument passed to save.
     */
    private final Context context;
    /**
     * Uri of the chosen contact. It is queried with a null projection, so all its columns come
     * back, and only the first row is ever read.
     */
    private final Uri data;

    /**
     * Only stores the two values. No query runs here, and each getter queries the contact again
     * from scratch, so calling two getters on one instance reads the contact twice.
     */
    public ImportarContactoAgenda(Context context, Uri data) {
        this.context = context;
        this.data = data;
    }

    /**
     * The lint check for getColumnIndex is silenced because that call returns -1 for an absent
     * column. Only _ID uses getColumnIndexOrThrow, which throws IllegalArgumentException if the
     * Uri's rows lack that column.
     */
    @SuppressLint("Range")
    public Proveedor getProveedor(){
        Cursor cursor = context.getContentResolver().query(data, null, null, null, null);
        String id = null;
        String hasContact = null;
        String name = null;
        String telefono = null;
        String email = null;
        String direccion = null;
        String organizacion = null;
        // If the cursor is null or has no rows, id, hasContact and name all stay null, and the
        // name check below makes the method return null.
        if(cursor != null && cursor.moveToFirst()){
            id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            hasContact = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        }
        // The first cursor is closed before the follow-up queries start, so the lookups that
        // follow each open and close their own cursor in turn.
        if(cursor != null) cursor.close();
        // Stops before any further query when the contact has no display name, so nothing is
        // looked up or saved for it.
        if(name == null || name.isEmpty()) return null;


        // HAS_PHONE_NUMBER is read as a string. Only "1" runs the phone query; any other value, or
        // null, leaves telefono as an empty string.
        if(hasContact != null && hasContact.equalsIgnoreCase("1")){
            // The contact id is appended directly into the selection, so the query returns every
            // Phone row of that contact, and only the first one is kept.
            Cursor phones = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
            if(phones != null && phones.moveToFirst()){
                telefono = phones.getString(0);
            }else telefono = "";
            if(phones != null) phones.close();
        }else {
            telefono = "";
        }

        // Email is looked up for every contact, with no flag check like the phone one. When a
        // contact has several addresses, only the first returned row is used.
        Cursor emails = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
        if(emails != null && emails.moveToFirst()){
            email = emails.getString(0);
        }else {
            email = "";
        }
        if(emails != null) emails.close();

        // The contact _ID is compared against CONTACT_ID here, as for phone and email.
        Cursor organization = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Organization.COMPANY},
                ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = " + id +
                        " AND " + ContactsContract.Data.MIMETYPE + "='" +
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'", null, null);
        if(organization != null && organization.moveToFirst()){
            organizacion = organization.getString(0);
        }else{
            organizacion = "";
        }
        if(organization != null) organization.close();


        // Data rows are filtered by both contact id and the postal-address MIME type, so rows of
        // other kinds that belong to the same contact are skipped.
        Cursor address = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS},
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " +
                        id + " AND " +
                        ContactsContract.Data.MIMETYPE + "='" +
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'", null, null);
        if(address != null && address.moveToFirst()){
            direccion = address.getString(0);
        }else{
            direccion = "";
        }
        if(address != null) address.close();

        // Truncation keeps maxNombre - 1 characters, not maxNombre. With a limit of 40, a
        // 45-character name becomes 39 characters, while a name of exactly 40 is left whole.
        int maxNombre = context.getResources().getInteger(R.integer.normalExtraLength);
        if(name.length() > maxNombre) name = name.substring(0, maxNombre - 1);
        // getString can return null for a null column value, so organizacion and direccion are
        // reset to empty before their length is read.
        if(organizacion == null) organizacion = "";
        maxNombre = context.getResources().getInteger(R.integer.normalLength);
        if(organizacion.length() > maxNombre) organizacion = organizacion.substring(0, maxNombre -1);
        if(direccion == null) direccion = "";
        maxNombre = context.getResources().getInteger(R.integer.infoLength);
        if(direccion.length() > maxNombre) direccion = direccion.substring(0, maxNombre - 1);
        Proveedor proveedor = new Proveedor(-1, name, organizacion, telefono, email, "", direccion);
        // Built from the truncated values. The object is returned only when save reports true;
        // otherwise the caller gets null.
        return proveedor.save(context) ? proveedor : null;
    }


    /**
     * Reads the contact the same way as getProveedor, but fetches the nickname instead of the
     * company, and does not save the result.
     */
    @SuppressLint("Range")
    public Cliente getCliente(){
        Cursor cursor = context.getContentResolver().query(data, null, null, null, null);
        String id = null;
        String hasContact = null;
        String name = null;
        String telefono = null;
        String email = null;
        String direccion = null;
        String apodo = null;
        if(cursor != null && cursor.moveToFirst()){
            id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            hasContact = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        }
        if(cursor != null) cursor.close();
        if(name == null || name.isEmpty()) return null;


        if(hasContact != null && hasContact.equalsIgnoreCase("1")){
            Cursor phones = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
            if(phones != null && phones.moveToFirst()){
                telefono = phones.getString(0);
            }else telefono = "";
            if(phones != null) phones.close();
        }else {
            telefono = "";
        }

        Cursor emails = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
        if(emails != null && emails.moveToFirst()){
            email = emails.getString(0);
        }else {
            email = "";
        }
        if(emails != null) emails.close();

        // Nickname rows are selected by contact id and the Nickname MIME type. The first one fills
        // apodo; if there is none, apodo is an empty string.
        Cursor nickname = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Nickname.NAME},
                ContactsContract.CommonDataKinds.Nickname.CONTACT_ID + " = " +
                        id + " AND " +
                        ContactsContract.Data.MIMETYPE + "='" +
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'", null, null);
        if(nickname != null && nickname.moveToFirst()){
            apodo = nickname.getString(0);
        }else{
            apodo = "";
        }
        if(nickname != null) nickname.close();

        Cursor address = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS},
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " +
                        id + " AND " +
                        ContactsContract.Data.MIMETYPE + "='" +
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'", null, null);
        if(address != null && address.moveToFirst()){
            direccion = address.getString(0);
        }else{
            direccion = "";
        }
        if(address != null) address.close();

        // The name limit comes from normalExtraLength, the nickname limit from normalLength and
        // the address limit from infoLength. Each cut keeps one character fewer than its limit.
        int maxNombre = context.getResources().getInteger(R.integer.normalExtraLength);
        if(name.length() > maxNombre) name = name.substring(0, maxNombre - 1);
        maxNombre = context.getResources().getInteger(R.integer.normalLength);
        int maxDir = context.getResources().getInteger(R.integer.infoLength);
        // A nickname row with a null NAME value would give null here, so it is replaced with empty
        // before length() is called.
        if(apodo == null) apodo = "";
        if(apodo.length() > maxNombre) apodo = apodo.substring(0, maxNombre -1);
        if(direccion == null) direccion = "";
        if(direccion.length() > maxDir) direccion = direccion.substring(0, maxDir - 1);
        // Returned unsaved, so the caller decides whether and where to store it.
        return new Cliente(-1, name, apodo, telefono, email, "", direccion);
    }


    /**
     * Reads and truncates the contact exactly as getCliente does; the only difference is that it
     * saves the Cliente before returning it.
     */
    @SuppressLint("Range")
    public Cliente getCliente1(){
        Cursor cursor = context.getContentResolver().query(data, null, null, null, null);
        String id = null;
        String hasContact = null;
        String name = null;
        String telefono = null;
        String email = null;
        String direccion = null;
        String apodo = null;
        if(cursor != null && cursor.moveToFirst()){
            id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            hasContact = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        }
        if(cursor != null) cursor.close();
        if(name == null || name.isEmpty()) return null;


        // The phone lookup is skipped unless the flag is "1", so a contact without numbers is
        // given an empty telefono without running a query.
        if(hasContact != null && hasContact.equalsIgnoreCase("1")){
            Cursor phones = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
            if(phones != null && phones.moveToFirst()){
                telefono = phones.getString(0);
            }else telefono = "";
            if(phones != null) phones.close();
        }else {
            telefono = "";
        }

        Cursor emails = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
        if(emails != null && emails.moveToFirst()){
            email = emails.getString(0);
        }else {
            email = "";
        }
        if(emails != null) emails.close();

        // Filtering on the Nickname MIME type keeps phone, email or address rows from being read
        // as a nickname.
        Cursor nickname = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Nickname.NAME},
                ContactsContract.CommonDataKinds.Nickname.CONTACT_ID + " = " +
                        id + " AND " +
                        ContactsContract.Data.MIMETYPE + "='" +
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'", null, null);
        if(nickname != null && nickname.moveToFirst()){
            apodo = nickname.getString(0);
        }else{
            apodo = "";
        }
        if(nickname != null) nickname.close();

        Cursor address = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS},
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " +
                        id + " AND " +
                        ContactsContract.Data.MIMETYPE + "='" +
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'", null, null);
        if(address != null && address.moveToFirst()){
            direccion = address.getString(0);
        }else{
            direccion = "";
        }
        if(address != null) address.close();

        int maxNombre = context.getResources().getInteger(R.integer.normalExtraLength);
        if(name.length() > maxNombre) name = name.substring(0, maxNombre - 1);
        maxNombre = context.getResources().getInteger(R.integer.normalLength);
        int maxDir = context.getResources().getInteger(R.integer.infoLength);
        if(apodo == null) apodo = "";
        if(apodo.length() > maxNombre) apodo = apodo.substring(0, maxNombre -1);
        if(direccion == null) direccion = "";
        if(direccion.length() > maxDir) direccion = direccion.substring(0, maxDir - 1);
        // Where the Cliente is saved depends on the user mode from AppConfig: saveVendedor in
        // seller mode, save otherwise. In both branches a false result makes the method return
        // null.
        Cliente cliente = new Cliente(-1, name, apodo, telefono, email, "", direccion);
        // 200: modo vendedor
        return (AppConfig.userModo(context) == AppConfig.VENDEDOR_MODO) ?
                (cliente.saveVendedor(context) ? cliente : null) :
                (cliente.save(context) ? cliente : null);
    }

    /**
     * Same steps as getProveedor, but with no company or nickname lookup. Only phone, email and
     * address are fetched besides the name.
     */
    @SuppressLint("Range")
    public Empleado getEmpleado(){
        Cursor cursor = context.getContentResolver().query(data, null, null, null, null);
        String id = null;
        String hasContact = null;
        String name = null;
        String telefono = null;
        String email = null;
        String direccion = null;
        if(cursor != null && cursor.moveToFirst()){
            id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            hasContact = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        }
        if(cursor != null) cursor.close();
        if(name == null || name.isEmpty()) return null;


        if(hasContact != null && hasContact.equalsIgnoreCase("1")){
            Cursor phones = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
            if(phones != null && phones.moveToFirst()){
                telefono = phones.getString(0);
            }else telefono = "";
            if(phones != null) phones.close();
        }else {
            telefono = "";
        }

        // The email query runs even when the phone query was skipped; an empty or null cursor
        // gives an empty email.
        Cursor emails = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
        if(emails != null && emails.moveToFirst()){
            email = emails.getString(0);
        }else {
            email = "";
        }
        if(emails != null) emails.close();

        Cursor address = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS},
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " +
                        id + " AND " +
                        ContactsContract.Data.MIMETYPE + "='" +
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'", null, null);
        if(address != null && address.moveToFirst()){
            direccion = address.getString(0);
        }else{
            direccion = "";
        }
        if(address != null) address.close();

        // Only the name and the address are cut here. Name keeps at most normalExtraLength - 1
        // characters and address at most infoLength - 1.
        int maxNombre = context.getResources().getInteger(R.integer.normalExtraLength);
        if(name.length() > maxNombre) name = name.substring(0, maxNombre - 1);
        maxNombre = context.getResources().getInteger(R.integer.normalLength);
        int maxDir = context.getResources().getInteger(R.integer.infoLength);
        if(direccion == null) direccion = "";
        if(direccion.length() > maxDir) direccion = direccion.substring(0, maxDir - 1);
        // Combines the name, phone, email and address read above with the fixed -1, empty-string
        // and null arguments. save decides whether the object or null is returned.
        Empleado empleado = new Empleado(-1, name, "", null, telefono, email, "", direccion);
        return empleado.save(context) ? empleado : null;
    }
}
