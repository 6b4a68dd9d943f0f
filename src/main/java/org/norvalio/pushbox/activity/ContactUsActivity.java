/*
 * Collects a message and an email address from the two text fields and, when OK is clicked, passes
 * both to UploadMap.replyMsg.
 */
package org.norvalio.pushbox.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.upload.UploadMap;

public class ContactUsActivity extends Activity {
	private EditText replyMsg, email;
	private Button buttonOk;
	private UploadMap upload;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contact_us_activity);
		
		replyMsg = (EditText) this.findViewById(R.id.reply_msg);
		email = (EditText) this.findViewById(R.id.email);
		buttonOk = (Button) this.findViewById(R.id.button_ok);
		
		upload = new UploadMap(this);
		buttonOk.setOnClickListener(new ButtonOnTouchListener());
	}
	
	/**
	 * Each value stays null when its field yields no editable text. The message is trimmed, while
	 * the email is passed exactly as typed.
	 */
	protected class ButtonOnTouchListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String replayMsg = null;
			Editable replyEditable = replyMsg.getEditableText();
			if (replyEditable != null) {
				replayMsg = replyEditable.toString().trim();
			}
			
			String emailStr = null;
			Editable emailEditable = email.getEditableText();
			if (emailEditable != null) {
				emailStr = emailEditable.toString();
			}
			
			upload.replyMsg(replayMsg, emailStr);
		}
	}
}
