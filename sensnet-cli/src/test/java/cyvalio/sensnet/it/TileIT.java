/*
 * Requests one 256-pixel map tile from the tile endpoint and checks the decoded PNG. The pixel for
 * the given longitude and latitude must have the requested colour, and a pixel half a tile away
 * must be transparent.
 */
package cyvalio.sensnet.it;

import cyvalio.sensnet.graphics.SegmentRenderer;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Map tiles: a PNG drawing the given sensor points in the given colour.
 */
public class TileIT {

    @BeforeClass
    public static void server() throws Exception {
        SensnetServer.start();
    }

    @Test
    public void tileDrawsThePointInTheColour() throws Exception {
        int z = 12;
        int px = SegmentRenderer.lon2px(14.4, z, 256);
        int py = SegmentRenderer.lat2px(50.1, z, 256);
        // Dividing the global pixel position by 256 picks the tile, and px % 256 and py % 256 give
        // the pixel inside it.
        HttpURLConnection http = (HttpURLConnection) new URL(SensnetServer.REST + "/tile/" + z + "/" + px / 256 + "/" + py / 256
                + "/ff0000c0/1,100,14.4,50.1").openConnection();
        assertEquals(200, http.getResponseCode());
        assertEquals("image/png", http.getContentType());
        BufferedImage tile = ImageIO.read(http.getInputStream());
        assertEquals(256, tile.getWidth());
        // The path colour is written RRGGBBAA and getRGB returns ARGB, so ff0000c0 reads back as
        // 0xc0ff0000.
        assertEquals(0xc0ff0000, tile.getRGB(px % 256, py % 256));
        // Adding 128 and wrapping modulo 256 stays inside the same tile, half its width away.
        assertEquals("transparent away from the point", 0, tile.getRGB((px + 128) % 256, (py + 128) % 256));
        http = (HttpURLConnection) new URL(SensnetServer.REST + "/tile/8/138/86/ff0000c0/1,0,14.4,50.1").openConnection();
        assertEquals("a zero value at zoom 8 is under a pixel", 200, http.getResponseCode());
    }
}
