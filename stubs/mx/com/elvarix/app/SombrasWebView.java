/*
 * Stand-ins del proveedor de WebView (Chromium), que Robolectric no trae; sombras para las pruebas:
 * - ServiceWorkerController.getInstance(): un controlador que acepta el cliente de Capacitor.
 * - WebViewFeature: estan las dos funciones que pide la app, WEB_MESSAGE_LISTENER y DOCUMENT_START_SCRIPT.
 * - WebViewCompat: guarda los oyentes de mensajes y los scripts de inicio de documento, para que una
 *   prueba entregue el mensaje de una pagina como lo hace el WebView.
 */
package mx.com.elvarix.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

public final class SombrasWebView {

    private SombrasWebView() {}

    @Implements(ServiceWorkerController.class)
    public static class SombraServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient cliente) { }
            };
        }
    }

    @Implements(WebViewFeature.class)
    public static class SombraWebViewFeature {
        @Implementation
        protected static boolean isFeatureSupported(String funcion) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(funcion)
                    || WebViewFeature.DOCUMENT_START_SCRIPT.equals(funcion);
        }
    }

    @Implements(WebViewCompat.class)
    public static class SombraWebViewCompat {
        public static final Map<String, WebViewCompat.WebMessageListener> oyentes = new HashMap<>();
        public static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected static void addWebMessageListener(WebView wv, String nombre, Set<String> origenes,
                                                    WebViewCompat.WebMessageListener oyente) {
            oyentes.put(nombre, oyente);
        }

        @Implementation
        protected static ScriptHandler addDocumentStartJavaScript(WebView wv, String script, Set<String> origenes) {
            scripts.add(script);
            return () -> scripts.remove(script);
        }

        @Resetter
        public static void reiniciar() {
            oyentes.clear();
            scripts.clear();
        }
    }
}
