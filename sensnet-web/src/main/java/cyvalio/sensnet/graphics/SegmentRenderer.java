package cyvalio.sensnet.graphics;

import cyvalio.sensnet.api.entity.ProbePoint;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Singleton;
import javax.enterprise.context.ApplicationScoped;
import javax.imageio.ImageIO;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

@Path("tile")
@Singleton
@ApplicationScoped
public class SegmentRenderer {

    private static final Logger LOG = Logger.getLogger(SegmentRenderer.class.getName());

    @GET
    @Path("{z}/{x}/{y}/{rgba}/{s}")
    @Produces("image/png")
    public Response getTile(
            @PathParam("z") int z,
            @PathParam("x") int x,
            @PathParam("y") int y,
            @PathParam("rgba") String rgba_hex,
            @PathParam("s") String sensors) throws IOException, JAXBException {

        /*
         * Split the hex rgba value into its red, green, blue and alpha components
         */
        long rgba = Long.parseLong(rgba_hex, 16);
        int rgba_r = (int) (rgba & 0xFFFFFFFFFF000000L) >>> 24;
        int rgba_g = (int) (rgba & 0x0000000000FF0000L) >>> 16;
        int rgba_b = (int) (rgba & 0x000000000000FF00L) >>> 8;
        int rgba_a = ((int) ((rgba & 0x00000000000000FFL)));

        /*
         * zoom/x/y/rgba/sensors
         * sensors = sd1:sd2: ...
         * sd = sensor data = id,value,x,y
         */
        ArrayList<ProbePoint> sensorList = new ArrayList<ProbePoint>();

        LOG.log(Level.INFO, "sensors param = {0}", sensors);
        for (String sonda : sensors.split(":")) {
            LOG.log(Level.INFO, "parsing sensor {0}", sonda);
            String[] attr = sonda.split(",");
            if (attr.length == 4) {
                sensorList.add(new ProbePoint(Integer.parseInt(attr[0]), Float.parseFloat(attr[1]), Double.parseDouble(attr[2]), Double.parseDouble(attr[3])));
            } else {
                LOG.log(Level.INFO, "incorrect sensor params {0}", sonda);
            }
        }

        int SIZE = 256;

        BufferedImage dest = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = dest.createGraphics();
        g2.setComposite(AlphaComposite.SrcOver);

        int diameter = z - 7;
        diameter = diameter > 0 ? 1 << diameter : 0;
        //grafico los sensores --------------------------------------

        for (ProbePoint pp : sensorList) {

            if (diameter > 0) {
                //px,py = pixel drawing point
                int px = SegmentRenderer.lon2px(pp.gpsX, z, SIZE);
                int py = SegmentRenderer.lat2px(pp.gpsY, z, SIZE);

                //ox,oy is the (x,y) offset in the drawing space
                int ox = x * SIZE;
                int oy = y * SIZE;

                /*
                 * correct px,py to draw in the (x,y) tile
                 */
                px = px - ox;
                py = py - oy;
                LOG.log(Level.INFO, "px={0} py={1}", new Object[]{px, py});

                /*
                * 1) calcula en cuanto debe cambiar el alpha del color a dibujar
                */
                float aa = (float) (Math.max(Math.min(pp.value, 100), 0) / 100d);
                /*
                * 2) diameter is in logarithmic scale, multiply the max diameter (according with the zoom)
                */
                int diam = (int) (diameter * Math.log10(2 + aa * 100f));
                // Under a pixel at this zoom there is nothing to draw, and the gradient needs a
                // radius above zero.
                if (diam == 0) {
                    continue;
                }

                Color color = new Color(rgba_r, rgba_g, rgba_b, (int) (rgba_a * aa));

                float[] dist = new float[]{0.3f, 1f}; // center + one color
                Color[] colors = new Color[]{color, new Color(color.getRed(), color.getGreen(), color.getBlue(), 0)};
                RadialGradientPaint p =
                        new RadialGradientPaint(px, py, diam / 2f, dist, colors, MultipleGradientPaint.CycleMethod.NO_CYCLE);

                g2.setPaint(p);
                g2.fillRect(px - diam / 2, py - diam / 2, diam, diam);
            }
        }
        g2.dispose();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(dest, "png", baos);
        CacheControl cc = new CacheControl();
        cc.setMaxAge(5 * 60); // 5 mins
        cc.setPrivate(false); // cache-control public
        return Response.ok(baos.toByteArray()).cacheControl(cc).build();
    }

    /**
     * Converts a point in longitude to pixels for given zoom
     */
    public static int lon2px(double lon, int zoom, int tileSize) {
        int rasterSize = tileSize * (1 << zoom);
        return (int) (((lon + 180) / 360) * rasterSize) % rasterSize;
    }

    /**
     * Converts a point in latitude to pixels for given zoom
     */
    public static int lat2px(double lat, int zoom, int tileSize) {
        int rasterSize = tileSize * (1 << zoom);
        return (int) (rasterSize * ((1 - (Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat)))) / Math.PI) / 2)) % rasterSize;
    }
}
