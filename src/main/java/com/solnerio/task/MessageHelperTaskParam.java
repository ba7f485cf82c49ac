/*
 * Carries the inputs for one MessageHelperTask run as public fields. Every constructor sets
 * action, context, accountEmail and ds through the private base constructor, then fills the
 * selection fields for one family of actions. Fields that a constructor chain does not assign keep
 * their Java defaults.
 */
package com.solnerio.task;

import android.content.Context;

import com.solnerio.database.DataSource;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;

import java.util.List;

public class MessageHelperTaskParam {

    public Context context;
    public int action;

    public String accountEmail;
    public List<MessageThread> threads;
    public List<SolnerioMessage> messages;
    public long[] threadIds;

    public String localFolder;

    public long[] groupId;

    public MessageThread thread;

    public long threadId;

    public DataSource ds;

    private MessageHelperTaskParam(int action, Context context, String accountEmail, DataSource ds) {

        this.action = action;
        this.context = context;
        this.accountEmail = accountEmail;
        this.ds = ds;
    }

    /**
     * For group actions and multi-selections: groupId, localFolder, threads and messages.
     */
    public MessageHelperTaskParam(int action, Context context, String accountEmail, DataSource ds, long[] groupId,
            String localFolder, List<MessageThread> threads, List<SolnerioMessage> messages) {

        this(action, context, accountEmail, ds);
        this.groupId = groupId;
        this.localFolder = localFolder;
        this.threads = threads;
        this.messages = messages;
    }

    /**
     * For single-thread actions; MessageHelperTask takes the id it uses from thread.
     */
    public MessageHelperTaskParam(int action, Context context, String accountEmail, DataSource ds, long threadId,
            String localFolder, MessageThread thread) {
        this(action, context, accountEmail, ds);
        this.threadId = threadId;
        this.localFolder = localFolder;
        this.thread = thread;
    }

    public MessageHelperTaskParam(int action, Context context, String accountEmail, DataSource ds, String localFolder,
            List<MessageThread> threads) {
        // Chains through the single-thread constructor with a null thread and then sets threads,
        // for multi-thread actions.
        this(action, context, accountEmail, ds, action, localFolder, null);

        this.threads = threads;

    }

    /**
     * For actions that need only threadIds, such as MARK_ALL_AS_READ.
     */
    public MessageHelperTaskParam(int action, Context context, String accountEmail, DataSource ds, long[] threadIds) {
        this(action, context, accountEmail, ds);
        this.threadIds = threadIds;
    }

}
