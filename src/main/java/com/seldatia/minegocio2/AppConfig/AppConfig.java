/*
 * Defines the app's shared constants and a static layer over Android SharedPreferences, where each
 * get/set pair reads or writes one key in one store. Settings are spread over the default
 * preference file from PreferenceManager and several named private files ("config",
 * "config_extra", "vendedor", "info_negocio", "notificaciones", "ads_local"). A value is found
 * again only when the getter uses the same file and the same key string as its setter. Every
 * setter saves with apply(), which updates the in-memory copy at once and writes to disk in the
 * background, so a getter called right after already sees the new value. Getters fall back to a
 * hard-coded default while a key has never been written, and the user mode is the only setting
 * also cached in a static field.
 */
package com.seldatia.minegocio2.AppConfig;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Set;

import static android.content.Context.MODE_PRIVATE;

/**
 * All members are static, so callers pass any Context of the app instead of holding an instance.
 * getSharedPreferences returns the same in-process object for a given file name, so opening the
 * file again in each getter costs a map lookup, not a disk read.
 */
public class AppConfig {

    //Global
    public static final int MAX_ITEMS_TRANSACCION = 50;
    /**
     * Also the fallback getAppID returns, so a 0 from getAppID means no app_id has been stored
     * yet, or 0 was stored. It is a different value from NEW_OBJECT, which is -1.
     */
    public static final long ID_TEMP_OBJECT = 0;
    public static final String LOGO_VENDEDOR = "logo_vendedor";
    public static final String LOGO = "logo";
    public static final int MAX_ETIQUETAS = 5;
    /**
     * INTERFAZ_TRANSACCION_SELECT (1000) is what getInterfazTransaccion returns until
     * setInterfazTransaccion stores something else. The setter accepts any int without checking it
     * against these two values.
     */
    public static final int INTERFAZ_TRANSACCION_SELECT = 1000;
    public static final int INTERFAZ_TRANSACCION_TEXT = 2000;
    /**
     * REGISTRADO_CLIENTE (10) is the value getClienteTipo returns when "cliente_tipo" has never
     * been saved.
     */
    public static final int TEMPORAL_CLIENTE = 20;
    public static final int REGISTRADO_CLIENTE = 10;
    /**
     * Declared long, like ID_TEMP_OBJECT, so it can be compared with long ids directly; -1 keeps
     * it apart from the 0 of ID_TEMP_OBJECT.
     */
    public static final long NEW_OBJECT = -1;
    /**
     * These int codes are distinct only within their own group. PERMISO_CAMARA and FILTRO_ULTIMOS
     * are both 1010, and 200 is shared by PERSON_INACTIVO, VENDEDOR_MODO, TICKET_FORMATO and
     * REQUEST_IMAGE_CAPTURE. Compare a code only against constants of the group it came from.
     */
    public static final int PERMISO_CAMARA = 1010;
    public static final int ID_HISTORICO = 13;
    public static final String FECHA = "fecha";
    /**
     * The four filter codes are spaced ten apart (1010, 1020, 1030, 1040), so a new filter code
     * must not reuse any of them.
     */
    public static final int FILTRO_FECHA = 1020;
    public static final int FILTRO_ULTIMOS = 1010;
    public static final int FILTRO_ITEM = 1030;
    /**
     * Same numbers as ADMINISTRADOR_MODO (100) and VENDEDOR_MODO (200). A person state and a user
     * mode therefore cannot be told apart by value alone.
     */
    public static final int PERSON_ACTIVO = 100;
    public static final int PERSON_INACTIVO = 200;
    public static final int FILTRO_INTERVALO = 1040;
    /**
     * userModo() returns ADMINISTRADOR_MODO (100) on a device where "user_modo" has never been
     * written.
     */
    public static final int VENDEDOR_MODO = 200;
    public static final int ADMINISTRADOR_MODO = 100;
    /**
     * APP_NEGOCIO has the same text as the literal key getNegocio and setNegocio use in
     * "info_negocio". Those methods do not read this constant, so editing it would not move the
     * stored key.
     */
    public static final String APP_ID = "id";
    public static final String APP_NEGOCIO = "negocio";
    //Intents --> onActivityResult()
    public static final int REQUEST_IMAGE_CAPTURE = 200;
    public static final int REQUEST_IMAGE_GALERIA = 210;
    public static final int REQUEST_CONTACTO = 220;

