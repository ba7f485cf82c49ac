/*
 * Represents one queued mail task: an id, the account it belongs to, an action code, a time, a
 * priority code and its arguments held as a single string. The action codes and priority codes are
 * separate sets of int constants whose values overlap, so 0 means LABEL as an action but URGENT as
 * a priority. Which meaning applies depends only on the field that holds the code. toString turns
 * both codes into readable names, and canBeInterrupted reports whether the action may be stopped
 * partway.
 */
package com.solnerio.mail.task;

public class Task {

	//for priority
	public static final int URGENT = 0;
	public static final int FOREGROUND = 1;
	public static final int BACKGROUND = 2;
	public static final int IDLE = 3;
	//for action
    public static final int LABEL = 0;
    public static final int FLAG = 1;
    public static final int SYNC_FOLDERS = 2;
    public static final int SEND_MAIL = 3;
    public static final int PERIODIC_SYNC = 4;
    public static final int CHECK_NEW_MAIL = 5;
    public static final int LOAD_MAIL_BY_CONTACT = 6;
    public static final int LOAD_MAIL_BY_LABEL = 7;
    public static final int MOVE_MAIL = 8;
    public static final int LIST_FOLDERS = 9;
    public static final int DELETE_MAIL = 10;
    public static final int LOAD_OLD_MAIL = 11;
    public static final int FETCH_MAIL_CONTENT = 12;
    public static final int IDLE_OPERATION = 13;
    public static final int INITIALIZE_FLAGGED_FLAG = 14;

	public long id;
	public int action;
	/**
	 * Arguments in string form; this class never parses them, so their format is decided wherever
	 * tasks are built and read.
	 */
	public String arguments;
	public String account;
	public long time;
	public int priority;
	
	/**
	 * The parameter order differs from the field order, because account comes before action and
	 * arguments come before priority.
	 */
	public Task(long id, String account, int action, long time, String arguments, int priority) {
		super();
		this.id = id;
		this.action = action;
		this.arguments = arguments;
		this.account = account;
		this.time = time;
		this.priority = priority;
	}

	/**
	 * Combines the two names with a dash; for example, action 2 with priority 1 gives
	 * "SYNC_FOLDERS - FOREGROUND".
	 */
	@Override
	public String toString() {
		return actionToString(this.action) + " - " + priorityToString(this.priority);
	}

	/**
	 * Maps an action code to its constant's name. An unknown code keeps the "Undefine" default and
	 * appends the number, so 99 gives "Undefine(99)". A new action constant needs its own case
	 * here, or it prints this way.
	 */
	private String actionToString(int action) {
		String action_name = "Undefine";
		switch(action) {
		case SYNC_FOLDERS:
			action_name = "SYNC_FOLDERS";
			break;
		case PERIODIC_SYNC:
			action_name = "PERIODIC_SYNC";
			break;
		case CHECK_NEW_MAIL:
			action_name = "CHECK_NEW_MAIL";
			break;
		case LABEL:
			action_name = "LABEL";
			break;
		case SEND_MAIL:
			action_name = "SEND_MAIL";
			break;
		case LOAD_MAIL_BY_CONTACT:
			action_name = "LOAD_MAIL_BY_CONTACT";
			break;
		case LOAD_MAIL_BY_LABEL:
			action_name = "LOAD_MAIL_BY_LABEL";
			break;
		case MOVE_MAIL:
			action_name = "MOVE_MAIL";
			break;
		case FLAG:
			action_name = "FLAG";
			break;
		case LIST_FOLDERS:
			action_name = "LIST_FOLDERS";
			break;
		case DELETE_MAIL:
			action_name = "DELETE_MAIL";
			break;
		case LOAD_OLD_MAIL:
			action_name = "LOAD_OLD_MAIL";
			break;
		case FETCH_MAIL_CONTENT:
			action_name = "FETCH_MAIL_CONTENT";
			break;
		case IDLE_OPERATION:
			action_name = "IDLE_OPERATION";
			break;
		case INITIALIZE_FLAGGED_FLAG:
			action_name = "INITIALIZE_FLAGGED_FLAG";
			break;
		default:
			action_name += "(" + action + ")";
		}
		return action_name;
	}

	/**
	 * Unknown priority codes return plain "Undefine" without the number, unlike actionToString,
	 * because this switch has no default branch.
	 */
	private String priorityToString(int priority) {
		String priority_name = "Undefine";
		switch(priority) {
		case URGENT:
			priority_name = "URGENT";
			break;
		case FOREGROUND:
			priority_name = "FOREGROUND";
			break;
		case BACKGROUND:
			priority_name = "BACKGROUND";
			break;
		case IDLE:
			priority_name = "IDLE";
			break;
		}
		return priority_name;
	}
	
	/**
	 * Returns true only for LOAD_OLD_MAIL (11) and FETCH_MAIL_CONTENT (12). Every other action
	 * code, known or not, gives false.
	 */
	public boolean canBeInterrupted() {
		return action == LOAD_OLD_MAIL || action == FETCH_MAIL_CONTENT;
	}
	

}
