package com.seldatia.minegocio2.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the server stand-in (stubs/server/ServidorStub.java) as a process, once per test JVM, on a free loopback
 * port, and points NetworkManager at it through the minegocio.server property. NetworkManager reads that property
 * once, so when an earlier test already loaded it, the stand-in is started where it points.
 */
public final class ServidorPrueba {

    private static final String DATOS = "minegocio.server.data";

    private ServidorPrueba() {
    }

    /** The stand-in's data folder (it reads ads.json there on each request and writes its records there). */
    public static synchronized Path iniciar() throws Exception {
        if (System.getProperty(DATOS) != null) return Paths.get(System.getProperty(DATOS));
        if (System.getProperty("minegocio.server") == null) {
            try (ServerSocket libre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                System.setProperty("minegocio.server", "http://127.0.0.1:" + libre.getLocalPort() + "/");
            }
        }
        int puerto = URI.create(NetworkManager.IMAGE_ADS_PATH).getPort();
        Path datos = Files.createTempDirectory("servidor-stub");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process proceso = new ProcessBuilder(java, "stubs/server/ServidorStub.java", String.valueOf(puerto), datos.toString())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(proceso::destroy));
        BufferedReader salida = new BufferedReader(new InputStreamReader(proceso.getInputStream()));
        String linea = salida.readLine();
        assertTrue("ServidorStub no arrancó: " + linea, linea != null && linea.startsWith("ServidorStub on"));
        Thread drenar = new Thread(() -> {
            try {
                while (salida.readLine() != null) ;
            } catch (Exception ignored) {
            }
        });
        drenar.setDaemon(true);
        drenar.start();
        System.setProperty(DATOS, datos.toString());
        return datos;
    }

    /**
     * Runs the main looper until the condition holds (replies from Volley and AsyncTask results arrive there); its
     * clock moves on too, for Volley's image loader, which delivers after a short delay.
     */
    public static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condicion.getAsBoolean()) return;
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
            Thread.sleep(20);
        }
    }
}
