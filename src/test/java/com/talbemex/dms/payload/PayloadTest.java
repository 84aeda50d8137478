/*
 * Builds Payload objects straight from payload strings and checks what each one yields: its
 * symbology, its GS1 application-identifier map and its typed representations. Barcode strings
 * carry the symbology name in their second dotted field, and watermark strings start with a
 * different prefix. A representation that does not apply to a payload comes back as null rather
 * than throwing. Every case constructs its own Payload, so no state is shared between tests.
 */
package com.talbemex.dms.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talbemex.dms.readers.BaseReader;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadTest {

    /**
     * Returns Object so that assertEquals compares by equals, whatever the representation's
     * runtime type: String codes, BigDecimal amounts or calendar dates.
     */
    private static Object rep(Payload p, Payload.Representation r) {
        return p.getRepresentation(r);
    }

    @Test
    public void upcAndEanBarcodes() {
        Payload upca = new Payload("Barcode.UPCA.BC.v1.012345678905");
        // A 12-digit UPC-A is padded with two leading zeros to make the 14-digit GTIN stored under
        // AI 01, and the formatted list wraps that AI in parentheses.
        assertEquals("00012345678905", upca.getGS1Data().get("01"));
        assertEquals(BaseReader.ImageSymbology.Image_1D_UPCA, upca.getSymbology());
        assertEquals("012345678905", rep(upca, Payload.BasicRepresentation.UPC_A));
        assertEquals("00012345678905", rep(upca, Payload.BasicRepresentation.GTIN_14));
        assertEquals("(01)00012345678905", rep(upca, Payload.BasicRepresentation.GS1_Formatted_List));

        Payload ean = new Payload("Barcode.EAN13.BC.v1.4006381333931");
        assertEquals("4006381333931", rep(ean, Payload.BasicRepresentation.EAN_13));
        // An EAN-13 that does not begin with 0 has no UPC-A form, so that representation is null.
        assertNull(rep(ean, Payload.BasicRepresentation.UPC_A));

        Payload upce = new Payload("Barcode.UPCE.BC.v1.01234565");
        assertEquals("01234565", rep(upce, Payload.BasicRepresentation.UPC_E));
        // The UPC-E 0 123456 5 ends in 6, so it expands as manufacturer 12345 and item 00006 to
        // the UPC-A 012345000065, which is then padded to the GTIN 00012345000065.
        assertEquals("00012345000065", rep(upce, Payload.BasicRepresentation.GTIN_14));
    }

    @Test
    public void dataBarCarriesWeightPriceAndSellBy() {
        // The AIs are run together with no separators: 01 plus 14 digits (90012345678908), 3103
        // plus 6 (001750), 16 plus 6 (240315), and 3922 plus 4 (1299). The parser must split them
        // by each AI's known length.
        Payload p = new Payload("Barcode.DATABAR_EXPANDED.BC.v1.01900123456789083103001750162403153922" + "1299");
        assertEquals(BaseReader.ImageSymbology.Image_1D_DataBar, p.getSymbology());
        Map<String, String> gs1 = p.getGS1Data();
        assertEquals("90012345678908", gs1.get("01"));
        assertEquals("001750", gs1.get("3103"));
        // The last digit of 3103 and of 3922 gives the decimal places, so 001750 becomes 1.750 and
        // 1299 becomes 12.99. BigDecimal.equals also compares scale, so the expected values must
        // carry exactly those places.
        assertEquals(new BigDecimal("1.750"), rep(p, Payload.GS1_AI_Representation.GS1_AI_WeightKg));
        assertEquals(new BigDecimal("12.99"), rep(p, Payload.GS1_AI_Representation.GS1_AI_Price));
        // 240315 is read as year, month and day, giving 2024-03-15. GregorianCalendar months count
        // from zero, so 2 means March.
        assertEquals(new GregorianCalendar(2024, 2, 15), rep(p, Payload.GS1_AI_Representation.GS1_AI_SellByDate));
        assertEquals("(01)90012345678908(3103)001750(16)240315(3922)1299",
                rep(p, Payload.BasicRepresentation.GS1_Formatted_List));

        // The same AIs are also accepted in bracketed form, and AI 3202 fills the pound-weight
        // representation.
        Payload bracketed = new Payload("Barcode.DATABAR_EXPANDED.BC.v1.(01)90012345678908(3202)012500");
        assertEquals(new BigDecimal("125.000"), rep(bracketed, Payload.GS1_AI_Representation.GS1_AI_WeightLb));
    }

    @Test
    public void malformedGs1StringGivesNoFields() {
        // AI 01 needs 14 digits but only 5 follow it, so the whole string is rejected: the map is
        // empty, and every GS1-based representation, including DataBar and price, is null.
        Payload p = new Payload("Barcode.DATABAR.BC.v1.0112345");
        assertTrue(p.getGS1Data().isEmpty());
        assertNull(rep(p, Payload.BasicRepresentation.DataBar));
        assertNull(rep(p, Payload.GS1_AI_Representation.GS1_AI_Price));
    }

    @Test
    public void imageWatermarks() {
        // A v7 watermark string reports the image symbology, and its Image_Talbemex representation
        // is the unchanged string. It still yields a GTIN under AI 01 and a UPC-A through
        // getAllRepresentations.
        Payload v7 = new Payload("GC41.KE.WOM1.v7.00000002DFDC1C39");
        assertEquals(BaseReader.ImageSymbology.Image_Talbemex, v7.getSymbology());
        assertEquals("GC41.KE.WOM1.v7.00000002DFDC1C39", rep(v7, Payload.BasicRepresentation.Image_Talbemex));
        assertEquals("00012345678905", rep(v7, Payload.BasicRepresentation.GTIN_14));
        assertEquals("00012345678905", v7.getGS1Data().get("01"));
        assertEquals("012345678905", v7.getAllRepresentations().get(Payload.BasicRepresentation.UPC_A));

        // A v8 watermark without DataBar data, and its obscured form.
        Payload v8 = new Payload("GC41.KE.WOM1.v8.0000000000003039");
        assertEquals("00000000012345", v8.getAllRepresentations().get(Payload.BasicRepresentation.GTIN_14));
        assertEquals("00000000012345", v8.getGS1Data().get("01"));
        // The strings with an R after the version keep the image symbology but yield no GTIN, and
        // their description is the label alone with nothing after the colon.
        Payload obscured = new Payload("GC41.KE.WOM1.v8R.1111111111110A1D");
        assertEquals(BaseReader.ImageSymbology.Image_Talbemex, obscured.getSymbology());
        assertNull(rep(obscured, Payload.BasicRepresentation.GTIN_14));
        assertEquals("Image Talbemex: ", rep(new Payload("GC41.KE.WOM1.v7R.11112C3899989301"), Payload.BasicRepresentation.Description));
    }
}