    //Historico DB
    public static final int HISTORICO_TIME_TRANSACCION = -24;
    public static final int HISTORICO_TIME_ANUAL = -12;
    public static final int MIN_TIME_TRANSACCION_OLD = -3;

    //Limit Query DB
    public static final String LIMIT_QUERY = "LIMIT 800";
    public static final int CHECK_LIMIT_QUERY = 30;

    /**
     * Not final, unlike the constants above. Assigning it at runtime changes what every later
     * reader in the process sees, until the process restarts.
     */
    public static String TERMINOS_CONDICIONES_URL = "https://app.example/privacidad.html";
    public static String EMAIL = "soporte@app.example";

    //FORMATOS
    public static final int TICKET_FORMATO = 200;
    public static final int RECIBO_FORMATO = 100;





    /**
     * Reads the int under "interfaz_transaccion" in the "config" file. For example, on a fresh
     * install nothing is stored, so it returns 1000.
     */
    public static int getInterfazTransaccion(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getInt("interfaz_transaccion", INTERFAZ_TRANSACCION_SELECT);
    }
    /**
     * Stores the value unchecked. A later getInterfazTransaccion returns it immediately, because
     * apply() updates memory before the disk write finishes.
     */
    public static void setInterfazTransaccion(Context c, int interfaz){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putInt("interfaz_transaccion", interfaz).apply();
    }

    /**
     * Returns null until a domain is saved, so callers must handle null before using it.
     */
    public static String getDominioDrive(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getString("dominio_drive", null);
    }
    /**
     * Passing null to putString removes the key, so setDominioDrive(c, null) makes getDominioDrive
     * return null again. The same holds for every String setter in this class.
     */
    public static void setDominioDrive(Context c, String dominio){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putString("dominio_drive", dominio).apply();
    }
    /**
     * Stored next to "dominio_drive" in "config" and, like it, null until set.
     */
    public static String getFolderDrive(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getString("folder_drive", null);
    }
    public static void setFolderDrive(Context c, String folder){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putString("folder_drive", folder).apply();
    }

    /**
     * Falls back to "$" when no currency symbol has been saved. The string is stored and returned
     * exactly as given.
     */
    public static String getMoneda(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getString("moneda", "$");
    }
    public static void setMoneda(Context c, String moneda){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putString("moneda", moneda).apply();
    }

    /**
     * Uses the default preference file, not "config", so this camelCase key lives in a different
     * store from the snake_case keys nearby. It defaults to true.
     */
    public static boolean getUsingCostoPromedio(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("usaCostoPromedio", true);
    }
    public static void setUsingCostoPromedio(Context context, boolean isUsing){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("usaCostoPromedio", isUsing).apply();
    }
    /**
     * Defaults to false; read from the default preference file, like the cost-average flag.
     */
    public static boolean getUsingVendedores(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("usingVendedores", false);
    }
    public static void setUsingVendedores(Context context, boolean isUsing){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("usingVendedores", isUsing).apply();
    }

    /**
     * Process-wide cache for the user mode. null means not loaded yet, which is why the boxed
     * Integer is used: no int value can mean "unset".
     */
    private static Integer userModo = null;
    /**
     * Loads from storage only on the first call, then serves the cached value. Example: on a fresh
     * install getUserModo returns 100, that 100 is cached, and later calls skip storage. A change
     * to "user_modo" made other than through setUserModo is not seen until the process restarts.
     */
    public static int userModo(Context context){
        if (userModo == null) userModo = getUserModo(context);
        return userModo;
    }
    /**
     * Reads storage directly and bypasses the cache. It is private so callers go through
     * userModo().
     */
    private static int getUserModo(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getInt("user_modo", ADMINISTRADOR_MODO);
    }
    /**
     * Writes the key and then refreshes the cache in the same call, so userModo() returns the new
     * mode right away without waiting for the disk write.
     */
    public static void setUserModo(Context c, int modo){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putInt("user_modo", modo).apply();
        userModo = modo;
    }

    /**
     * Defaults to REGISTRADO_CLIENTE (10); the setter stores any int.
     */
    public static int getClienteTipo(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getInt("cliente_tipo", REGISTRADO_CLIENTE);
    }
    public static void setClienteTipo(Context c, int tipo){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putInt("cliente_tipo", tipo).apply();
    }

