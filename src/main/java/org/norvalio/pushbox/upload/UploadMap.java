/*
 * Walks the user through dialog chains that upload a map, set a nick by logging in or registering,
 * change the password, send feedback and report solved maps. Entries that need an identity first
 * read the stored nick through nick() and stop if it is missing. Each flow collects input in an
 * AlertDialog built by ask and fills a form map. It then hands the form to request, which posts it
 * with NetTools and gives the reply to a Result that parses it with ParaUploadRetValue. A failed
 * input check reopens the same flow by calling the method again, which builds a fresh dialog.
 */
package org.norvalio.pushbox.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.model.SelfMessage;
import org.norvalio.pushbox.net.NetTools;
import org.norvalio.pushbox.util.FileUtil;

/**
 * Account, feedback and upload requests to the game server. Each request runs on its own thread
 * behind a progress dialog; results are shown through mHandler on the UI thread.
 */
public class UploadMap {

	/**
	 * Receives the id the server returned for a freshly uploaded map; it is posted to mHandler, so
	 * it runs on the handler's thread.
	 */
	public interface UpdateUploadMap {
		public void update(int id);
	}

	/**
	 * Runs after the nick has been written to Config, so the callback can read the new nick back.
	 */
	public interface UpdateNick {
		public void update();
	}

	/** Reads a reply that is not null; runs on the network thread. */
	private interface Result {
		/**
		 * May throw IllegalStateException on a reply it cannot read; request catches that and
		 * shows its failure message.
		 */
		void done(String ret);
	}

	private Activity context;
	/** Built on the UI thread with this object, so posted work runs there. */
	private Handler mHandler = new Handler();
	/**
	 * NetTools keeps no state, so every request thread shares this one instance.
	 */
	private NetTools netTools = new NetTools();

	public UploadMap(Activity context) {
		this.context = context;
	}

