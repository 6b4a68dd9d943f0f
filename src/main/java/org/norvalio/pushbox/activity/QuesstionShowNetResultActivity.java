/*
 * Replays an answer fetched from the server. initMap takes the map id from "_id" and loads the map
 * from the network or local storage. initStep downloads the steps for "result_id", which
 * QuesstionAnswerListActivity passes, and returns null when the download gives nothing.
 */
package org.norvalio.pushbox.activity;

import android.content.Intent;

import java.util.List;

import org.norvalio.pushbox.download.DownloadMap;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.map.Step;

public class QuesstionShowNetResultActivity extends AbstractShowResultActivity {

	private int map_id = -1;

	private int result_id = -1;

	@Override
	protected Boxmap initMap() {
		Intent intent = this.getIntent();
		map_id = intent.getExtras().getInt("_id");
		DownloadMap down = new DownloadMap(this);
		byte[] buf = down.readMapFromNetOrLocal(map_id);
		return BoxmapUtil.paraArrayToMap(buf);
	}

	@Override
	protected List<Step> initStep() {
		DownloadMap down = new DownloadMap(this);
		Intent intent = this.getIntent();
		result_id = intent.getExtras().getInt("result_id");
		byte[] buf = down.readAnswerFromNet(result_id);
		return buf == null ? null : BoxmapUtil.paraArrayToStep(buf);
	}

}