    /**
     * Stored with putLong. If a key is ever written with a different type than its getter reads,
     * the getter throws ClassCastException, so each key must keep a single type.
     */
    public static long getAppID(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getLong("app_id", ID_TEMP_OBJECT);
    }
    public static void setAppID(Context c, long app_id){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putLong("app_id", app_id).apply();
    }
    
    /**
     * Defaults to 0 when no temporary vendedor id has been stored.
     */
    public static int getVendedorTemp(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getInt("vendedor_temp", 0);
    }
    public static void setVendedorTemp(Context c, int id_vendedor){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putInt("vendedor_temp", id_vendedor).apply();
    }
    
    /**
     * Defaults to 0, so any stored reference greater than 0 compares as newer than a fresh
     * install.
     */
    public static int getVersionRef(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getInt("version_ref", 0);
    }
    public static void setVersionRef(Context c, int version_ref){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putInt("version_ref", version_ref).apply();
    }
    
    /**
     * Like the flags after it in "config", this defaults to true until explicitly turned off.
     */
    public static boolean getUsingReciboQR(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getBoolean("using_recibo_qr", true);
    }
    public static void setUsingReciboQR(Context c, boolean isTrue){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putBoolean("using_recibo_qr", isTrue).apply();
    }

    /**
     * Defaults to true; the flag lives in "config" under "desglose_pagos".
     */
    public static boolean getDesglosePagos(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getBoolean("desglose_pagos", true);
    }
    public static void setDesglosePagos(Context c, boolean isTrue){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putBoolean("desglose_pagos", isTrue).apply();
    }

    /**
     * Defaults to true until set.
     */
    public static boolean getShowPagosProgramados(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getBoolean("show_pagos_programados", true);
    }
    public static void setShowPagosProgramados(Context c, boolean isTrue){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putBoolean("show_pagos_programados", isTrue).apply();
    }

    /**
     * Defaults to true; key "show_clave_unidad" in "config".
     */
    public static boolean getShowClaveUnidad(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getBoolean("show_clave_unidad", true);
    }
    public static void setShowClaveUnidad(Context c, boolean isTrue){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putBoolean("show_clave_unidad", isTrue).apply();
    }

    /**
     * The key is "using_info_cliente", which does not include "recibo" like the method name does.
     * Other code reading this flag directly must use that exact key.
     */
    public static boolean getUsingInfoClienteRecibo(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getBoolean("using_info_cliente", true);
    }
    public static void setUsingInfoClienteRecibo(Context c, boolean isTrue){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putBoolean("using_info_cliente", isTrue).apply();
    }
    
    /**
     * Defaults to RECIBO_FORMATO (100); the setter stores any int without checking it against the
     * two format constants.
     */
    public static int getComprobanteFormato(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getInt("comprobante_formato", RECIBO_FORMATO);
    }
    public static void setComprobanteFormato(Context c, int formato){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putInt("comprobante_formato", formato).apply();
    }
    
    /**
     * Defaults to false, so taxes stay off until setImpuestoActive(c, true) is called.
     */
    public static boolean getImpuestoActive(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getBoolean("impuesto_active", false);
    }
    public static void setImpuestoActive(Context c, boolean active){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putBoolean("impuesto_active", active).apply();
    }

    /**
     * Defaults to false; key "cuadricula_items" in "config".
     */
    public static boolean getCuadriculaItems(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getBoolean("cuadricula_items", false);
    }
    public static void setCuadriculaItems(Context c, boolean active){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putBoolean("cuadricula_items", active).apply();
    }

    /**
     * Read from the default preference file and defaults to true. Unlike getScannerCamaraFrontal,
     * it has a matching setter below.
     */
    public static boolean getScannerContinuo(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("scannerContinuo", true);
    }
    public static void setScannerContinuo(Context context, boolean isContinuo){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("scannerContinuo", isContinuo).apply();
    }


    /**
     * Reads the key "scannerCamara" from the default preference file. It returns false until
     * something writes that exact key.
     */
    public static boolean getScannerCamaraFrontal(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("scannerCamara", false);
    }

