package com.evvenex.asnconnector.manager;

import java.util.List;

/**
 * What a test does with one user's chat and reads back from it. A chat is named by the partner's address
 * (one-to-one) or by its name (group chat).
 */
public interface ChatUser
{
	/** A chat with this contact, as the app opens one. */
	void open(String partner);

	void group(String name, String... members);

	void rename(String chat, String name);

	void invite(String chat, String member);

	void send(String chat, String text);

	void sendFile(String chat, String path);

	void typing(String chat, boolean typing);

	/** Marks the chat's last message read. */
	void read(String chat);

	void forward(String from, String text, String to);

	/** Oldest first: the text, or the file's name; a forwarded one as "origin > text". */
	List<String> messages(String chat);

	/** The delivery status of the own message with this text. */
	String status(String chat, String text);

	/** The addresses of the contacts shown typing. */
	List<String> typists(String chat);

	List<String> parties(String chat);

	/** The names in the chat list, as a view that comes now gets it from the chat list controller. */
	List<String> overview();

	/** The file received under this name once downloaded, else null. */
	byte[] file(String chat, String name);

	/** The connection ends (logout) once part of the next upload or download is done. */
	void loseConnectionDuringNextTransfer();

	/** Waits for the transfer broken off so, and logs in again: the app resumes it. */
	void reconnect() throws Exception;

	/** Logs out and waits until the server has no session of the user's left. */
	void logOut() throws Exception;
}
