/*
 * Sends a flower or an egg vote for a map and shows the result. postFlower and postEgg show a
 * progress dialog, then post the map id on a new worker thread and read the new count from the
 * reply. The result alert is posted back through mHandler. Pressing OK on a success alert passes
 * the count to the stored callback; on a failure alert it only closes the alert. Because mHandler
 * is bound to the thread that constructs this object, construct it on the UI thread so the alerts
 * are shown there.
 */
package org.norvalio.pushbox.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.net.NetTools;

public class SendFlowerOrEggUpload {

  /**
   * new Handler() binds to the Looper of the constructing thread, so every alert runs on that
   * thread.
   */
  private Handler mHandler = new Handler();
    
  private NetTools netTools = new NetTools();
  private Activity context;
  /**
   * callBack is an instance field shared by every post. A second post before the first dialog's OK
   * replaces it, so that OK calls the newer callback. Each post dismisses its own progress dialog.
   */
  private UpdateShowMapDetail callBack;
  
  public interface UpdateShowMapDetail {
    public void update(int newCount);
  }
  
  public SendFlowerOrEggUpload(Activity context) {
    this.context = context;
  }
  
  /**
   * Assigns callBack and shows the progress dialog synchronously, so call it from the UI thread;
   * the network request runs on the new thread.
   */
  public void postFlower(
      final UpdateShowMapDetail call,
      final int mapId) {
   callBack = call;
   final ProgressDialog progress = new ProgressDialog(context);
   progress.setTitle(R.string.showmap_detail_activity_msg);
   progress.setMessage(context.getText(R.string.showmap_detail_activity_sendflowering));
   progress.show();
   Thread thread = new Thread() {
     @Override
    public void run() {
       Map<String, String> map = new HashMap<String, String>();
       map.put("mapId", String.valueOf(mapId));
       String retData = netTools.postData("http://pushbox-server.example/pushbox/markFlower.action",
           map);
       // Dismissed before any branch, so the progress dialog closes whether the request fails, the
       // reply is malformed or the vote succeeds.
       progress.dismiss();
       // A null reply is shown as a failure without being parsed.
       if (retData == null) {
         showFlowerFailDialog();
       } else {
         int value = ParaUploadRetValue.paraSendFlowerCount(retData);
         // 0 stands for both a malformed reply and a server count of 0, so both show the failure
         // alert. Any other value, e.g. "<v>5</v>" giving 5, shows success, and OK then calls
         // update(5).
         if (value == 0) {
           showFlowerFailDialog();
         } else {
           showFlowerSuccessDialog(value);
         }
       }
     }
   };
   
   thread.start();
  }

  /**
   * Same flow as postFlower, with the markEgg request, the egg progress text and the egg result
   * alerts.
   */
  public void postEgg(
      final UpdateShowMapDetail call,
      final int mapId) {
    callBack = call;
    final ProgressDialog progress = new ProgressDialog(context);
    progress.setTitle(R.string.showmap_detail_activity_msg);
    progress.setMessage(context.getText(R.string.showmap_detail_activity_sendegging));
    progress.show();
    Thread thread = new Thread() {
      @Override
      public void run() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("mapId", String.valueOf(mapId));
        String retData = netTools.postData("http://pushbox-server.example/pushbox/markEgg.action",
            map);
        progress.dismiss();
        if (retData == null) {
          showSendEggFailDialog();
        } else {
          int value = ParaUploadRetValue.paraSendEggCount(retData);
          if (value == 0) {
            showSendEggFailDialog();
          } else {
            showSendEggSuccessDialog(value);
          }
        }
      }
    };
    
    thread.start(); 
  }
  
  /**
   * The show* methods only post to mHandler, so they can be called from any thread, including the
   * worker threads above.
   */
  public void showFlowerSuccessDialog(int value) {
    showSuccessDialog(R.string.showmap_detail_activity_msg, 
        R.string.showmap_detail_activity_sendflower_success, value);
  }
  
  public void showFlowerFailDialog() {
    showFailDialog(R.string.showmap_detail_activity_msg, 
        R.string.showmap_detail_activity_sendflower_fail);
  }

  public void showSendEggSuccessDialog(int value) {
    showSuccessDialog(R.string.showmap_detail_activity_msg,
        R.string.showmap_detail_activity_sendegg_success, value);
  }
  
  public void showSendEggFailDialog() {
    showFailDialog(R.string.showmap_detail_activity_msg,
        R.string.showmap_detail_activity_sendegg_fail);
  }
  
  /**
   * count is captured when the alert is posted, but callBack is read only when OK is clicked; if
   * it is null by then, the click does nothing.
   */
  private void showSuccessDialog(
      final int title,
      final int msg,
      final int count) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        // create() is called on an empty builder, and title, message and button are then set on
        // the AlertDialog itself.
        AlertDialog alert = builder.create();
        alert.setTitle(title);
        alert.setMessage(context.getText(msg));
        alert.setButton(DialogInterface.BUTTON_POSITIVE,
            context.getText(android.R.string.ok),
            new DialogInterface.OnClickListener(){
          public void onClick(DialogInterface dialog, int which) {
            if (callBack != null) {
              callBack.update(count);
            }
          }         
        });
        alert.show();
      }
    });
  }
  
  /**
   * The OK listener is empty, so a failed post never calls the callback and the shown count stays
   * as it was.
   */
  private  void showFailDialog(
      final int title,
      final int msg) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        AlertDialog alert = builder.create();
        alert.setTitle(title);
        alert.setMessage(context.getText(msg));
        alert.setButton(DialogInterface.BUTTON_POSITIVE,
            context.getText(android.R.string.ok),
            new DialogInterface.OnClickListener(){
          public void onClick(DialogInterface dialog, int which) {
          }         
        });
        alert.show();
      }
    });
  }

}