    /**
     * Defaults to false. The setter's parameter is named isInfinito, but it is stored under
     * "ventasMultiples".
     */
    public static boolean getVentasMultiple(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("ventasMultiples", false);
    }
    public static void setVentasMultiple(Context c, boolean isInfinito){
        PreferenceManager.getDefaultSharedPreferences(c)
                .edit().putBoolean("ventasMultiples", isInfinito).apply();
    }

    /**
     * Defaults to false; key "usaScannerExterno" in the default preference file.
     */
    public static boolean getUseScannerExterno(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("usaScannerExterno", false);
    }
    public static void setUseScannerExterno(Context c, boolean usar){
        PreferenceManager.getDefaultSharedPreferences(c)
                .edit().putBoolean("usaScannerExterno", usar).apply();
    }
    
    /**
     * Stores an index, not a format pattern; it defaults to 1 when nothing has been saved.
     */
    public static int getFormatoNumerico(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getInt("formato_numerico", 1);
    }
    public static void setFormatoNumerico(Context c, int index){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putInt("formato_numerico", index).apply();
    }
    /**
     * Falls back to 1111 when no order has been saved; the setter stores any int.
     */
    public static int getOrdenarInventario(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getInt("ordenar_inventario", 1111);
    }
    public static void setOrdenarInventario(Context c, int tipoOrden){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putInt("ordenar_inventario", tipoOrden).apply();
    }

    /**
     * Falls back to 110 when no navigation item has been saved.
     */
    public static int getItemNavigationSelect(Context c){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        return settings.getInt("item_navigation", 110);
    }
    public static void setItemNavigationSelect(Context c, int item){
        SharedPreferences settings = c.getSharedPreferences("config", MODE_PRIVATE);
        settings.edit().putInt("item_navigation", item).apply();
    }

    /**
     * Returns null until the first setLastBackup. The text is stored as given, so callers must
     * write and parse it in one agreed format.
     */
    public static String getLastBackup(Context c){
        return c.getSharedPreferences("config", MODE_PRIVATE).getString("last_backup", null);
    }
    public static void setLastBackup(Context c, String lastB){
        c.getSharedPreferences("config", MODE_PRIVATE).edit().putString("last_backup", lastB).apply();
    }
    /**
     * Null until set, like the other "last_" values in "config".
     */
    public static String getLastRecordatorioBackup(Context c){
        return c.getSharedPreferences("config", MODE_PRIVATE).getString("last_recordatorio_backup", null);
    }
    public static void setLastRecordatorioBackup(Context c, String lastB){
        c.getSharedPreferences("config", MODE_PRIVATE).edit().putString("last_recordatorio_backup", lastB).apply();
    }
    /**
     * Null until the first setLastCleanVentas. The string is stored unchanged.
     */
    public static String getLastCleanVentas(Context c){
        return c.getSharedPreferences("config", MODE_PRIVATE).getString("last_clean_ventas", null);
    }
    public static void setLastCleanVentas(Context c, String clean){
        c.getSharedPreferences("config", MODE_PRIVATE).edit().putString("last_clean_ventas", clean).apply();
    }
    /**
     * Null until set; stored in "config" under "last_clean_compras".
     */
    public static String getLastCleanCompras(Context c){
        return c.getSharedPreferences("config", MODE_PRIVATE).getString("last_clean_compras", null);
    }
    public static void setLastCleanCompras(Context c, String clean){
        c.getSharedPreferences("config", MODE_PRIVATE).edit().putString("last_clean_compras", clean).apply();
    }
    /**
     * Null until set; stored in "config" under "last_clean_extra".
     */
    public static String getLastCleanExtra(Context c){
        return c.getSharedPreferences("config", MODE_PRIVATE).getString("last_clean_extra", null);
    }
    public static void setLastCleanExtra(Context c, String clean){
        c.getSharedPreferences("config", MODE_PRIVATE).edit().putString("last_clean_extra", clean).apply();
    }

