/*
 * Lazily created shared formatter that writes doubles with a dot decimal, up to two decimals and
 * no grouping, then parses that text back. For example, getDoubleFormat(3.456) returns 3.46 and
 * 2.0 formats as "2".
 */
package com.seldatia.minegocio2.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class SimpleNumeroFormato
{

	private final DecimalFormat normalFormat;
	private static SimpleNumeroFormato formato;

	public static SimpleNumeroFormato getInstance() {
		if (formato == null)
			formato = new SimpleNumeroFormato();

		return formato;
	}

	private SimpleNumeroFormato() {

		DecimalFormatSymbols simbolo = new DecimalFormatSymbols();
		simbolo.setDecimalSeparator('.');
		simbolo.setMinusSign('-');

		normalFormat = new DecimalFormat("#.##", simbolo);
	}

	public String formato(double valor) {
		return normalFormat.format(valor);
	}

	public double getDoubleFormat(double valor) {
		return Double.parseDouble(formato(valor));
	}

}