	/**
	 * Needs a stored nick and non-null data. Asks for the map type and an optional note, then
	 * posts the map Base64-encoded and, on success, passes the server's id to callBack.
	 */
	public void uploadMap(final byte[] data, final UpdateUploadMap callBack) {
		final String nick = nick();
		if (nick == null) {
			return;
		}
		// A missing nick has already toasted in nick(); null data instead shows the generic upload
		// error dialog.
		if (data == null) {
			show(R.string.upload_map, R.string.upload_map_othererror);
			return;
		}
		View view = inflate(R.layout.upload_map_settype_dialog);
		final Spinner spinner = (Spinner) view.findViewById(R.id.mapuloadtypeSpinner);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context,
				android.R.layout.simple_spinner_item, new CharSequence[] {
						context.getText(R.string.upload_map_type_netusermap),
						context.getText(R.string.upload_map_type_mapquestion) });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		final EditText ps = (EditText) view.findViewById(R.id.upload_map_ps);
		ask(R.string.upload_map_typeselect, view, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Spinner position 0 is the first entry, the net user map type; any other position
				// maps to the question map type.
				int type = spinner.getSelectedItemPosition() == 0
						? ParaUploadRetValue.PUSH_BOX_UPLOAD_TYPE_NETUSERMAP
						: ParaUploadRetValue.PUSH_BOX_UPLOAD_TYPE_QUESSIONMAP;
				Map<String, String> form = new HashMap<String, String>();
				form.put("nickName", nick);
				form.put("type", String.valueOf(type));
				// text() trims, so a blank note counts as empty and is left out of the form rather
				// than sent as an empty field.
				String note = text(ps);
				if (note.length() > 0) {
					form.put("ps", note);
				}
				// NO_WRAP keeps the Base64 on one line, so no line breaks end up URL-encoded
				// inside the field.
				form.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
				request(R.string.upload_map, R.string.upload_maping, Config.uploadFileUrl, form,
						R.string.upload_map_othererror, new Result() {
					public void done(String ret) {
						final ParaUploadRetValue.UploadMapValue value = ParaUploadRetValue.paraRetValue(ret);
						if (value.getKey() == ParaUploadRetValue.UPLOAD_MAP_RET_SUCCESS) {
							// The callback is posted before show posts its dialog, and the handler
							// runs posts in order, so callBack.update runs before the success
							// dialog appears.
							mHandler.post(new Runnable() {
								public void run() {
									callBack.update(value.getId());
								}
							});
							show(R.string.upload_map, R.string.upload_map_success);
						} else if (value.getKey() == ParaUploadRetValue.UPLOAD_MAP_RET_MAPHASEXIST) {
							show(R.string.upload_map, R.string.upload_map_mapexist);
						} else {
							show(R.string.upload_map, R.string.upload_map_othererror);
						}
					}
				});
			}
		});
	}

	/**
	 * Checks the entered nick with the server, then continues with login when the nick already
	 * exists or with register when it is free.
	 */
	public void addNickName(final UpdateNick callBack) {
		View view = inflate(R.layout.input_nick_dialog);
		final EditText nickName = (EditText) view.findViewById(R.id.nickname);
		ask(R.string.input_nick, view, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final String nick = text(nickName);
				// An empty nick toasts and reopens the nick dialog, so the flow repeats until the
				// user enters text or cancels.
				if (nick.length() == 0) {
					toast(R.string.input_nick_notnull);
					addNickName(callBack);
					return;
				}
				Map<String, String> form = new HashMap<String, String>();
				form.put("nickName", nick);
				request(R.string.add_nick, R.string.input_nick_checking, Config.checkNickUrl, form,
						R.string.add_nick_fail, new Result() {
					public void done(String ret) {
						final boolean exists = ParaUploadRetValue.isNickNameExits(ret);
						// login and register build dialogs, so they are posted to the UI thread
						// instead of being called from the request thread.
						mHandler.post(new Runnable() {
							public void run() {
								if (exists) {
									login(nick, callBack);
								} else {
									register(nick, callBack);
								}
							}
						});
					}
				});
			}
		});
	}

	/** The nick is free: asks for a password twice and registers it. */
	private void register(final String nick, final UpdateNick callBack) {
		View view = inflate(R.layout.create_pass_dialog);
		final EditText password = (EditText) view.findViewById(R.id.password);
		final EditText password2 = (EditText) view.findViewById(R.id.password2);
		ask(R.string.input_pass, view, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String pass = text(password);
				// The empty check comes before the match check, so two blank fields give the
				// not-null toast, not the mismatch one.
				if (pass.length() == 0) {
					toast(R.string.input_pass_notnull);
					register(nick, callBack);
					return;
				}
				// Both fields go through text(), so "pw " and "pw" count as equal.
				if (!pass.equals(text(password2))) {
					toast(R.string.input_pass_notequal);
					register(nick, callBack);
					return;
				}
				Map<String, String> form = new HashMap<String, String>();
				form.put("nickName", nick);
				form.put("password", pass);
				request(R.string.add_nick, R.string.add_nicking, Config.uploadNickUrl, form,
						R.string.add_nick_fail, new Result() {
					public void done(String ret) {
						int code = ParaUploadRetValue.isUploadNickSuccess(ret);
						// Only success stores the nick; a taken nick or any other code just shows
						// a message and leaves Config unchanged.
						if (code == ParaUploadRetValue.UPLOAD_NICK_SUCCESS) {
							saveNick(nick, callBack);
						} else if (code == ParaUploadRetValue.UPLOAD_NICK_EXITS) {
							show(R.string.add_nick, R.string.add_nick_exist);
						} else {
							show(R.string.add_nick, R.string.add_nick_fail);
						}
					}
				});
			}
		});
	}

	/** The nick is taken: asks for its password and logs in. */
	private void login(final String nick, final UpdateNick callBack) {
		View view = inflate(R.layout.login_pass_dialog);
		final EditText password = (EditText) view.findViewById(R.id.password);
		ask(R.string.login_nick, view, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String pass = text(password);
				if (pass.length() == 0) {
					toast(R.string.input_pass_notnull);
					login(nick, callBack);
					return;
				}
				Map<String, String> form = new HashMap<String, String>();
				form.put("nickName", nick);
				form.put("password", pass);
				request(R.string.login_nick, R.string.login_nicking, Config.loginNickUrl, form,
						R.string.add_nick_fail, new Result() {
					public void done(String ret) {
						// Any reply other than a success is reported as a wrong password, and
						// nothing is stored.
						if (ParaUploadRetValue.isLoginNickSuccess(ret)) {
							saveNick(nick, callBack);
						} else {
							show(R.string.login_nick, R.string.loginin_passnotright);
						}
					}
				});
			}
		});
	}

	/** Stores the nick before the callback, which reads it back. */
	private void saveNick(final String nick, final UpdateNick callBack) {
		// Called from the request thread; posting moves the Config write, the callback and the
		// toast onto the UI thread.
		mHandler.post(new Runnable() {
			public void run() {
				SelfMessage self = new SelfMessage();
				self.setNickName(nick);
				Config.writeSelfMessage(context, self);
				callBack.update();
				toast(R.string.add_nick_success);
			}
		});
	}

	/**
	 * Needs a stored nick and shows it in the dialog. It checks here that the new password is
	 * non-empty and typed twice the same, and leaves checking the old one to the server.
	 */
	public void updatePass() {
		final String nick = nick();
		if (nick == null) {
			return;
		}
		View view = inflate(R.layout.change_pass_dialog);
		((TextView) view.findViewById(R.id.show_msg)).setText(nick);
		final EditText oldPassword = (EditText) view.findViewById(R.id.oldpassword);
		final EditText newPassword1 = (EditText) view.findViewById(R.id.new_password1);
		final EditText newPassword2 = (EditText) view.findViewById(R.id.new_password2);
		ask(R.string.change_pass, view, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String pass = text(newPassword1);
				// Each failed check calls updatePass again, which inflates a new dialog, so every
				// field, the old password included, must be typed again.
				if (pass.length() == 0) {
					toast(R.string.input_pass_notnull);
					updatePass();
					return;
				}
				if (!pass.equals(text(newPassword2))) {
					toast(R.string.input_pass_notequal);
					updatePass();
					return;
				}
				Map<String, String> form = new HashMap<String, String>();
				form.put("nickName", nick);
				// Sent even when empty; only the server judges whether the old password is right.
				form.put("oldPassword", text(oldPassword));
				form.put("newPassword", pass);
				request(R.string.change_pass, R.string.change_passing, Config.modifyPassword, form,
						R.string.change_pass_fail_retry, new Result() {
					public void done(String ret) {
						if (ParaUploadRetValue.isUpdatePassSuccess(ret)) {
							show(R.string.change_pass, R.string.change_pass_success);
						} else {
							show(R.string.change_pass, R.string.change_pass_fail);
						}
					}
				});
			}
		});
	}

	/**
	 * Sends feedback text with an optional email. Input checks run before any request, and a
	 * failed check only toasts.
	 */
	public void replyMsg(String msg, String email) {
		// Only null or zero-length text is refused here; the message itself is not trimmed.
		if (msg == null || msg.length() == 0) {
			toast(R.string.reply_msg_cant_null);
			return;
		}
		String mail = email == null ? "" : email.trim();
		// A blank email is allowed and left out of the form. Anything else must match Android's
		// email pattern, so "me@" is refused.
		if (mail.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
			toast(R.string.reply_msg_email_error);
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		form.put("content", msg);
		if (mail.length() > 0) {
			form.put("email", mail);
		}
		request(R.string.reply_msg, R.string.reply_msg_repling, Config.reply, form,
				R.string.abstract_sendlist_activity_sendmsgfail, new Result() {
			public void done(String ret) {
				if (ParaUploadRetValue.isSendRplyMsgSuccess(ret)) {
					show(R.string.reply_msg, R.string.reply_msg_success);
				} else {
					show(R.string.reply_msg, R.string.abstract_sendlist_activity_sendmsgfail);
				}
			}
		});
	}

	/**
	 * Tells the server that the stored nick solved net map mapId.
	 */
	public void markNetMapResolved(int mapId) {
		String nick = nick();
		if (nick == null) {
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		form.put("nickName", nick);
		form.put("mapId", String.valueOf(mapId));
		request(R.string.net_map_updatestate, R.string.net_map_updating, Config.markIResolved, form,
				R.string.net_map_update_fail_retry, new Result() {
			public void done(String ret) {
				if (ParaUploadRetValue.isUpadateNetStateSuccess(ret)) {
					show(R.string.net_map_updatestate, R.string.net_map_update_success);
				} else {
					show(R.string.net_map_updatestate, R.string.net_map_update_fail_retry);
				}
			}
		});
	}

	/**
	 * Reads the step file at stepFile and posts its bytes, Base64-encoded, as the stored nick's
	 * answer to question map mapId.
	 */
	public void uploadQuesstionMapResolved(String stepFile, int mapId) {
		String nick = nick();
		if (nick == null) {
			return;
		}
		byte[] steps = null;
		try {
			steps = FileUtil.readFileByPath(stepFile);
		} catch (IOException e) {
			// shown as a failed upload below
		}
		// steps stays null when reading throws, so a read error and a null result from
		// readFileByPath both end in the same failure dialog.
		if (steps == null) {
			show(R.string.quesstion_map_uploadresolved, R.string.answer_upload_fail);
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		form.put("nickName", nick);
		form.put("mapId", String.valueOf(mapId));
		form.put("data", Base64.encodeToString(steps, Base64.NO_WRAP));
		request(R.string.quesstion_map_uploadresolved, R.string.quesstion_map_uploadresolved_ing,
				Config.uploadAnswerUrl, form, R.string.answer_upload_fail, new Result() {
			public void done(String ret) {
				if (ParaUploadRetValue.isAnswerUploadSuccess(ret)) {
					show(R.string.quesstion_map_uploadresolved, R.string.answer_upload_success);
				} else {
					show(R.string.quesstion_map_uploadresolved, R.string.answer_upload_fail);
				}
			}
		});
	}

	/**
	 * Posts the form on a new thread behind a progress dialog. A null reply, or one the parser
	 * rejects with IllegalStateException, shows failMsg; any other reply goes to result.
	 */
	private void request(final int title, int waitMsg, final String url, final Map<String, String> form,
			final int failMsg, final Result result) {
		// Shown on the calling thread before the worker starts; the worker only dismisses it.
		final ProgressDialog progress = ProgressDialog.show(context, context.getText(title),
				context.getText(waitMsg));
		new Thread() {
			@Override
			public void run() {
				String ret = netTools.postData(url, form);
				// Dismissed before the reply is checked, so it closes in every outcome, including
				// an exception from done other than IllegalStateException.
				progress.dismiss();
				if (ret == null) {
					show(title, failMsg);
					return;
				}
				try {
					result.done(ret);
				} catch (IllegalStateException e) {
					show(title, failMsg);
				}
			}
		}.start();
	}

	/** The stored nick, or null after telling the user to set one. */
	private String nick() {
		// Only a missing SelfMessage gives the toast; a stored one whose nick is null also yields
		// null, but silently.
		SelfMessage self = Config.readSelfMessage(context);
		if (self == null) {
			toast(R.string.input_nickname_first);
			return null;
		}
		return self.getNickName();
	}

	private View inflate(int layout) {
		return LayoutInflater.from(context).inflate(layout, null);
	}

	private static String text(EditText edit) {
		// Trims, so input made only of spaces counts as empty in every length check above.
		return edit.getText().toString().trim();
	}

	/** A dialog holding view, with OK running onOk and Cancel closing it. */
	private void ask(int title, View view, DialogInterface.OnClickListener onOk) {
		// Builds a new dialog on each call, which is how the retry paths show a fresh, empty form;
		// Cancel just closes it.
		new AlertDialog.Builder(context).setTitle(title).setView(view)
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	private void show(final int title, final int msg) {
		// Posted so the network threads can call it as well as the UI thread.
		mHandler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	private void toast(final int msg) {
		// Posted for the same reason as show: callers on request threads must not touch the UI
		// directly.
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
