/*
 * Hosts one screen fragment, picked by the integer extra under the key "fragment" and matched
 * against the code constants declared here. On a fresh start, onCreate reads that code, builds the
 * matching fragment from further intent extras and adds it to the contentMain container. On
 * re-creation, the fragment manager restores that fragment instead. Back presses go to the hosted
 * fragment when it implements one of two listener interfaces. Unless SystemApp.checkSystemX
 * returns true, a native ad is requested after setup and kept in one field that other code reads
 * through getNative; it is destroyed with the activity.
 */
package com.seldatia.minegocio2;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.fragments.clientes.ClienteDetail;
import com.seldatia.minegocio2.fragments.compras.CompraAdd;
import com.seldatia.minegocio2.fragments.compras.CompraDetail;
import com.seldatia.minegocio2.fragments.config.Backup;
import com.seldatia.minegocio2.fragments.config.PayPalWebView;
import com.seldatia.minegocio2.fragments.config.SitioWeb;
import com.seldatia.minegocio2.fragments.config.ViewImage;
import com.seldatia.minegocio2.fragments.cotizacion.CotizacionAdd;
import com.seldatia.minegocio2.fragments.cotizacion.CotizacionDetail;
import com.seldatia.minegocio2.fragments.cotizacion.CotizacionList;
import com.seldatia.minegocio2.fragments.empleados.EmpleadoDetail;
import com.seldatia.minegocio2.fragments.inventario.HomeInventario;
import com.seldatia.minegocio2.fragments.inventario.manufactura.ManufacturaAdd;
import com.seldatia.minegocio2.fragments.inventario.manufactura.ManufacturaDetail;
import com.seldatia.minegocio2.fragments.inventario.manufactura.MateriaPrimaAdd;
import com.seldatia.minegocio2.fragments.inventario.manufactura.MateriaPrimaDetail;
import com.seldatia.minegocio2.fragments.inventario.manufactura.MateriaPrimaList;
import com.seldatia.minegocio2.fragments.inventario.merma.MermaAdd;
import com.seldatia.minegocio2.fragments.inventario.merma.MermaDetail;
import com.seldatia.minegocio2.fragments.inventario.merma.MermaList;
import com.seldatia.minegocio2.fragments.inventario.producto.ProductoAdd;
import com.seldatia.minegocio2.fragments.inventario.producto.ProductoDetail;
import com.seldatia.minegocio2.fragments.inventario.servicio.ServicioAdd;
import com.seldatia.minegocio2.fragments.inventario.servicio.ServicioDetail;
import com.seldatia.minegocio2.fragments.notificacion.Notificaciones;
import com.seldatia.minegocio2.fragments.prestamo.PrestamoAdd;
import com.seldatia.minegocio2.fragments.prestamo.PrestamoDetail;
import com.seldatia.minegocio2.fragments.proveedores.ProveedorDetail;
import com.seldatia.minegocio2.fragments.reporte.BalanceReporte;
import com.seldatia.minegocio2.fragments.reporte.DiaReporte;
import com.seldatia.minegocio2.fragments.reporte.EmpleadosReporte;
import com.seldatia.minegocio2.fragments.reporte.GrupoAtributoMultipleReporte;
import com.seldatia.minegocio2.fragments.reporte.GrupoAtributoReporte;
import com.seldatia.minegocio2.fragments.reporte.InventarioModificacionReporte;
import com.seldatia.minegocio2.fragments.reporte.InventarioResumenReporte;
import com.seldatia.minegocio2.fragments.reporte.ItemHistorialReporte;
import com.seldatia.minegocio2.fragments.reporte.PersonHistorialReporte;
import com.seldatia.minegocio2.fragments.reporte.PresupuestoReporte;
import com.seldatia.minegocio2.fragments.reporte.TransaccionCreditoReporte;
import com.seldatia.minegocio2.fragments.tranextra.TranExtraAdd;
import com.seldatia.minegocio2.fragments.tranextra.TranExtraDetail;
import com.seldatia.minegocio2.fragments.ventas.HomeVentas;
import com.seldatia.minegocio2.fragments.ventas.VentaAdd;
import com.seldatia.minegocio2.fragments.ventas.VentaDetail;
import com.seldatia.minegocio2.fragments.ventas.VentaMultipleAdd;
import com.seldatia.minegocio2.interfaces.PressBackAdminListener;
import com.seldatia.minegocio2.interfaces.PressBackListener;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Cotizacion;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.Merma;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.io.File;

