package com.seldatia.minegocio2.templete;

/**
 * Estilo de la plantilla de anuncio nativo; solo se usa el estilo por defecto.
 */
public class NativeTemplateStyle {

    public static class Builder {

        public Builder() {
        }

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
