/*
 * Checks that showWebPage opens a selected tab titled by the URL whose web view loads that page. A
 * JDK HTTP server on the loopback address and a free port serves one fixed HTML body for every
 * path. The controller is built and driven on the JavaFX thread through FX, while the test thread
 * polls the engine's load state.
 */
package jalvazo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.FX;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javafx.concurrent.Worker;
import javafx.scene.control.Tab;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class NLFXMainControllerTest {

    @Test
    void showWebPageOpensTabOfPage() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, read back through getAddress; backlog 0 takes
        // the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>page of test</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // Sending the exact length lets the client read the body without chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        try {
            String url = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/page";
            NLFXMainController mainController = FX.call(() -> new NLFXMainController(new Stage()));
            WebEngine webEngine = FX.call(() -> {
                mainController.showWebPage(url);
                Tab tab = mainController.getTabPane().getSelectionModel().getSelectedItem();
                assertEquals(url, tab.getText());
                return ((WebView) tab.getContent().lookup(".web-view")).getEngine();
            });

            // Polls every 100 ms for up to 300 rounds, about 30 seconds; if the load never
            // succeeds the loop just ends and the text check below fails.
            for (int i = 0; i < 300 && FX.call(() -> webEngine.getLoadWorker().getState()) != Worker.State.SUCCEEDED; i++) {
                Thread.sleep(100);
            }
            String text = FX.call(() -> (String) webEngine.executeScript("document.body.textContent"));
            assertTrue(text.contains("page of test"), text);
        } finally {
            // Stopped with no delay, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