/**
 * Callers launch this activity with a "fragment" code plus the extras that code's branch reads.
 * Each extra must be stored with the type that branch reads it back with: the same key, such as
 * "producto", is read as an int in some branches and as a Producto in others.
 */
public class DetailActivity extends AppCompatActivity {

    /**
     * Screen codes for the "fragment" extra. Java rejects duplicate case labels, so every code
     * switched on in onCreate must be distinct. The value matters only for equality, never for
     * order, except that some report codes are passed on to their fragment.
     */
    public static final int PRODUCTO_ADD_FRAGMENT = 200;
    public static final int VENTA_ADD_FRAGMENT = 201;
    public static final int PRODUCTO_DETAIL_FRAGMENT = 202;
    public static final int MERMA_LIST_FRAGMENT = 205;
    public static final int VENTA_DETAIL_FRAGMENT = 206;
    public static final int SERVICIO_ADD_FRAGMENT = 207;
    public static final int SERVICIO_DETAIL_FRAGMENT = 208;
    public static final int MATERIA_PRIMA_FRAGMENT = 209;
    public static final int MATERIA_PRIMA_ADD_FRAGMENT = 210;
    public static final int MATERIA_PRIMA_DETAIL_FRAGMENT = 211;
    public static final int MANUFACTURA_ADD_FRAGMENT = 212;
    public static final int MANUFACTURA_DETAIL_FRAGMENT = 213;
    public static final int MERMA_ADD_FRAGMENT = 216;
    public static final int MERMA_DETAIL_FRAGMENT = 217;
    public static final int COMPRA_ADD_FRAGMENT = 218;
    public static final int COMPRA_DETAIL_FRAGMENT = 219;
    public static final int COTIZACION_ADD_FRAGMENT = 220;
    public static final int COTIZACION_DETAIL_FRAGMENT = 221;
    public static final int COTIZACION_LIST_FRAGMENT = 222;
    public static final int COTIZACION_EDIT_FRAGMENT = 223;
    public static final int CLIENTE_DETAIL_FRAGMENT = 224;
    public static final int PROVEEDOR_DETAIL_FRAGMENT = 225;
    public static final int EMPLEADO_DETAIL_FRAGMENT = 226;
    public static final int TRAN_EXTRA_ADD_FRAGMENT = 227;
    public static final int TRAN_EXTRA_DETAIL_FRAGMENT = 228;
    public static final int NOTIFICACION_FRAGMENT = 229;
    public static final int BACKUP_FRAGMENT = 230;
    public static final int IMAGE_VIEW_FRAGMENT = 231;
    public static final int PRESTAMO_ADD_FRAGMENT = 232;
    public static final int PRESTAMO_DETAIL_FRAGMENT = 233;
    /**
     * Home screens use the 100 range. A code of 0 is reserved in practice, because 0 is the
     * default when the extra is missing and no case matches it.
     */
    public static final int HOME_INVENTARIO_FRAGMENT = 100;
    public static final int HOME_VENTAS_FRAGMENT = 101;

    /**
     * Web screens: PAYPAL_WEB_VIEW and SITIO_WEB each open their own fragment with no extra
     * arguments.
     */
    public static final int PAYPAL_WEB_VIEW = 800;
    public static final int SITIO_WEB = 810;

    //Reporte Fragment
    public static final String FRAGMENT = "fragment";
    /**
     * Report codes run from 500 to 536. For grouped reports, the code itself is handed to the
     * report fragment as its mode, so changing a value here changes what that fragment is told to
     * show.
     */
    public static final int DIA_REPORTE_FRAGMENT = 500;
    public static final int VENTA_CREDITO_REPORTE_FRAGMENT = 501;
    public static final int COMPRA_CREDITO_REPORTE_FRAGMENT = 502;
    public static final int INGRESO_CREDITO_REPORTE_FRAGMENT = 503;
    public static final int GASTO_CREDITO_REPORTE_FRAGMENT = 504;

    public static final int PRODUCTO_VENTA_REPORTE_FRAGMENT = 505;
    public static final int PRODUCTO_COMPRA_REPORTE_FRAGMENT = 506;
    public static final int MATERIA_PRIMA_COMPRA_REPORTE_FRAGMENT = 507;
    public static final int MANUFACTURA_VENTA_REPORTE_FRAGMENT = 508;
    public static final int SERVICIO_VENTA_REPORTE_FRAGMENT = 509;

