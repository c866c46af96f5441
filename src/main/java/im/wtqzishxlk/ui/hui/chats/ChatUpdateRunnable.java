/*
 * Defers a dialog update: the constructor keeps a list position, dialog id, pinned and archived
 * flags and a chat, and run hands them unchanged to the activity's updateChatDialog.
 */
package im.wtqzishxlk.ui.hui.chats;

import im.wtqzishxlk.tgnet.TLRPC;

public final class ChatUpdateRunnable implements Runnable {
    private final MryDialogsActivity activity;
    private final int position;
    private final long dialogId;
    private final boolean pinned;
    private final TLRPC.Chat chat;
    private final boolean archived;

    public ChatUpdateRunnable(MryDialogsActivity activity, int position, long dialogId, boolean pinned, TLRPC.Chat chat, boolean archived) {
        this.activity = activity;
        this.position = position;
        this.dialogId = dialogId;
        this.pinned = pinned;
        this.chat = chat;
        this.archived = archived;
    }

    @Override
    public final void run() {
        // Fields go through in the same order the constructor takes them, so callers must supply
        // arguments in the order updateChatDialog expects.
        activity.updateChatDialog(position, dialogId, pinned, chat, archived);
    }
}
