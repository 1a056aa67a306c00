import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite made of actions, each a row of frames, loaded from a .ani text file.
 *
 * The .ani format: UTF-8 text without BOM, every line (the last one too) ends in CRLF, fields are
 * "@key=value" separated by '|'. First the images, in order (the first is image 0), then
 * the action count, then each action line followed by exactly its frames:
 *
 *   @image=/ani/blank.png
 *   @actions=2
 *   @action|@frames=2
 *   @frame|@img=0|@sx=0|@sy=0|@w=16|@h=24|@cx=-6|@cy=-6|@cw=12|@ch=6
 *   @frame|@img=0|@sx=16|@sy=0|@w=16|@h=24|@cx=-6|@cy=-6|@cw=12|@ch=6
 *   @action|@frames=1
 *   @frame|@img=0|@sx=0|@sy=24|@w=16|@h=24|@cx=-6|@cy=-6|@cw=12|@ch=6
 *
 * A frame is the region (sx, sy, w, h) of image img; w and h are also the frame's size.
 * The frame is drawn with its bottom centre on the given point. (cx, cy, cw, ch) is the
 * collision rectangle relative to that same point (cy is usually negative: above the feet).
 * The images are loaded when a frame is first prepared or drawn, and dropped by release.
 */
class Animation {
    // frames[action][frame] = {img, sx, sy, w, h, cx, cy, cw, ch}
    int[][][] frames;
    String[] imagePaths;
    Image[] images;

    Animation(String path) {
        String text = readText(path);
        Vector paths = new Vector();
        int pos = 0;
        int action = -1;
        int frame = 0;
        while (pos < text.length()) {
            int end = text.indexOf("\r\n", pos);
            String line = text.substring(pos, end);
            pos = end + 2;
            if (line.startsWith("@image=")) {
                paths.addElement(line.substring(7));
            } else if (line.startsWith("@actions=")) {
                frames = new int[Integer.parseInt(line.substring(9))][][];
            } else if (line.startsWith("@action|")) {
                action++;
                frame = 0;
                frames[action] = new int[valueOf(line, "@frames=")][];
            } else if (line.startsWith("@frame|")) {
                frames[action][frame++] = new int[] { valueOf(line, "@img="), valueOf(line, "@sx="),
                        valueOf(line, "@sy="), valueOf(line, "@w="), valueOf(line, "@h="),
                        valueOf(line, "@cx="), valueOf(line, "@cy="), valueOf(line, "@cw="),
                        valueOf(line, "@ch=") };
            }
        }
        imagePaths = new String[paths.size()];
        paths.copyInto(imagePaths);
        images = new Image[imagePaths.length];
    }

    // The int after key, up to the next '|' or the end of the line.
    static int valueOf(String line, String key) {
        int start = line.indexOf(key) + key.length();
        int end = line.indexOf('|', start);
        if (end == -1) {
            end = line.length();
        }
        return Integer.parseInt(line.substring(start, end).trim());
    }

    static String readText(String path) {
        try {
            InputStream in = Animation.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException("cannot read animation " + path + ": " + e);
        }
    }

    // Loads the image the frame is cut from, if it is not loaded yet.
    static void prepare(Animation a, int action, int frame) {
        int img = a.frames[action][frame][0];
        if (a.images[img] == null) {
            try {
                a.images[img] = Image.createImage(a.imagePaths[img]);
            } catch (Exception e) {
                throw new RuntimeException("cannot load image " + a.imagePaths[img] + ": " + e);
            }
        }
    }

    // Draws the frame with its bottom centre at (x, y), mirrored left-right when flip is true.
    static void draw(Animation a, Graphics g, int x, int y, int action, int frame, boolean flip) {
        prepare(a, action, frame);
        int[] f = a.frames[action][frame];
        g.drawRegion(a.images[f[0]], f[1], f[2], f[3], f[4], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    static int actionCount(Animation a) {
        return a.frames.length;
    }

    static int frameCount(Animation a, int action) {
        return a.frames[action].length;
    }

    // {width, height} of the frame.
    static int[] frameSize(Animation a, int action, int frame) {
        int[] f = a.frames[action][frame];
        return new int[] { f[3], f[4] };
    }

    // The frame's collision rectangle, relative to the point the frame is drawn at.
    static Bounds boundsOf(Animation a, int action, int frame) {
        int[] f = a.frames[action][frame];
        Bounds b = new Bounds();
        b.x = f[5];
        b.y = f[6];
        b.width = f[7];
        b.height = f[8];
        return b;
    }

    static void release(Animation a) {
        if (a != null) {
            a.dispose();
        }
    }

    // Drops the loaded images; a later draw loads them again.
    void dispose() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }
}