    public static final int CATEGORIA_PRODUCTO_VENTA_REPORTE_FRAGMENT = 510;
    public static final int CATEGORIA_PRODUCTO_COMPRA_REPORTE_FRAGMENT = 511;
    public static final int CATEGORIA_MATERIA_COMPRA_REPORTE_FRAGMENT = 512;
    public static final int CATEGORIA_MANUFACTURA_VENTA_REPORTE_FRAGMENT = 513;
    public static final int CLIENTE_REPORTE_FRAGMENT = 514;
    public static final int PROVEEDOR_REPORTE_FRAGMENT = 515;

    public static final int MERMA_PRODUCTOS_REPORTE_FRAGMENT = 516;
    public static final int MERMA_MATERIA_PRIMA_REPORTE_FRAGMENT = 517;
    public static final int FORMA_PAGO_REPORTE_FRAGMENT = 518;
    public static final int ETIQUETA_VENTA_REPORTE_FRAGMENT = 519;

    public static final int BALANCE_REPORTE_FRAGMENT = 520;
    public static final int PRODUCTO_INVENTARIO_REPORTE_FRAGMENT = 521;
    public static final int MATERIA_INVENTARIO_REPORTE_FRAGMENT = 522;
    public static final int ETIQUETA_COMPRA_REPORTE_FRAGMENT = 523;

    public static final int EMPLEADO_REPORTE_FRAGMENT = 524;
    public static final int CLIENTE_HISTORIAL_REPORTE_FRAGMENT = 525;
    public static final int PROVEEDOR_HISTORIAL_REPORTE_FRAGMENT = 526;
    public static final int COTIZACION_REPORTE_FRAGMENT = 527;
    public static final int ORDEN_REPORTE_FRAGMENT = 528;

    public static final int PRESTAMO_REPORTE_FRAGMENT = 529;
    public static final int PRODUCTO_HISTORIAL_REPORTE_FRAGMENT = 530;
    public static final int MATERIA_PRIMA_HISTORIAL_REPORTE_FRAGMENT = 531;
    public static final int SERVICIO_HISTORIAL_REPORTE_FRAGMENT = 532;
    public static final int MANUFACTURA_HISTORIAL_REPORTE_FRAGMENT = 533;
    public static final int MODIFICACION_INVENTARIO_REPORTE_FRAGMENT = 534;
    public static final int CATEGORIA_INGRESO_REPORTE_FRAGMENT = 535;
    public static final int CATEGORIA_GASTO_REPORTE_FRAGMENT = 536;


