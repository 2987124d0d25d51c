/*
 * An immutable record: all seven fields are final, set once by the constructor without any checks,
 * and read only through getters.
 */
package com.seldatia.minegocio2.modelo;

public class AdLocal {
    private final String id;
    private final String titulo;
    private final String resumen;
    private final String fechaCaducidad;
    private final String thumb;
    private final String link;
    private final int tipo;
    /**
     * The only tipo value named here; the constructor accepts any int and does not compare it with
     * this constant.
     */
    public static final int SIMPLE_TIPO = 100;

    public AdLocal(String id, String titulo, String resumen, String fechaCaducidad, String thumb, String link, int tipo) {
        this.id = id;
        this.titulo = titulo;
        this.resumen = resumen;
        this.fechaCaducidad = fechaCaducidad;
        this.thumb = thumb;
        this.link = link;
        this.tipo = tipo;
    }

    public String getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getResumen() {
        return resumen;
    }

    public String getLink() {
        return link;
    }

    public String getFechaCaducidad() {
        return fechaCaducidad;
    }

    public String getThumb() {
        return thumb;
    }

    public int getTipo() {
        return tipo;
    }
}
