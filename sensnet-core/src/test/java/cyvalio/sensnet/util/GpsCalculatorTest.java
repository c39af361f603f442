package cyvalio.sensnet.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class GpsCalculatorTest {

    /** gpsX is the longitude: a degree of it shrinks with cos(latitude), a degree of latitude does not. */
    @Test
    public void metresBetweenLongitudeLatitudePairs() {
        assertEquals(0, GpsCalculator.distance(14.4, 50.1, 14.4, 50.1), 1e-6);
        assertEquals(111195, GpsCalculator.distance(14, 50, 14, 51), 1);
        assertEquals(71474, GpsCalculator.distance(14, 50, 15, 50), 1);
        assertEquals(GpsCalculator.distance(14, 50, 15, 51), GpsCalculator.distance(15, 51, 14, 50), 1e-6);
    }
}