    /**
     * Must run after setContentView, because the toolbar is looked up in the inflated
     * activity_detail layout.
     */
    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the layout that holds both the toolbar and the contentMain container.
        // Everything below depends on those views existing.
        setContentView(R.layout.activity_detail);
        // The tipo_device integer resource equal to 1 locks this activity to portrait, except for
        // the image viewer. Other resource values leave the manifest or system orientation in force.
        if (getResources().getInteger(R.integer.tipo_device) == 1 && getIntent().getIntExtra(FRAGMENT, 0) != IMAGE_VIEW_FRAGMENT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Runs on every creation, re-creation included, because the layout and its toolbar are
        // inflated anew each time.
        setToolbar();
        // Fragments are added only on a fresh start. On re-creation the fragment manager puts the
        // earlier fragment back into contentMain, and adding again would stack a second copy over
        // it.
        if (savedInstanceState == null) {
            // A missing or unknown code, such as the default 0, matches no case. The activity then
            // shows only the toolbar over an empty container, and the ad load below still runs.
            switch (getIntent().getIntExtra(FRAGMENT, 0)) {
                case PRODUCTO_ADD_FRAGMENT:
                    // commit() schedules the transaction, so the fragment attaches after this
                    // method returns, not on this line.
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new ProductoAdd(), "ProductoAdd").commit();
                    break;
                case VENTA_ADD_FRAGMENT:
                    // A passed Cotizacion takes priority and opens the single-sale form seeded
                    // with it. Without one, the AppConfig ventas-multiple setting picks the
                    // multiple-sale form or an empty single-sale form.
                    if (getIntent().getParcelableExtra("cotizacion") instanceof Cotizacion) {
                        getSupportFragmentManager().beginTransaction().add(R.id.contentMain,VentaAdd.getInstance((Cotizacion) getIntent().getParcelableExtra("cotizacion")),"VentaAdd").commit();
                    }else if(AppConfig.getVentasMultiple(this)) {
                        getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new VentaMultipleAdd(), "VentaMultipleAdd").commit();
                    }else {
                        getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new VentaAdd(), "VentaAdd").commit();
                    }break;
                case PRODUCTO_DETAIL_FRAGMENT:
                    // The Producto parcel is cast and passed as is; an absent extra reaches
                    // ProductoDetail as null.
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain,ProductoDetail.getInstance((Producto) getIntent().getParcelableExtra("producto")),"ProductoDetail").commit();
                    break;
                case MATERIA_PRIMA_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new MateriaPrimaList(),"MateriaPrimaList").commit();
                    break;
                case MATERIA_PRIMA_ADD_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new MateriaPrimaAdd(),"MateriaPrimaAdd").commit();
                    break;
                case MATERIA_PRIMA_DETAIL_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain,MateriaPrimaDetail.getInstance((Producto) getIntent().getParcelableExtra("producto")),"MateriaPrimaDetail").commit();
                    break;
                case MERMA_LIST_FRAGMENT:
                    // Here "producto" is read as an int with default 10, not as a parcel, so the
                    // caller must put an int under that key.
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, MermaList.getInstance(getIntent().getIntExtra("producto",10)),"MermaList").commit();
                    break;
                case VENTA_DETAIL_FRAGMENT:
                    // The sale id comes in two forms. In VENDEDOR_MODO it is read as a String;
                    // otherwise as a long with default 0. The caller must store "venta" with the
                    // type that matches the current user mode.
                    if (AppConfig.userModo(this) == AppConfig.VENDEDOR_MODO) {
                        // freeUse defaults to false when the caller leaves it out; the same
                        // default holds for the other detail screens that read it.
                        getSupportFragmentManager().beginTransaction().add(R.id.contentMain, VentaDetail.getInstance(getIntent().getStringExtra("venta"),getIntent().getBooleanExtra("freeUse",false)),"VentaDetail").commit();
                    }else {
                        getSupportFragmentManager().beginTransaction().add(R.id.contentMain, VentaDetail.getInstance(getIntent().getLongExtra("venta",0),getIntent().getBooleanExtra("freeUse",false)),"VentaDetail").commit();
                    }break;
                case SERVICIO_ADD_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new ServicioAdd(),"ServicioAdd").commit();
                    break;
                case SERVICIO_DETAIL_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain,ServicioDetail.getInstance((Servicio) getIntent().getParcelableExtra("servicio")),"ServicioDetail").commit();
                    break;
                case MANUFACTURA_ADD_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new ManufacturaAdd(),"ManufacturaAdd").commit();
                    break;
                case MANUFACTURA_DETAIL_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain,ManufacturaDetail.getInstance((Manufactura) getIntent().getParcelableExtra("manufactura")),"ManufacturaDetail").commit();
                    break;

                case MERMA_ADD_FRAGMENT:
                    // instanceof is false when the extra is missing or not a Producto. In that
                    // case the same key is read as an int with default 10, and MermaAdd gets that
                    // number instead of a product.
                    if (getIntent().getParcelableExtra("producto") instanceof Producto){
                        getSupportFragmentManager().beginTransaction().add(R.id.contentMain, MermaAdd.getInstance((Producto) getIntent().getParcelableExtra("producto")),"MermaAdd").commit();
                    }else {
                        getSupportFragmentManager().beginTransaction().add(R.id.contentMain, MermaAdd.getInstance(getIntent().getIntExtra("producto",10)),"MermaAdd").commit();
                    }
                    break;
                case MERMA_DETAIL_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain,MermaDetail.getInstance((Merma) getIntent().getParcelableExtra("merma")),"MermaDetail").commit();
                    break;

                case COMPRA_ADD_FRAGMENT:
                    // A TransaccionItem under "compra" wins over a Cotizacion under "cotizacion".
                    // With neither present, an empty purchase form opens.
                    if (getIntent().getParcelableExtra("compra") instanceof TransaccionItem) {
                        getSupportFragmentManager().beginTransaction().add(R.id.contentMain,CompraAdd.getInstance((TransaccionItem) getIntent().getParcelableExtra("compra")),"CompraAdd").commit();
                    }else if (getIntent().getParcelableExtra("cotizacion") instanceof Cotizacion){
                        getSupportFragmentManager().beginTransaction().add(R.id.contentMain,CompraAdd.getInstance((Cotizacion) getIntent().getParcelableExtra("cotizacion")),"CompraAdd").commit();
                    }else {
                        getSupportFragmentManager().beginTransaction().add(R.id.contentMain,new CompraAdd(),"CompraAdd").commit();
                    }break;
                case COMPRA_DETAIL_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, CompraDetail.getInstance(getIntent().getLongExtra("compra",0),getIntent().getBooleanExtra("freeUse",false)),"CompraDetail").commit();
                    break;

                case COTIZACION_ADD_FRAGMENT:
                    // The int under the "cotizacion" key is kept in cliente_id and defaults to 0
                    // when absent.
                    int cliente_id = getIntent().getIntExtra("cotizacion",0);
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain,CotizacionAdd.getInstance(cliente_id),"CotizacionAdd").commit();
                    break;
                case COTIZACION_DETAIL_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain,CotizacionDetail.getInstance(getIntent().getLongExtra("cotizacion",0)),"CotizacionDetail").commit();
                    break;
                case COTIZACION_LIST_FRAGMENT:
                    // "cotizacion" is read as an int with default 10 here, unlike the long read
                    // for the detail screen and the parcel read for the edit screen.
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, CotizacionList.getInstance(getIntent().getIntExtra("cotizacion",10)),"CotizacionList").commit();
                    break;
                case COTIZACION_EDIT_FRAGMENT:
                    // Editing reuses CotizacionAdd through its Cotizacion overload, under the same
                    // "CotizacionAdd" tag as the add screen.
                    Cotizacion cotizacion = getIntent().getParcelableExtra("cotizacion");
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain,CotizacionAdd.getInstance(cotizacion),"CotizacionAdd").commit();
                    break;

                case CLIENTE_DETAIL_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain,ClienteDetail.getInstance((Cliente) getIntent().getParcelableExtra("cliente")),"ClienteDetail").commit();
                    break;
                case PROVEEDOR_DETAIL_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain,ProveedorDetail.getInstance((Proveedor) getIntent().getParcelableExtra("proveedor")),"ProveedorDetail").commit();
                    break;
                case EMPLEADO_DETAIL_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain,EmpleadoDetail.getInstance((Empleado) getIntent().getParcelableExtra("empleado")),"EmpleadoDetail").commit();
                    break;
                case TRAN_EXTRA_ADD_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new TranExtraAdd(),"TranExtraAdd").commit();
                    break;
                case TRAN_EXTRA_DETAIL_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, TranExtraDetail.getInstance(getIntent().getLongExtra("tran_extra",0),getIntent().getBooleanExtra("freeUse",false)),"TranExtraDetail").commit();
                    break;
                case NOTIFICACION_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new Notificaciones(),"Notificaciones").commit();
                    break;
                case BACKUP_FRAGMENT:
                    Fragment backupFragment = new Backup();
                    // Arguments are attached only when "val" is true. Without them Backup receives
                    // no bundle at all, not a bundle holding false.
                    if (getIntent().getBooleanExtra("val",false)){
                        Bundle args = new Bundle();
                        args.putBoolean("val",true);
                        backupFragment.setArguments(args);
                    }
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, backupFragment,"Backup").commit();
                    break;
                case IMAGE_VIEW_FRAGMENT:
                    // The image viewer lifts the portrait lock set above so images can rotate.
                    // This runs only on a fresh start; on re-creation, the tipo_device check skips
                    // the image viewer, so the portrait lock is not applied again.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    // The image comes as a java.io.File, which is Serializable, so it is read with
                    // getSerializableExtra and cast back.
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, ViewImage.getInstance((File) getIntent().getSerializableExtra("image")),"ViewImage").commit();
                    break;
                case PRESTAMO_ADD_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new PrestamoAdd(),"PrestamoAdd").commit();
                    break;
                case PRESTAMO_DETAIL_FRAGMENT:
                    // Unlike the other detail screens, a missing loan id defaults to -1, not 0.
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, PrestamoDetail.getInstance(getIntent().getLongExtra("prestamo",-1),getIntent().getBooleanExtra("freeUse",false)),"PrestamoDetail").commit();
                    break;
                case DIA_REPORTE_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new DiaReporte(),"DiaReporte").commit();
                    break;
                case VENTA_CREDITO_REPORTE_FRAGMENT:
                case COMPRA_CREDITO_REPORTE_FRAGMENT:
                case INGRESO_CREDITO_REPORTE_FRAGMENT:
                case GASTO_CREDITO_REPORTE_FRAGMENT:
                case PRESTAMO_REPORTE_FRAGMENT:
                    // Five credit and loan report codes share one fragment, and the "transaccion"
                    // int extra tells it which kind to load. Zero, whether missing or stored, is
                    // refused: a toast is shown and the activity finishes.
                    if (getIntent() != null && getIntent().getIntExtra("transaccion",0) != 0) {
                        getSupportFragmentManager().beginTransaction().add(R.id.contentMain, TransaccionCreditoReporte.getInstance(getIntent().getIntExtra("transaccion", 0),getIntent().getStringExtra("titulo")),"TransaccionCreditoReporte").commit();
                    }else{
                        Toast.makeText(this,R.string.error_cargar_info,Toast.LENGTH_SHORT).show();
                        finish();
                        // Returning here also skips the ad load at the end of onCreate, so no ad
                        // is requested for an activity that is already finishing.
                        return;
                    }
                    break;
                case PRODUCTO_VENTA_REPORTE_FRAGMENT:
                case PRODUCTO_COMPRA_REPORTE_FRAGMENT:
                case MATERIA_PRIMA_COMPRA_REPORTE_FRAGMENT:
                case MANUFACTURA_VENTA_REPORTE_FRAGMENT:
                case SERVICIO_VENTA_REPORTE_FRAGMENT:
                case CATEGORIA_PRODUCTO_VENTA_REPORTE_FRAGMENT:
                case CATEGORIA_PRODUCTO_COMPRA_REPORTE_FRAGMENT:
                case CATEGORIA_MATERIA_COMPRA_REPORTE_FRAGMENT:
                case CATEGORIA_MANUFACTURA_VENTA_REPORTE_FRAGMENT:
                case CLIENTE_REPORTE_FRAGMENT:
                case PROVEEDOR_REPORTE_FRAGMENT:
                case MERMA_PRODUCTOS_REPORTE_FRAGMENT:
                case MERMA_MATERIA_PRIMA_REPORTE_FRAGMENT:
                case ETIQUETA_VENTA_REPORTE_FRAGMENT:
                case ETIQUETA_COMPRA_REPORTE_FRAGMENT:
                case CATEGORIA_INGRESO_REPORTE_FRAGMENT:
                case CATEGORIA_GASTO_REPORTE_FRAGMENT:
                    // The "fragment" code is passed through as the report mode. For example,
                    // PRODUCTO_VENTA_REPORTE_FRAGMENT opens GrupoAtributoReporte.getInstance(505),
                    // and CATEGORIA_GASTO_REPORTE_FRAGMENT opens it with 536.
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, GrupoAtributoReporte.getInstance(getIntent().getIntExtra("fragment",0)),"GrupoAtributoReporte").commit();
                    break;
                case FORMA_PAGO_REPORTE_FRAGMENT:
                    // Only the payment-method report, code 518, uses the multiple-attribute
                    // variant, which receives 518 as its mode.
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, GrupoAtributoMultipleReporte.getInstance(getIntent().getIntExtra("fragment",0)),"GrupoAtributoMultipleReporte").commit();
                    break;
                case BALANCE_REPORTE_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new BalanceReporte(),"BalanceReporte").commit();
                    break;
                case PRODUCTO_INVENTARIO_REPORTE_FRAGMENT:
                case MATERIA_INVENTARIO_REPORTE_FRAGMENT:
                    // Both inventory codes open the same fragment, and the code itself is not
                    // passed. What it receives is the "producto" int with default 10, so the
                    // caller's extra decides between the two.
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, InventarioResumenReporte.getInstance(getIntent().getIntExtra("producto",10)),"InventarioResumenReporte").commit();
                    break;
                case EMPLEADO_REPORTE_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new EmpleadosReporte(),"EmpleadosReporte").commit();
                    break;
                case CLIENTE_HISTORIAL_REPORTE_FRAGMENT:
                case PROVEEDOR_HISTORIAL_REPORTE_FRAGMENT:
                    // The code is passed on, so 525 and 526 give the same fragment two modes.
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, PersonHistorialReporte.newInstance(getIntent().getIntExtra("fragment",0)),"PersonHistorialReporte").commit();
                    break;
                case COTIZACION_REPORTE_FRAGMENT:
                case ORDEN_REPORTE_FRAGMENT:
                    // The code is mapped, not passed. ORDEN_REPORTE_FRAGMENT (528) gives 20, and
                    // COTIZACION_REPORTE_FRAGMENT (527) gives 10.
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, PresupuestoReporte.newInstance(getIntent().getIntExtra("fragment",0) == ORDEN_REPORTE_FRAGMENT ? 20 : 10),"PresupuestoReporte").commit();
                    break;
                case PRODUCTO_HISTORIAL_REPORTE_FRAGMENT:
                case MATERIA_PRIMA_HISTORIAL_REPORTE_FRAGMENT:
                case SERVICIO_HISTORIAL_REPORTE_FRAGMENT:
                case MANUFACTURA_HISTORIAL_REPORTE_FRAGMENT:
                    // Four item-history codes, 530 to 533, reach ItemHistorialReporte unchanged as
                    // its mode.
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, ItemHistorialReporte.newInstance(getIntent().getIntExtra("fragment",0)),"ItemHistorialReporte").commit();
                    break;
                case MODIFICACION_INVENTARIO_REPORTE_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new InventarioModificacionReporte(),"InventarioModificacionReporte").commit();
                    break;

                case HOME_INVENTARIO_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new HomeInventario(),"HomeInventario").commit();
                    break;
                case HOME_VENTAS_FRAGMENT:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new HomeVentas(),"HomeVentas").commit();
                    break;
                case PAYPAL_WEB_VIEW:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new PayPalWebView(), "PayPalWebView").commit();
                    break;
                case SITIO_WEB:
                    getSupportFragmentManager().beginTransaction().add(R.id.contentMain, new SitioWeb(),"SitioWeb").commit();
                    break;
            }
        }
        // Runs on fresh starts and on re-creations alike, so each re-creation sends a new ad
        // request. loadNative checks SystemApp again itself, so callers elsewhere need no guard.
        if (!SystemApp.checkSystemX(this)) loadNative();
    }

    @Override
    public void onBackPressed() {
        // Finds whichever fragment currently sits in contentMain. That may be the one added in
        // onCreate or one put there by a later transaction.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentMain);
        // A PressBackListener fragment is notified and then the default back handling still runs.
        // A PressBackAdminListener fragment is notified and the default is skipped, leaving that
        // fragment to decide whether to leave. A fragment implementing both takes the first
        // branch.
        if (fragment instanceof PressBackListener){
            ((PressBackListener) fragment).onBackPressed();
        }else if(fragment instanceof PressBackAdminListener){
            ((PressBackAdminListener) fragment).onBackAdminPressed();
            return;
        }
        // Reached after a PressBackListener callback, or when the fragment implements neither
        // interface.
        super.onBackPressed();
    }


    /**
     * The last successfully loaded ad, owned by this activity. It is null before the first load
     * succeeds, after a SystemApp opt-out and after onDestroy.
     */
    private NativeAd nativeAd;
    /**
     * Public so hosted code can request a fresh ad. Each call starts an independent request, and
     * only successful loads change nativeAd.
     */
    public void loadNative(){
        // When the check passes, any held reference is cleared without calling destroy on it.
        if (SystemApp.checkSystemX(this)){
            nativeAd = null;
            return;
        }
        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        // If this callback occurs after the activity is destroyed, destroy
                        // the ad and return to avoid a memory leak.
                        if (isDestroyed()) {
                            Log.d("traza","NativeAd : destroy");
                            ad.destroy();
                            nativeAd = null;
                            return;
                        }
                        Log.d("traza","NativeAd succes");
                        // A later successful load destroys the earlier ad before replacing the
                        // reference.
                        if (nativeAd != null) nativeAd.destroy();
                        // The new ad is kept only after the destroyed-activity check and the
                        // release of the previous ad.
                        nativeAd = ad;
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // A failure only logs, so nativeAd keeps whatever ad an earlier load left,
                        // or stays null.
                        Log.d("traza","NativeAd : onAdFailedToLoad");
                    }
                });
        // A new loader and request are built on every call; nothing is reused between calls.
        AdLoader adLoader = builder.build();
        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
    }
    /**
     * Can return null, for example while the first request is still pending or after it failed, so
     * callers must check before use.
     */
    public NativeAd getNative(){
        return nativeAd;
    }

    @Override
    protected void onDestroy() {
        // The held ad is destroyed and cleared before super.onDestroy. A load that completes later
        // is handled by the isDestroyed check in the callback.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        super.onDestroy();
    }
}
