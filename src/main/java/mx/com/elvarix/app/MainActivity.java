package mx.com.elvarix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    private static final String CANAL = "elvarix_avisos";
    private int siguienteAviso = 1;
    private boolean pidioPermiso = false;
    private boolean limpiarHistorial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (bridge == null) return;
        final WebView wv = bridge.getWebView();

        crearCanal();
        instalarPuente(wv);
        // Al terminar de cargar el lanzador se limpia el historial (antes quedaria la pagina anterior)
        bridge.addWebViewListener(new WebViewListener() {
            @Override public void onPageLoaded(WebView view) {
                if (limpiarHistorial) { limpiarHistorial = false; view.clearHistory(); }
            }
        });
        // Atras: primero el historial del WebView; si no hay y no estamos en el contenido local,
        // vuelve al lanzador; en el lanzador deja el comportamiento por defecto (cerrar).
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (wv.canGoBack()) {
                    wv.goBack();
                } else if (!enLanzador(wv.getUrl())) {
                    irAlLanzador();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    // ¿Estamos ya en el contenido local (o sin url)?
    private boolean enLanzador(String url) {
        String base = bridge.getLocalUrl();
        return url == null || (base != null && url.startsWith(base));
    }

    // Vuelve al lanzador (index.html local); el historial se limpia cuando termina de cargar
    private void irAlLanzador() {
        final WebView wv = bridge.getWebView();
        wv.post(() -> {
            limpiarHistorial = true;
            wv.loadUrl(bridge.getLocalUrl() + "/index.html");
        });
    }

    private String leerAsset(String ruta) {
        try (InputStream in = getAssets().open(ruta);
             ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] t = new byte[8192]; int n;
            while ((n = in.read(t)) > 0) buf.write(t, 0, n);
            return buf.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) { return ""; }
    }

    // ===== Puente nativo

    private void instalarPuente(WebView wv) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;

        String version = ""; try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}

        // version de la app + script del puente, inyectados al inicio de cada documento
        String js = "window.__elvarixVersion=" + JSONObject.quote(version) + ";" + leerAsset("public/elvarix-puente.js");

        try {
            WebViewCompat.addWebMessageListener(wv, "elvarixNativo", Collections.singleton("*"),
                    (view, msg, origen, esPrincipal, responder) -> {
                        // Solo el marco principal y fuera de localhost.
                        if (!esPrincipal || origen == null) return;
                        if ("localhost".equals(origen.getHost())) return;
                        if (msg.getData() == null) return;
                        atender(msg.getData(), origen);
                    });
            WebViewCompat.addDocumentStartJavaScript(wv, js, Collections.singleton("*"));
        } catch (Exception ignored) { }
    }

    private void atender(String json, Uri origen) {
        try {
            JSONObject m = new JSONObject(json);
            String t = m.optString("t");
            if ("notificar".equals(t)) {
                JSONObject d = m.optJSONObject("d");
                if (d != null) avisar(d.optString("titulo"), d.optString("cuerpo"), d.optString("url"), origen);
            } else if ("externo".equals(t)) {
                String url = m.optString("d");
                // lista blanca de esquemas: https, http, mailto, tel. nada mas
                if (url.startsWith("https://") || url.startsWith("http://") ||
                        url.startsWith("mailto:") || url.startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else if ("empresas".equals(t)) {
                irAlLanzador();
            }
        } catch (Exception ignored) { }
    }

    // canal de alta importancia para Android 8+
    private void crearCanal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel c = new NotificationChannel(CANAL, "Mensajes y llamadas",
                NotificationManager.IMPORTANCE_HIGH);
        c.setShowBadge(true);
        getSystemService(NotificationManager.class).createNotificationChannel(c);
    }

    private void avisar(String titulo, String cuerpo, String url, Uri origen) {
        // Android 13+: pide el permiso POST_NOTIFICATIONS una vez(solo la primera vez); si lo niegan ya no
        // notifica (no spamea).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            if (!pidioPermiso) {
                pidioPermiso = true;
                runOnUiThread(() -> ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7001));
            }
            return;
        }
        Intent i = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Uri u = url.isEmpty() ? null : Uri.parse(url);
        // solo se acepta la url del mismo dominio que el origen del mensaje
        String destino = (esWeb(u) && u.getHost() != null && u.getHost().equalsIgnoreCase(origen.getHost())) ? url : "";
        i.putExtra("elvarix_url", destino);
        PendingIntent pi = PendingIntent.getActivity(this, siguienteAviso, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(titulo.isEmpty() ? getString(R.string.app_name) : titulo)
                .setContentText(cuerpo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);
        // cada aviso usa un id nuevo
        try { NotificationManagerCompat.from(this).notify(siguienteAviso++, b.build()); }
        catch (SecurityException ignored) { /* sin permiso, no notificamos */ }
    }

    // ¿Es una url http(s) con host?
    private static boolean esWeb(Uri u) {
        if (u == null || u.getHost() == null || u.getHost().isEmpty()) return false;
        String s = u.getScheme();
        return "https".equalsIgnoreCase(s) || "http".equalsIgnoreCase(s);
    }

    // ¿Nos abrieron por clic en la notificacion? Navegamos a la url del mensaje.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null || bridge == null) return;

        // 1) notificación con url explícita
        String url = intent.getStringExtra("elvarix_url");
        if (url != null && !url.isEmpty()) {
            intent.removeExtra("elvarix_url");
            if (esWeb(Uri.parse(url))) {
                final WebView wv = bridge.getWebView();
                wv.post(() -> wv.loadUrl(url));
            }
            return;
        }

        // 2) deep link elvarix://...?url=ENCODED: abre el lanzador local con la ruta a agregar
        Uri data = intent.getData();
        if (data != null && "elvarix".equals(data.getScheme())) {
            String ruta = data.getQueryParameter("url");
            if (ruta != null && !ruta.isEmpty()) {
                final WebView wv = bridge.getWebView();
                wv.post(() -> wv.loadUrl(bridge.getLocalUrl() + "/index.html?agregar=" + Uri.encode(ruta)));
            }
        }
    }
}