    /**
     * Flags for the vendedor export live in the separate "config_extra" file, and every one of
     * them defaults to true. Clearing "config" therefore leaves them untouched.
     */
    public static boolean getClaveExportVendedor(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("clave_export_vendedor", true);
    }
    public static void setClaveExportVendedor(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("clave_export_vendedor", config).apply();
    }
    public static boolean getUnidadExportVendedor(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("unidad_export_vendedor", true);
    }
    public static void setUnidadExportVendedor(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("unidad_export_vendedor", config).apply();
    }
    public static boolean getInfoExportVendedor(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("info_export_vendedor", true);
    }
    public static void setInfoExportVendedor(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("info_export_vendedor", config).apply();
    }
    public static boolean getPreciosExportVendedor(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("precios_export_vendedor", true);
    }
    public static void setPreciosExportVendedor(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("precios_export_vendedor", config).apply();
    }
    public static boolean getEtiquetasExportVendedor(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("etiquetas_export_vendedor", true);
    }
    public static void setEtiquetasExportVendedor(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("etiquetas_export_vendedor", config).apply();
    }
    public static boolean getFormaPagoExportVendedor(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("forma_pago_export_vendedor", true);
    }
    public static void setFormaPagoExportVendedor(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("forma_pago_export_vendedor", config).apply();
    }
    public static boolean getImpuestoExportVendedor(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("impuesto_export_vendedor", true);
    }
    public static void setImpuestoExportVendedor(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("impuesto_export_vendedor", config).apply();
    }
    public static boolean getNombreLogoExportVendedor(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("nombre_logo_export_vendedor", true);
    }
    public static void setNombreLogoExportVendedor(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("nombre_logo_export_vendedor", config).apply();
    }
    //EXPORT WEB
    public static boolean getClaveExportWeb(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("clave_export_web", true);
    }
    public static void setClaveExportWeb(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("clave_export_web", config).apply();
    }
    public static boolean getUnidadExportWeb(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("unidad_export_web", true);
    }
    public static void setUnidadExportWeb(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("unidad_export_web", config).apply();
    }
    /**
     * The key is singular ("precio_export_web"), while the vendedor flag uses the plural
     * "precios_export_vendedor". Each key must be used exactly as written.
     */
    public static boolean getPrecioExportWeb(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("precio_export_web", true);
    }
    public static void setPrecioExportWeb(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("precio_export_web", config).apply();
    }
    public static boolean getImagenExportWeb(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("imagen_export_web", true);
    }
    public static void setImagenExportWeb(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("imagen_export_web", config).apply();
    }
    /**
     * Stored under "negocio_info_export_web", whose word order differs from the method name.
     */
    public static boolean getInfoNegocioExportWeb(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("negocio_info_export_web", true);
    }
    public static void setInfoNegocioExportWeb(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("negocio_info_export_web", config).apply();
    }
    /**
     * Defaults to false, so this part is left out until it is enabled.
     */
    public static boolean getBotonWhatsAppExportWeb(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("boton_whatsapp_export_web", false);
    }
    public static void setBotonWhatsAppExportWeb(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("boton_whatsapp_export_web", config).apply();
    }
    /**
     * Defaults to false, like the WhatsApp button flag.
     */
    public static boolean getCarritoCotizacionExportWeb(Context c){
        return c.getSharedPreferences("config_extra", MODE_PRIVATE).getBoolean("carrito_cotizacion_export_web", false);
    }
    public static void setCarritoCotizacionExportWeb(Context c, boolean config){
        c.getSharedPreferences("config_extra", MODE_PRIVATE).edit()
                .putBoolean("carrito_cotizacion_export_web", config).apply();
    }


    /**
     * This reminder flag is kept in "config", not "config_extra", and defaults to false.
     */
    public static boolean getRecordatorioBackup(Context c){
        return c.getSharedPreferences("config", MODE_PRIVATE).getBoolean("recordatorio_backup", false);
    }
    public static void setRecordatorioBackup(Context c, boolean config){
        c.getSharedPreferences("config", MODE_PRIVATE).edit()
                .putBoolean("recordatorio_backup", config).apply();
    }

