package org.norvalio.pushbox.model;

/**
 * The local user's identity, stored by Config under self_message_config.
 */
public class SelfMessage {

	private String nickName;

	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
