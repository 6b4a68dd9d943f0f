/*
 * Replays a solved user-made map with its recorded steps, both found through the "_id" extra: the
 * id gives a base name, and <name>.map and <name>.step are read from Config.getSelfBasePath().
 * init must fill in filename and the other fields before super.onCreate, which the existing
 * comment ties to loading the map and steps through initMap and initStep. The menu can restart the
 * map in SelfPushBoxActivity or upload it; the upload item is shown only while is_uploaded is not
 * UPLOADED, and the upload callback refreshes that flag.
 */
package org.norvalio.pushbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.db.PushBoxMapBeanManage;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.map.Step;
import org.norvalio.pushbox.upload.UploadMap;
import org.norvalio.pushbox.util.FileUtil;

/**
 * 根据自定义地图的id，读取一个已经完成的地图以及它的路径文件，
 * 两个文件位于 Config.getSelfBasePath() 目录下，
 * 地图文件名：filename.map，路径文件名：filename.step。
 * 
 * the self map will be render by the class,when player pass the  level.
 * */
public class SelfShowResultActivity extends AbstractShowResultActivity {

    private final int NOT_UPLOADED = 0;
    private final int UPLOADED = 1;

    private int map_id = -1;
    /**
     * Distinct from UPLOAD_MAP_ID, so both items can be in the menu at once and be told apart on
     * selection.
     */
    private final int REPUSHMAP_ID = 1;
    private final int UPLOAD_MAP_ID = 6;
    private int is_uploaded = NOT_UPLOADED;
    private PushBoxMapBeanManage manage;
    private UploadMap uploadMapBean = null;
    private String filename;

    private String readFolder() {
        return Config.getSelfBasePath();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        menu.add(0, REPUSHMAP_ID, 1, R.string.restart_game).setIcon(
                R.drawable.reset);
        return result;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case REPUSHMAP_ID:
            restart();
            break;
        case UPLOAD_MAP_ID:
            uploadMap(map_id);
            break;
        }
        // The superclass is called for every item as well, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    public void uploadMap(int id) {
        // This local filename hides the field of the same name and is looked up again from id.
        String filename = manage.getFileName(id);
        try {
            byte[] data = FileUtil
                    .readFileByPath(Config.getSelfBasePath() + File.separator
                            + filename + ".map");
            UploadMap.UpdateUploadMap in = new UploadMap.UpdateUploadMap() {

                @Override
                public void update(int id) {
                    // Stores the id passed to update with this map, then re-reads the status so
                    // the upload item is gone next time the menu opens.
                    manage.updateUploadStateSuccess(map_id, id);
                    is_uploaded = manage.getUploadedStatus(map_id);
                }
            };
            uploadMapBean.uploadMap(data, in);
        } catch (IOException e) {
        }
    }

    private void restart() {
        Intent in = new Intent();
        Bundle extras = new Bundle();
        extras.putInt("_id", map_id);
        in.putExtras(extras);
        // Opens the play screen for the same map id and finishes this one, so back from the new
        // game does not return to this result screen.
        in.setClass(this, SelfPushBoxActivity.class);
        startActivity(in);
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called before each display of the menu; the upload item is added only if absent and
        // removed only if present, so it never appears twice.
        if (is_uploaded != UPLOADED) {
            MenuItem uploaded = menu.findItem(UPLOAD_MAP_ID);
            if (uploaded == null) {
                menu.add(0, UPLOAD_MAP_ID, 6, R.string.upload_map).setIcon(
                        R.drawable.upload);
            }
        } else {
            MenuItem uploaded = menu.findItem(UPLOAD_MAP_ID);
            if (uploaded != null) {
                menu.removeItem(UPLOAD_MAP_ID);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Boxmap initMap() {
        // Full path of <filename>.map.
        String filepath = readFolder() + File.separator + filename + ".map";

        byte[] buf = null;
        Boxmap boxmap = null;
        try {
            // If reading or parsing throws IOException, boxmap stays null and null is returned.
            buf = this.readFileByPath(filepath);
            boxmap = BoxmapUtil.paraArrayToMap(buf);
        } catch (IOException e) {
        }
        return boxmap;
    }

    @Override
    protected List<Step> initStep() {
        String filepath = readFolder() + File.separator + filename + ".step";
        byte[] buf = null;
        List<Step> list = null;

        try {
            buf = this.readFileByPath(filepath);
            // On IOException the error is logged and null is returned in place of the step list.
            list = BoxmapUtil.paraArrayToStep(buf);
        } catch (IOException e) {
            Log.e(getClass().getName(), "", e);
        }
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // filename must be known before super.onCreate loads the map and steps
        init();
        super.onCreate(savedInstanceState);
    }

    private void init() {
        Intent intent = this.getIntent();
        // All fields are set here, before super.onCreate runs, because the map and step paths
        // depend on filename.
        uploadMapBean = new UploadMap(this);
        manage = new PushBoxMapBeanManage(this);
        map_id = intent.getExtras().getInt("_id");
        filename = manage.getFileName(map_id);
        // Read once here; later only the upload callback changes it.
        is_uploaded = manage.getUploadedStatus(map_id);
    }
}