    /**
     * Returns the stored string exactly as saved, or null when none is set. Passing null to the
     * setter removes the key.
     */
    public static String getPasswordAcceso(Context c){
        return c.getSharedPreferences("config", MODE_PRIVATE).getString("password_acceso", null);
    }
    public static void setPasswordAcceso(Context c, String pass){
        c.getSharedPreferences("config", MODE_PRIVATE).edit().putString("password_acceso", pass).apply();
    }
    //PERMISOS MODO VENDEDOR
    public static boolean getAccesoInventario(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoInventario", false);
    }
    public static void setAccesoInventario(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("accesoInventario", permiso).apply();
    }
    public static boolean getAccesoInventarioAdd(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoAgregarProductos", false);
    }
    public static void setAccesoInventarioAdd(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("accesoAgregarProductos", permiso).apply();
    }
    public static boolean getAccesoInventarioEdit(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoEditarProductos", false);
    }
    public static void setAccesoInventarioEdit(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("accesoEditarProductos", permiso).apply();
    }
    public static boolean getAccesoCompra(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoCompras", false);
    }
    public static void setAccesoCompra(Context c,  boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("accesoCompras", permiso).apply();
    }
    public static boolean getAccesoCompraEdit(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoEditarCompras", false);
    }
    public static void setAccesoCompraEdit(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("accesoEditarCompras", permiso).apply();
    }

    public static boolean getAccesoVentas(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoVentas", false);
    }
    public static void setAccesoVentas(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("accesoVentas", permiso).apply();
    }
    public static boolean getAccesoVentaEdit(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoEditarVentas", false);
    }
    public static void setAccesoVentaEdit(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("accesoEditarVentas", permiso).apply();
    }

    /**
     * Stored as a boolean under "bloquearEditarPrecioVenta", defaulting to false like the access
     * flags.
     */
    public static boolean getBloquearEditarPrecioVenta(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("bloquearEditarPrecioVenta", false);
    }
    public static void setBloquearEditarPrecioVenta(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("bloquearEditarPrecioVenta", permiso).apply();
    }
    /**
     * The stored key is "accesoElimnarInfoApp", spelled exactly so, even though the method names
     * say Bloquear. Changing the string would make existing installs read the default false.
     */
    public static boolean getBloquearEliminarInfoApp(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoElimnarInfoApp", false);
    }
    public static void setBloquearEliminarInfoApp(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("accesoElimnarInfoApp", permiso).apply();
    }
    public static boolean getAccesoExtra(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoExtra", false);
    }
    public static void setAccesoExtra(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("accesoExtra", permiso).apply();
    }
    public static boolean getAccesoReportes(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoReportes", false);
    }
    public static void setAccesoReportes(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("accesoReportes", permiso).apply();
    }
    /**
     * Defaults to false; key "accesoEmpleado" in the default preference file.
     */
    public static boolean getAccesoEmpleado(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoEmpleado", false);
    }
    public static void setAccesoEmpleado(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("accesoEmpleado", permiso).apply();
    }
    public static boolean getAccesoProveedores(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoProveedores", false);
    }
    public static void setAccesoProveedores(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("accesoProveedores", permiso).apply();
    }
    public static boolean getAccesoRecibo(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoRecibo", false);
    }
    public static void setAccesoRecibo(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("accesoRecibo", permiso).apply();
    }
    /**
     * Defaults to false; stored in the default file with the other access flags.
     */
    public static boolean getAccesoConfiguracion(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoConfiguracion", false);
    }
    public static void setAccesoConfiguracion(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("accesoConfiguracion", permiso).apply();
    }
    /**
     * Defaults to false; key "accesoBackup".
     */
    public static boolean getAccesoBackup(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoBackup", false);
    }
    public static void setAccesoBackup(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("accesoBackup", permiso).apply();
    }
    public static boolean getAccesoClientes(Context c){
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("accesoClientes", false);
    }
    public static void setAccesoClientes(Context c, boolean permiso){
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("accesoClientes", permiso).apply();
    }

    //Modo Vendedor
    public static String getInfoVendedor(Context c){
        SharedPreferences settings = c.getSharedPreferences("vendedor", MODE_PRIVATE);
        return settings.getString("info_vendedor", null);
    }
    public static void setInfoVendedor(Context c, String info){
        SharedPreferences settings = c.getSharedPreferences("vendedor", MODE_PRIVATE);
        settings.edit().putString("info_vendedor", info).apply();
    }

