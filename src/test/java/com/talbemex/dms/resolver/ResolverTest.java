/*
 * Resolves payloads against a ResolverServer stub that serves the entries in payoffs.json and
 * accepts the Licensed credentials. Each test builds a Resolver with a session pointing at the
 * stub, starts it, and waits with MainLooper.await for the listener to fill the resolved or errors
 * list. server.requests records the request paths, which shows whether a payload went to the
 * network at all. The tests cover a successful lookup, local resolution of QR URLs, error
 * reporting, delivery only while started, and builder refusals.
 */
package com.talbemex.dms.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.testing.Licensed;
import com.talbemex.testing.MainLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ResolverServer;

@RunWith(RobolectricTestRunner.class)
public class ResolverTest {

    private static final String WATERMARK = "GC41.KE.WOM1.v8.0000000000003039";
    private ResolverServer server;
    /**
     * Both lists are appended from listener callbacks and polled by the test, so copy-on-write
     * lists are used.
     */
    private final List<ResolvedContent> resolved = new CopyOnWriteArrayList<>();
    private final List<Resolver.ResolveError> errors = new CopyOnWriteArrayList<>();

    private final ResolveListener listener = new ResolveListener() {
        @Override
        public void onPayloadResolved(ResolvedContent content) {
            resolved.add(content);
        }

        @Override
        public void onError(Payload payload, Resolver.ResolveError error) {
            errors.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        // A new stub is made for each test and closed after it, so the request log starts empty
        // every time.
        server = new ResolverServer(Licensed.USER, Licensed.SECRET, "src/test/resources/payoffs.json");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The helper starts the resolver right away, since results are only delivered while it is
     * started.
     */
    private Resolver resolver(SdkSession session) throws Exception {
        Resolver resolver = Resolver.Builder().setSdkSession(session).setResultListener(listener).build();
        resolver.start();
        return resolver;
    }

    @Test
    public void watermarkResolvesToContentAndProductDetail() throws Exception {
        Payload payload = new Payload(WATERMARK);
        resolver(Licensed.session(server.url())).resolve(payload);
        assertTrue(MainLooper.await(() -> !resolved.isEmpty()));

        ResolvedContent content = resolved.get(0);
        assertEquals(payload, content.getPayload());
        assertEquals("service-3039", content.getCorrelationKey());
        List<ContentItem> items = content.getContentItems();
        assertEquals(ContentItem.Category.SmartLabel, items.get(0).getCategory());
        // The first item is a SmartLabel whose title comes from the app's resources; the second
        // item's title comes from the JSON data.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_smart_label), items.get(0).getTitle());
        assertEquals("Recipe ideas", items.get(1).getTitle());
        assertEquals("Acme", content.getProductDetail().getBrand());
        // Exactly one request is made, with the path payoffcpm/ followed by the full payload
        // string.
        assertEquals(List.of("payoffcpm/" + WATERMARK), server.requests());
    }

    @Test
    public void qrCodeResolvesLocally() throws Exception {
        // A QR code holding a URL is resolved without the server: its content item is synthesized
        // with that URL, and the request log stays empty.
        resolver(Licensed.session(server.url())).resolve(new Payload("Barcode.QRCODE.BC.v1.https://example.invalid/qr"));
        assertTrue(MainLooper.await(() -> !resolved.isEmpty()));
        ContentItem item = resolved.get(0).getContentItems().get(0);
        assertEquals("https://example.invalid/qr", item.getContent());
        assertTrue(item.getIsSynthesizedContent());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        // A watermark with no entry in the stub is reported to the listener as Error_Network.
        resolver(Licensed.session(server.url())).resolve(new Payload("GC41.KE.WOM1.v7.00000000000000FF"));
        assertTrue(MainLooper.await(() -> errors.size() == 1));

        // A session with the wrong user gives Error_Invalid_License_Key.
        resolver(Licensed.session("wrong", server.url())).resolve(new Payload(WATERMARK));
        assertTrue(MainLooper.await(() -> errors.size() == 2));

        String url = server.url();
        server.close();
        // With the stub closed, the call cannot connect and gives Error_Network. Each step waits
        // for its error before the next one, so the list order matches the call order.
        resolver(Licensed.session(url)).resolve(new Payload(WATERMARK));
        assertTrue(MainLooper.await(() -> errors.size() == 3));
        assertEquals(List.of(Resolver.ResolveError.Error_Network, Resolver.ResolveError.Error_Invalid_License_Key,
                Resolver.ResolveError.Error_Network), errors);
        assertTrue(resolved.isEmpty());
    }

    @Test
    public void resultsArriveOnlyWhileStarted() throws Exception {
        Resolver resolver = resolver(Licensed.session(server.url()));
        // While stopped, the request still reaches the server, but no result is delivered. The
        // sleep and drain give a late result the chance to appear before the list is checked.
        resolver.stop();
        resolver.resolve(new Payload("Barcode.UPCA.BC.v1.012345678905"));
        assertTrue(MainLooper.await(() -> server.requests().size() == 1));
        Thread.sleep(200);
        MainLooper.await(() -> true);
        assertTrue(resolved.isEmpty());
        resolver.start();
        resolver.resolve(new Payload("Barcode.UPCA.BC.v1.012345678905"));
        assertTrue(MainLooper.await(() -> resolved.size() == 1));
        assertEquals("Product page", resolved.get(0).getContentItems().get(0).getTitle());
        // A Code 128 payload containing a space and a slash resolves to its own entry.
        resolver.resolve(new Payload("Barcode.CODE128.BC.v1.LOT 9651/B"));
        assertTrue(MainLooper.await(() -> resolved.size() == 2));
        assertEquals("Lot page", resolved.get(1).getContentItems().get(0).getTitle());
        resolver.release();
    }

    @Test
    public void builderRefusesMissingListenerAndInvalidSession() throws Exception {
        // Case 0 has a valid session but no listener; case 1 has a listener but a session built
        // from a license key alone, which fails as an invalid key.
        String[] expected = {RuntimeEnvironment.getApplication().getString(R.string.error_dms_resolver_no_listener),
                RuntimeEnvironment.getApplication().getString(R.string.error_dms_invalid_key)};
        Resolver.Builder[] builders = {Resolver.Builder().setSdkSession(Licensed.session(server.url())),
                Resolver.Builder().setSdkSession(SdkSession.Builder().setLicenseKey("TEST-KEY").build()).setResultListener(listener)};
        for (int i = 0; i < builders.length; i++) {
            try {
                builders[i].build();
                fail(expected[i]);
            } catch (ReaderException e) {
                assertEquals(expected[i], e.getMessage());
            }
        }
    }
}
