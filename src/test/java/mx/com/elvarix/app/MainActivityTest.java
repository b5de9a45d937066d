/*
 * Robolectric tests for MainActivity that drive it through the same entry points a device would
 * use: page messages handed to the registered listener, new intents, back presses and the bridge's
 * page-loaded listeners. Before each test, iniciar builds and resumes a fresh activity, and
 * results are read back from shadows: the WebView URL and history, posted notifications, started
 * activities and permission requests. The configured shadows let the activity register its message
 * listener and start scripts, which the tests read from SombraWebViewCompat's static collections.
 * After each message or intent the main looper is idled so that posted work runs before the
 * assertions.
 */
package mx.com.elvarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import mx.com.elvarix.app.SombrasWebView.SombraWebViewCompat;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.webkit", shadows = {SombrasWebView.SombraServiceWorkerController.class,
        SombrasWebView.SombraWebViewFeature.class, SombraWebViewCompat.class})
public class MainActivityTest {

    // LANZADOR is the full launcher page the activity returns to; EMPRESA serves both as the
    // sending origin of messages and as the base of same-domain URLs.
    private static final String LANZADOR = "https://localhost/index.html", EMPRESA = "https://empresa.mx";
    private ActivityController<MainActivity> control;
    private MainActivity app;
    private WebView wv;

    @Before
    public void iniciar() {
        // The WebView package is registered before setup() so it is already in place when the
        // activity and its bridge are created.
        PackageInfo chromium = new PackageInfo();
        chromium.packageName = "com.google.android.webview";
        chromium.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(chromium);
        control = Robolectric.buildActivity(MainActivity.class).setup();
        app = control.get();
        wv = app.getBridge().getWebView();
    }

