/*
 * Builds a thumbnail bitmap of a map on a background thread and hands it to a callback. start()
 * runs generateImage on a new thread. That method reads the raw map bytes from the subclass's map
 * path, reuses a PNG already stored at the thumbnail path, or else draws the map and writes the
 * PNG there. The result is stored in the shared bitmap field, and an empty message to the handler
 * then makes processImage run on the thread whose looper the handler was bound to. Subclasses
 * supply only the two paths.
 */
package org.norvalio.pushbox.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.norvalio.pushbox.view.BoxMapThumbnailDraw;

public abstract class AsyncGenerateMapThumbImage {
    private ImageCallback callback;

    protected Bitmap bitmap;

    protected BoxMapThumbnailDraw mapThumbnailDraw;

    /**
     * Width and height go to the drawing helper once, here, so every map drawn by this instance
     * gets the same size.
     */
    public AsyncGenerateMapThumbImage(float width, float height,
            ImageCallback imageCallback, Context context) {
        callback = imageCallback;
        mapThumbnailDraw = new BoxMapThumbnailDraw(context);
        mapThumbnailDraw.setHeight(height);
        mapThumbnailDraw.setWidth(width);

    }

    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs
     * this object; the callback runs on that thread, and that thread must have a looper.
     */
    private final Handler handler = new Handler() {
     
        @Override
        public void handleMessage(Message msg) {
            callback.processImage( bitmap);

        }

    };

    /**
     * Returns null when the map file is missing or unreadable, because the thumbnail cache is only
     * consulted once map bytes exist. The local bitmap shadows the field, which start() assigns
     * from the return value.
     */
    protected Bitmap generateImage() {
        byte[] buf = null;
        Bitmap bitmap = null;
        try {
            buf = readFile();
        } catch (IOException e) {
        }
        if (buf != null) {
            // The map is parsed even when a cached thumbnail is found, although it is only used if
            // drawing is needed.
            final Boxmap map = BoxmapUtil.paraArrayToMap(buf);

            final String filepath = getThumbNailPath();

            // Reuse the cached thumbnail if one exists
            File file = new File(filepath);
            // A cached file that fails to decode gives null, which falls through to redrawing and
            // overwriting that file.
            if (file.exists()) {
                bitmap =  readBitmap(file);
            
            }

            if (bitmap == null) {
                mapThumbnailDraw.setMap(map);
                bitmap = mapThumbnailDraw.draw();
       
                // Write failures are swallowed, so the freshly drawn bitmap is still returned even
                // when nothing gets cached.
                generateThumbnail(bitmap, filepath);
            }

        }

        return bitmap;
    }

    protected void generateThumbnail(Bitmap bitmap, String filepath) {
        try {

            FileOutputStream fo = new FileOutputStream(filepath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
            fo.close();

        } catch (IOException e) {

        }

    }

    protected Bitmap readBitmap(File file) {
        Bitmap bm = null;
        try {
            InputStream in = new FileInputStream(file);

            bm = BitmapFactory.decodeStream(in);
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;

    }

    /**
     * Copies the file into memory one byte at a time, and returns null instead of throwing when
     * the file does not exist.
     */
    protected byte[] readFile() throws IOException {
        final String filepath = getMapFilePath();
        InputStream in = null;
        ByteArrayOutputStream byteout = null;
        byte[] buf = null;

        File file = new File(filepath);

        if (file.exists()) {
            in = new FileInputStream(file);
            byteout = new ByteArrayOutputStream();

            int value = 0;
            while ((value = in.read()) != -1) {

                byteout.write(value);
            }
            in.close();

            buf = byteout.toByteArray();
        }

        return buf;
    }

    public void start() {

        new Thread() {
            public void run() {
                // The field is assigned before the message is sent, so the callback reads the
                // bitmap produced by this run.
                bitmap = generateImage();
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    public abstract String getMapFilePath();

    public abstract String getThumbNailPath();

    public interface ImageCallback {
        public void processImage(Bitmap bitmap);
    }

}
