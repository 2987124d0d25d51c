/*
 * Launches other apps on behalf of a fragment or context: an image picker, the camera writing into
 * a temporary file, a barcode scanner, a contact picker, email, the dialer, a web address and two
 * messaging packages. The gallery, camera and contact methods check their runtime permission
 * first. When it is missing they only request it and return, so the caller has to call again after
 * the grant. The fragment receives each result under the request code that method passes. The
 * context-based methods launch only when an activity resolves, except the two messaging ones,
 * which catch the launch failure instead.
 */
package com.seldatia.minegocio2.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.ScannerActivity;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.util.List;

public class IntentComun {



    /**
     * Without the storage permission this only requests it with code 210 and starts nothing.
     * Otherwise it opens a picker for any image type under the same code 210, and silently does
     * nothing when no app can handle the intent.
     */
    public static void intentGaleria(Fragment fragment) {

        if(fragment.getActivity()==null){
            return;
        }
        if (ContextCompat.checkSelfPermission(fragment.getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, 210);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            fragment.startActivityForResult(intent, 210);
        }

    }

    /**
     * After the camera permission check (code 1010), the camera app is told to write the full
     * image into a temporary file from ImageTools, and the result comes back with code 200.
     */
    public static void intentCamara(Fragment fragment) {

        if(fragment.getActivity()==null){
            return;
        }
        if (ContextCompat.checkSelfPermission(fragment.getActivity(),
                android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(
                    new String[]{android.Manifest.permission.CAMERA}, 1010);
            return;
        }

        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File ruta_img = ImageTools.getTemp(fragment.getActivity(), 2);

            String packageName =null;
            // Every activity that can handle the capture intent is granted access below, because
            // which one the user will pick is not known in advance.
            List<ResolveInfo> resInfoList =
                    fragment.getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // The authority string must match the provider declared in the manifest, or
            // getUriForFile throws and the catch below shows an error toast.
            Uri uri =FileProvider.getUriForFile(fragment.getActivity(), "com.seldatia.minegocio2.fileprovider", ruta_img);

            // la app de camara necesita permiso para escribir en el archivo temporal
            for (ResolveInfo resolveInfo : resInfoList) {
                packageName = resolveInfo.activityInfo.packageName;
                fragment.getActivity().grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // With EXTRA_OUTPUT set, the caller should read the photo from the temporary file
            // behind this URI rather than from the result data.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            fragment.startActivityForResult(takePictureIntent, 200);
        } catch (Exception e) {
            Toast.makeText(fragment.getActivity(), R.string.error_camara, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }



    /**
     * Starts a barcode scan through the ZXing integrator, with ScannerActivity as the capture
     * screen and rotation allowed. No permission is checked here, and the result reaches the
     * fragment under the integrator's own request code.
     */
    public  static void initScan(Fragment fragment) {
        try {
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(fragment);
            integrator.setCaptureActivity(ScannerActivity.class);
            integrator.setOrientationLocked(false);
            // When the AppConfig setting returns true, camera id 1 is requested instead of the
            // integrator's default.
            if( AppConfig.getScannerCamaraFrontal(fragment.getContext())) {
                integrator.setCameraId(1);
            }
            integrator.initiateScan();
        }catch (Exception e){
            Toast.makeText(fragment.getActivity(),R.string.error_camara,Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Follows the same permission-then-launch pattern as the gallery, using code 220 both for the
     * READ_CONTACTS request and for the contact picker result.
     */
    public static void importContact(Fragment fragment){
        if(fragment.getActivity()==null){
            return;
        }
        if (ContextCompat.checkSelfPermission(fragment.getActivity(),
                android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(
                    new String[]{ Manifest.permission.READ_CONTACTS}, 220);
            return;
        }
        Intent pickContact = new Intent(Intent.ACTION_PICK);
        pickContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // Unlike the gallery, a missing picker app is reported with a toast instead of being
        // ignored.
        if (pickContact.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            try {
                fragment.startActivityForResult(pickContact, 220);
            }catch (Exception e){
                Toast.makeText(fragment.getActivity(), R.string.error_contacto, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }else {
            Toast.makeText(fragment.getActivity(), R.string.error_contacto, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Prefills the recipients from the cuentas array and the subject from projecto. If no email
     * app resolves, nothing happens and the caller gets no signal.
     */
    public static void intentEmail(Context context, String[] cuentas, String projecto) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_EMAIL, cuentas);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, projecto);
        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(emailIntent);
        }

    }

    public static void intentMarcar(Context context, String numero) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed and the user still has to place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + numero));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }


    /**
     * Opens url, used as given, in whatever app handles ACTION_VIEW for it. Nothing happens when
     * no handler resolves.
     */
    public static void intentWeb(Context context, String url) {
        Uri web_url = Uri.parse(url);
        Intent web = new Intent(Intent.ACTION_VIEW, web_url);

        if (web.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(web);

        }

    }

    /**
     * Restricting the SENDTO intent to one package means that a missing app makes startActivity
     * throw. The catch turns that into an alert instead of a crash, and numero is appended to
     * smsto: unchanged.
     */
    public static void intenWhatsApp(Context context, String numero) {
        Uri uri = Uri.parse("smsto:" + numero);
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        try {
            i.setPackage("com.whatsapp");
            context.startActivity(i);
        } catch (Exception e) {
            Mensaje.alert(context, R.string.error_cargar_info,null);

        }

    }


    /**
     * Identical to intenWhatsApp except for the package name set on the intent.
     */
    public static void intenWhatsAppBussines(Context context, String numero) {
        Uri uri = Uri.parse("smsto:" + numero);
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        try {
            i.setPackage("com.whatsapp.w4b");
            context.startActivity(i);
        } catch (Exception e) {
            Mensaje.alert(context, R.string.error_cargar_info,null);
        }

    }



}
