/*
 * Builds a thumbnail for a map identified by a numeric id, downloading the map when no local copy
 * is found. On a background thread, generateImage first tries <thumbnail dir>/<id>.thrumb. If that
 * file is absent or undecodable, it reads <map dir>/<id>.map, or downloads the bytes through
 * DownloadMap and caches them under that same name; it then draws the map and stores the
 * thumbnail. start() puts the result in the bitmap field and signals the handler, which passes it
 * to the callback on the thread that created the object. Subclasses supply the two directories and
 * the id.
 */
package org.norvalio.pushbox.map;

import android.app.Activity;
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

import org.norvalio.pushbox.download.DownloadMap;
import org.norvalio.pushbox.view.BoxMapThumbnailDraw;

public abstract class AsyncGenerateNetMapThumbImage {
    private NetImageCallBack callback;

    protected Bitmap bitmap;
 
    private DownloadMap downBean;

    protected BoxMapThumbnailDraw mapThumbnailDraw;

    public AsyncGenerateNetMapThumbImage(float width, float height,
            NetImageCallBack imageCallback, Activity context) {
        callback = imageCallback;
        mapThumbnailDraw = new BoxMapThumbnailDraw(context);
        mapThumbnailDraw.setHeight(height);
        mapThumbnailDraw.setWidth(width);

        // The download helper is built from the same activity and is only used when no local map
        // file yields bytes.
        downBean = new DownloadMap(context);
     
    }

    /**
     * Bound to the constructing thread's looper, like any no-argument Handler, so processImage
     * runs on that thread.
     */
    private final Handler handler = new Handler() {
      
        @Override
        public void handleMessage(Message msg) {
            callback.processImage(bitmap);
           
        }

    };

    protected Bitmap generateImage() {
        byte[] buf = null;
        Bitmap bitmap = null;
        // Thumbnails are keyed by id: for id 7 the path is <thumb dir>/7.thrumb. This cache is
        // checked before any map bytes are read, so a hit avoids both disk and network reads of
        // the map.
        final String filepath = getThumbNailPath()+File.separator +getNetMapId()+".thrumb";
        File file = new File(filepath);
        if (file.exists()) {
            bitmap =  readBitmap(file);
        }

        if (bitmap == null) {
             
                // Fall back to the downloaded map when no local copy exists
                try {
                    // Any exception, not only a missing file, leaves buf null and sends the
                    // request to the network.
                    buf = readFile();
                } catch (Exception e) {
                }
                
                if(buf == null )
                   buf = readMapFromNet();
                
                // If both the local read and the download give null, the method returns null and
                // writes no thumbnail.
                if(buf!= null ){
                    final Boxmap map = BoxmapUtil.paraArrayToMap(buf);
                    mapThumbnailDraw.setMap(map);
                    bitmap = mapThumbnailDraw.draw();
           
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

    @SuppressWarnings("resource")
    protected byte[] readFile() throws IOException {
        final String filePath = getMapFilePath();
        InputStream in = null;
        ByteArrayOutputStream byteout = null;
        byte[] buf = null;

        // For id 7 this reads <map dir>/7.map, the same name readMapFromNet writes to, so a
        // download is reused on later calls.
        File file = new File(filePath + File.separator + getNetMapId()+".map");
        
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
    
    /**
     * Returns the downloaded bytes even if caching them fails, so the thumbnail can still be
     * drawn.
     */
    protected byte[] readMapFromNet() {
        
        final int id = getNetMapId();
        byte[] buf = downBean.readMapFromNet(id);
        
        if(buf != null){
            // Cache the downloaded map locally
            final String fileName =  getMapFilePath() + File.separator + getNetMapId() +".map";
            writeFile(buf,fileName);
            
            
        }
        return buf; 
    }
    
    
    /**
     * Failures from both write and close land in the outer catch, so a file whose close failed is
     * removed as well.
     */
    private void writeFile(byte[] buf,final String fileName){
        try{
            FileOutputStream fo = new FileOutputStream(fileName);
            try{
                fo.write(buf);
            }finally{
                fo.close();
            }
        }catch(Exception e){
            // a partial file would be read back later as the cached map
            new File(fileName).delete();
        }
        
    }
   

    public void start() {

        new Thread() {
            public void run() {
                // The field is set before the message is sent, so the callback reads this run's
                // bitmap.
                bitmap = generateImage();
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    public abstract String getMapFilePath();

    public abstract String getThumbNailPath();
    
    /**
     * The id names both cached files, so instances that return the same id share the same .map and
     * .thrumb files.
     */
    public abstract int getNetMapId();

    public interface NetImageCallBack {
        public void processImage(Bitmap bitmap);
    }

}
