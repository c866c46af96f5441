/*
 * Holds a chat, its dialog id and a forced flag from construction, so that running it later, on
 * whatever thread or queue it is posted to, passes those values to the activity's
 * onChatNotification.
 */
package im.wtqzishxlk.ui.hui.chats;

import im.wtqzishxlk.tgnet.TLRPC;

public final class ChatNotificationRunnable implements Runnable {
    private final MryDialogsActivity activity;
    private final TLRPC.Chat chat;
    private final long dialogId;
    private final boolean forced;

    public ChatNotificationRunnable(MryDialogsActivity activity, TLRPC.Chat chat, long dialogId, boolean forced) {
        this.activity = activity;
        this.chat = chat;
        this.dialogId = dialogId;
        this.forced = forced;
    }

    @Override
    public final void run() {
        // Uses only the values fixed at construction, not any state read at run time.
        activity.onChatNotification(chat, dialogId, forced);
    }
}
