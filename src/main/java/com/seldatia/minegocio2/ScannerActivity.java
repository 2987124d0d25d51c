/*
 * Plain subclass of the library's CaptureActivity that adds no behavior of its own.
 */
package com.seldatia.minegocio2;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScannerActivity extends CaptureActivity {
}
