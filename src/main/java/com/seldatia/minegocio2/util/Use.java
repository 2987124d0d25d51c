/*
 * Builds SQLite expression fragments that make a query emit JSON text. Per-column key/value
 * pieces, quoted for text or bare for numbers, are joined by groupCatSql into one array of
 * distinct objects per group.
 */
package com.seldatia.minegocio2.util;

public class Use {


    public static String js(String column, String tabla, String alias) {
        if (alias == null) {
            alias = column;
        }
        // A null alias uses the column name as the key; js("nombre","p",null) yields "nombre":""
        // when p.nombre is NULL.
        return String.format("'\"%s\":\"'||IFNULL(%s.%s,'')||'\"'", alias, tabla, column);
    }

    public static String jsEscape(String column, String tabla, String alias) {
        if (alias == null) {
            alias = column;
        }
        // Each double quote in the value becomes \" so it cannot end the JSON string early.
        return String.format("'\"%s\":\"'||REPLACE(IFNULL(%s.%s,''),'\"','\\\"')||'\"'", alias, tabla, column);
    }
    public static String jn(String column, String tabla, String alias) {
        if (alias == null) {
            alias = column;
        }
        return String.format("'\"%s\":'||IFNULL(%s.%s,'null')", alias, tabla, column);
    }
    public static String groupCatSql(String... columnas) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < columnas.length; i++) {
            if (i == 0) {
                buffer.append(columnas[i]);
            } else {
                buffer.append("||','||");
                buffer.append(columnas[i]);
            }
        }
        return String.format("'['|| GROUP_CONCAT( DISTINCT '{'|| %s || '}' ) ||']'", buffer.toString());
    }
}
