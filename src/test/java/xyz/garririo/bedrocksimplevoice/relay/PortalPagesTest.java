/*
 * Checks the relay's public website through RelayHarness. Without website.json, pages render with
 * no leftover {{ placeholder and the legal pages answer 404. A valid website.json supplies
 * operator data, which enables the imprint and privacy pages and is HTML-escaped. An unparsable
 * file falls back to the defaults. The last test decodes the pairing QR image and compares it with
 * the pairing link.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

class PortalPagesTest {
    @TempDir Path data;

    @Test
    void publicPagesAreRenderedAndLegalPagesAreBlockedWithoutOperatorData() throws Exception {
        try (RelayHarness relay = new RelayHarness(RelayHarness.config(data))) {
            HttpResponse<String> css = relay.get("/website.css");
            assertEquals(200, css.statusCode());
            assertTrue(css.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
            assertTrue(css.body().contains("--accent"));
            // Both paths must return 200 with the default title, the site script and no unfilled
            // {{ placeholder.
            for (String page : new String[] {"/", "/pair"}) {
                HttpResponse<String> pairing = relay.get(page);
                assertEquals(200, pairing.statusCode());
                assertTrue(pairing.body().contains("<title>Bedrock Simple Voice Relay</title>"));
                assertTrue(pairing.body().contains("src=\"/site.js\""));
                assertFalse(pairing.body().contains("{{"));
            }
            assertEquals(200, relay.get("/site.js").statusCode());
            assertTrue(relay.get("/status").body().contains("data-page=\"status\""));
            // The /en prefix selects the English page, which is marked with lang="en".
            assertTrue(relay.get("/en/status/").body().contains("lang=\"en\""));
            // Without operator data the legal pages are 404, even under an index.html path.
            // /anleitung redirects permanently to /docs/, whose page carries data-page="pair".
            assertEquals(404, relay.get("/impressum").statusCode());
            assertEquals(404, relay.get("/en/privacy/index.html").statusCode());
            assertEquals(301, relay.get("/anleitung").statusCode());
            assertEquals("/docs/", relay.get("/anleitung").headers().firstValue("Location").orElse(""));
            assertTrue(relay.get("/docs/").body().contains("data-page=\"pair\""));
            assertEquals(200, relay.getBytes("/images/icon-192.png").statusCode());
        }
    }

    @Test
    void websiteJsonGeneratesLegalPagesAndInvalidJsonFallsBack() throws Exception {
        // The \\n in the text block becomes a JSON \n, so the address holds a real line break that
        // renders as <br>. The angle brackets in siteName appear as &lt; and &gt;.
        Files.writeString(data.resolve("website.json"), """
                {"siteName": "Voice <Club>", "operatorName": "Erika Muster",
                 "operatorAddress": "Weg 1\\n12345 Stadt", "operatorContact": "relay@example.org"}
                """);
        try (RelayHarness relay = new RelayHarness(RelayHarness.config(data))) {
            HttpResponse<String> imprint = relay.get("/impressum/");
            assertEquals(200, imprint.statusCode());
            assertTrue(imprint.body().contains("Impressum"));
            assertTrue(imprint.body().contains("Weg 1<br>12345 Stadt"));
            assertTrue(relay.get("/en/privacy").body().contains("Privacy policy"));
            assertTrue(relay.get("/").body().contains("Voice &lt;Club&gt;"));
            assertTrue(relay.get("/").body().contains("href=\"/datenschutz\""));
            for (String page : new String[] {"/info", "/en/info"}) {
                HttpResponse<String> info = relay.get(page);
                assertEquals(200, info.statusCode());
                assertTrue(info.body().contains("<h1>Voice &lt;Club&gt;</h1>"));
                assertFalse(info.body().contains("{{"));
            }
        }
        // This truncated JSON cannot be parsed, so a fresh relay behaves as if the file were
        // absent: no imprint and the default site name.
        Files.writeString(data.resolve("website.json"), "{\"siteName\": ");
        try (RelayHarness relay = new RelayHarness(RelayHarness.config(data))) {
            assertEquals(404, relay.get("/impressum").statusCode());
            assertTrue(relay.get("/").body().contains("Bedrock Simple Voice Relay"));
        }
    }

    @Test
    void pairingQrDecodesToThePairingLink() throws Exception {
        try (RelayHarness relay = new RelayHarness(RelayHarness.config(data))) {
            HttpResponse<byte[]> png = relay.getBytes("/api/pairing-qr.png?code=123456&server=abc-1");
            assertEquals(200, png.statusCode());
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.body()));
            // getRGB gives one packed ARGB int per pixel in row order, which RGBLuminanceSource
            // takes as its input. The two-digit code 12 gets 404.
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
            assertEquals(RelayHarness.PUBLIC_URL + "/pair?code=123456&server=abc-1", text);
            assertEquals(404, relay.getBytes("/api/pairing-qr.png?code=12&server=abc-1").statusCode());
        }
    }
}