    // Mensaje de una pagina, entregado al oyente como lo hace el WebView (JSON con comillas simples)
    private void mensaje(String json, String origen, boolean principal) {
        // The listener is found under the name the activity registered it with; principal becomes
        // the main-frame flag, and no reply proxy is passed.
        SombraWebViewCompat.oyentes.get("elvarixNativo").onPostMessage(wv,
                new WebMessageCompat(json), Uri.parse(origen), principal, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> avisos() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    // Fin de carga como lo entrega BridgeWebViewClient (en Robolectric el progreso no llega a 100)
    private void cargoLaPagina() throws ReflectiveOperationException {
        // getWebViewListeners is not public, so it is reached by reflection and each listener gets
        // onPageLoaded in turn.
        Method m = Bridge.class.getDeclaredMethod("getWebViewListeners");
        m.setAccessible(true);
        for (Object l : (List<?>) m.invoke(app.getBridge())) ((WebViewListener) l).onPageLoaded(wv);
    }

    private void abrir(Intent i) {
        // newIntent delivers the intent to the already running activity, and idling runs whatever
        // that posts.
        control.newIntent(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void arrancaConElLanzadorElCanalYElPuente() {
        // Startup loads the bare origin, not LANZADOR with its index.html path.
        assertEquals("https://localhost", wv.getUrl());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class)
                .getNotificationChannel("elvarix_avisos").getImportance());
        assertNotNull(SombraWebViewCompat.oyentes.get("elvarixNativo"));
        // One start script must begin by setting the version and must also define window.elvarix.
        assertTrue(SombraWebViewCompat.scripts.stream().anyMatch(s ->
                s.startsWith("window.__elvarixVersion=\"1.0\";") && s.contains("window.elvarix =")));
        // los enlaces del lanzador abren la empresa en el mismo WebView
        assertFalse(app.getBridge().launchIntent(Uri.parse(EMPRESA)));
    }

    @Test
    public void notificarPublicaUnAvisoPorMensajeYSoloUrlDelMismoDominio() {
        // The permission is granted first; without it no notification is posted, as the next test
        // shows.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        mensaje("{t:'notificar',d:{titulo:'Pedido',cuerpo:'Listo',url:'" + EMPRESA + "/p'}}", EMPRESA, true);
        // An empty title and a foreign-domain URL: the expected result is the fallback title
        // "Elvarix" and an empty URL extra.
        mensaje("{t:'notificar',d:{titulo:'',cuerpo:'Hola',url:'https://otro.mx'}}", EMPRESA, true);

        List<Notification> n = avisos();
        assertEquals(2, n.size());
        assertEquals("elvarix_avisos", n.get(0).getChannelId());
        assertEquals(R.mipmap.ic_launcher, n.get(0).getSmallIcon().getResId());
        assertEquals("Pedido", n.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Listo", n.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one wrapped by the notification's PendingIntent, which reopens
        // MainActivity.
        Intent toque = shadowOf(n.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
        assertEquals(EMPRESA + "/p", toque.getStringExtra("elvarix_url"));
        assertEquals("Elvarix", n.get(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", shadowOf(n.get(1).contentIntent).getSavedIntent().getStringExtra("elvarix_url"));
    }

    @Test
    public void notificarSinPermisoLoPideUnaVezYNoPublica() {
        mensaje("{t:'notificar',d:{titulo:'a'}}", EMPRESA, true);
        ShadowActivity.PermissionsRequest pedido = shadowOf(app).getLastRequestedPermission();
        // The first message without permission triggers a request with code 7001.
        assertEquals(7001, pedido.requestCode);
        mensaje("{t:'notificar',d:{titulo:'a'}}", EMPRESA, true);
        // The same request object means the second message asked again for nothing, and neither
        // posted a notification.
        assertSame(pedido, shadowOf(app).getLastRequestedPermission());
        assertTrue(avisos().isEmpty());
    }

    @Test
    public void externoAbreSoloEsquemasPermitidos() {
        // getNextStartedActivity consumes each intent, so every iteration checks only the intent
        // its own message started.
        for (String url : new String[]{"https://a.mx/x", "http://a.mx", "mailto:a@a.mx", "tel:5555"}) {
            mensaje("{t:'externo',d:'" + url + "'}", EMPRESA, true);
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // These schemes must start nothing at all.
        for (String url : new String[]{"javascript:alert(1)", "file:///data/x", "intent://x#Intent;end"}) {
            mensaje("{t:'externo',d:'" + url + "'}", EMPRESA, true);
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void empresasVuelveAlLanzador() {
        mensaje("{t:'empresas'}", EMPRESA, true);
        assertEquals(LANZADOR, wv.getUrl());
    }

    @Test
    public void ignoraLocalhostSubmarcosMensajesVaciosYJsonRoto() {
        // The four messages are dropped for different reasons: localhost origin, subframe, null
        // body, truncated JSON; a single check suffices because any started activity would still
        // be queued.
        mensaje("{t:'externo',d:'https://a.mx'}", "https://localhost", true);
        mensaje("{t:'externo',d:'https://a.mx'}", EMPRESA, false);
        mensaje(null, EMPRESA, true);
        mensaje("{t:'externo',", EMPRESA, true);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void atrasUsaElHistorialLuegoElLanzadorYAlFinalCierra() throws Exception {
        // Two history entries make goBack available, so the first back press goes back once
        // instead of leaving the page.
        shadowOf(wv).pushEntryToHistory(EMPRESA + "/a");
        shadowOf(wv).pushEntryToHistory(EMPRESA + "/b");
        app.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());

        wv.loadUrl(EMPRESA + "/c");
        // The second back press is expected to load the launcher rather than close; idling lets
        // that load start before the URL is checked.
        app.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LANZADOR, wv.getUrl());
        // el historial se limpia cuando el lanzador ya cargo, no antes (quedaria la pagina anterior)
        assertFalse(shadowOf(wv).wasClearHistoryCalled());
        cargoLaPagina();
        assertTrue(shadowOf(wv).wasClearHistoryCalled());
        assertFalse(app.isFinishing());

        // Once on the launcher, a further back press finishes the activity.
        app.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void tocarElAvisoAbreSuUrlHttps() {
        Intent toque = new Intent(app, MainActivity.class).putExtra("elvarix_url", EMPRESA + "/p");
        abrir(toque);
        assertEquals(EMPRESA + "/p", wv.getUrl());
        // The activity removes the URL extra from the delivered intent once it has used it.
        assertFalse(toque.hasExtra("elvarix_url"));

        // A non-https URL is ignored and the current page stays.
        abrir(new Intent(app, MainActivity.class).putExtra("elvarix_url", "javascript:alert(1)"));
        assertEquals(EMPRESA + "/p", wv.getUrl());
    }

    @Test
    public void enlaceElvarixAbreElLanzadorParaAgregar() {
        // No url parameter, or a different scheme, leaves the startup page unchanged.
        abrir(new Intent(Intent.ACTION_VIEW, Uri.parse("elvarix://agregar")));
        abrir(new Intent(Intent.ACTION_VIEW, Uri.parse("otro://agregar?url=https%3A%2F%2Fa.mx")));
        assertEquals("https://localhost", wv.getUrl());

        abrir(new Intent(Intent.ACTION_VIEW, Uri.parse("elvarix://agregar?url=https%3A%2F%2Fa.mx%2Fb")));
        // The url parameter is passed on to the launcher as the agregar query, still
        // percent-encoded.
        assertEquals(LANZADOR + "?agregar=https%3A%2F%2Fa.mx%2Fb", wv.getUrl());
    }
}
