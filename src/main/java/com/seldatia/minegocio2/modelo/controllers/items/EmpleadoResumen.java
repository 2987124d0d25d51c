/*
 * Holds one employee's summary row: identity, position, four attendance counters and three money
 * totals, all filled in by the constructor.
 */
package com.seldatia.minegocio2.modelo.controllers.items;

public class EmpleadoResumen {
    public final long id;
    public final String nombre;
    public final String puesto;
    public final int asistencia;
    public final int falta;
    public final int retardo;
    public final int otro;
    /**
     * Unlike the fields above, salario, compras and ventas are not final, so a caller can adjust
     * these totals after construction.
     */
    public double salario;
    public double compras;
    public double ventas;

    public EmpleadoResumen(long id, String nombre, String puesto, int asistencia, int falta, int retardo, int otro, double salario, double compras, double ventas) {
        this.id = id;
        this.nombre = nombre;
        this.puesto = puesto;
        this.asistencia = asistencia;
        this.falta = falta;
        this.retardo = retardo;
        this.otro = otro;
        this.salario = salario;
        this.compras = compras;
        this.ventas = ventas;
    }
}
