/*
 * Posts a comment for a map id, signed with the nickname stored by Config. sendComments calls
 * postData on the calling thread and returns the reply as parsed by
 * ParaUploadRetValue.isSendCommentsSuccess.
 */
package org.norvalio.pushbox.upload;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.net.NetTools;

public class SendComments {

  private Activity context;
  private NetTools netTools = new NetTools();
  
  public SendComments(Activity context) {
    this.context = context;
  }
  
  /**
   * Sends the comment under the stored nickname. A failed request gives a null retData, and false.
   */
  public boolean sendComments(int id, String comments) {
    Map<String, String> map = new HashMap<String, String>();
    map.put("mapId", String.valueOf(id));
    map.put("comment", comments);
    // The nickname is read again on every call, so a changed nickname applies from the next
    // comment.
    map.put("nickName", Config.readSelfMessage(context).getNickName());
    String retData = 
        netTools.postData("http://pushbox-server.example/pushbox/addComment.action", map);
    return ParaUploadRetValue.isSendCommentsSuccess(retData);
  }
}