    /**
     * Business fields in "info_negocio" default to "" instead of null, so callers can join them
     * into text without null checks.
     */
    public static String getNegocio(Context c){
        return c.getSharedPreferences("info_negocio", MODE_PRIVATE).getString("negocio", "");
    }
    public static void setNegocio(Context c, String datoNegocio){
        c.getSharedPreferences("info_negocio", MODE_PRIVATE).edit().putString("negocio", datoNegocio).apply();
    }
    /**
     * A separate key from "negocio", so the vendedor copy and the main copy can hold different
     * text.
     */
    public static String getNegocioVendedor(Context c){
        return c.getSharedPreferences("info_negocio", MODE_PRIVATE).getString("negocio_vendedor", "");
    }
    public static void setNegocioVendedor(Context c, String datoNegocio){
        c.getSharedPreferences("info_negocio", MODE_PRIVATE).edit()
                .putString("negocio_vendedor", datoNegocio).apply();
    }
    public static String getContacto(Context c){
        return c.getSharedPreferences("info_negocio", MODE_PRIVATE).getString("contacto", "");
    }
    public static void setContacto(Context c, String contacto){
        c.getSharedPreferences("info_negocio", MODE_PRIVATE).edit().putString("contacto", contacto).apply();
    }
    public static String getTelefono(Context c){
        return c.getSharedPreferences("info_negocio", MODE_PRIVATE).getString("telefono", "");
    }
    public static void setTelefono(Context c, String telefono){
        c.getSharedPreferences("info_negocio", MODE_PRIVATE).edit().putString("telefono", telefono).apply();
    }
    /**
     * Stored apart from "telefono", so the two numbers can differ; defaults to "".
     */
    public static String getTelefonoWhatsApp(Context c){
        return c.getSharedPreferences("info_negocio", MODE_PRIVATE).getString("telefono_whatsapp", "");
    }
    public static void setTelefonoWhatsApp(Context c, String telefono){
        c.getSharedPreferences("info_negocio", MODE_PRIVATE).edit().putString("telefono_whatsapp", telefono).apply();
    }
    public static String getCorreo(Context c){
        return c.getSharedPreferences("info_negocio", MODE_PRIVATE).getString("correo", "");
    }
    public static void setCorreo(Context c, String correo){
        c.getSharedPreferences("info_negocio", MODE_PRIVATE).edit().putString("correo", correo).apply();
    }
    public static String getInfo(Context c){
        return c.getSharedPreferences("info_negocio", MODE_PRIVATE).getString("info", "");
    }
    public static void setInfo(Context c, String info){
        c.getSharedPreferences("info_negocio", MODE_PRIVATE).edit().putString("info", info).apply();
    }
    /**
     * Defaults to "" like every other field in "info_negocio".
     */
    public static String getTextoFinal(Context c){
        return c.getSharedPreferences("info_negocio", MODE_PRIVATE).getString("texto_final", "");
    }
    public static void setTextoFinal(Context c, String info){
        c.getSharedPreferences("info_negocio", MODE_PRIVATE).edit().putString("texto_final", info).apply();
    }

    //Notifications
    public static void setNotificacionAgenda(Context c, Set<String> stringSet){
        SharedPreferences settings = c.getSharedPreferences("notificaciones", MODE_PRIVATE);
        settings.edit().putStringSet("pendientes", stringSet).apply();
    }
    /**
     * Returns null when nothing has been stored, not an empty set. The returned set must not be
     * modified in place.
     */
    public static Set<String> getNotificacionAgenda(Context c){
        SharedPreferences settings = c.getSharedPreferences("notificaciones", MODE_PRIVATE);
        return settings.getStringSet("pendientes", null);
    }
    
    //Config Ads
    public static void setAdsJson(Context c, String adsJson){
        SharedPreferences settings = c.getSharedPreferences("ads_local", MODE_PRIVATE);
        settings.edit().putString("ads_json", adsJson).apply();
    }
    /**
     * Defaults to "", not null, so callers that parse it must handle an empty string before the
     * first save.
     */
    public static String getAdsJson(Context c){
        SharedPreferences settings = c.getSharedPreferences("ads_local", MODE_PRIVATE);
        return settings.getString("ads_json", "");
    }

    //Ads Timer
    public static void setAdsTemp(Context c, long timerTemp){
        SharedPreferences settings = c.getSharedPreferences("ads_local", MODE_PRIVATE);
        settings.edit().putLong("ads_time", timerTemp).apply();
    }
    /**
     * Defaults to 0. A difference computed from this value against a current timestamp is then as
     * large as the timestamp itself.
     */
    public static long getAdsTemp(Context c){
        SharedPreferences settings = c.getSharedPreferences("ads_local", MODE_PRIVATE);
        return settings.getLong("ads_time", 0);
    }

}
