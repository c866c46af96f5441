package im.wtqzishxlk.ui.hui.chats;

import im.wtqzishxlk.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.List;

/** The dialogs screen: its list of dialog rows and the chat notifications it has recorded. */
public class MryDialogsActivity {
    public record Dialog(long dialogId, boolean pinned, TLRPC.Chat chat, boolean archived) {
    }

    public record Notification(TLRPC.Chat chat, long dialogId, boolean forced) {
    }

    public final List<Dialog> dialogs = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();

    /** Puts the chat's dialog in the row at position; a position past the last row adds a row. */
    public void updateChatDialog(int position, long dialogId, boolean pinned, TLRPC.Chat chat, boolean archived) {
        Dialog dialog = new Dialog(dialogId, pinned, chat, archived);
        if (position < dialogs.size()) {
            dialogs.set(position, dialog);
        } else {
            dialogs.add(dialog);
        }
    }

    public void onChatNotification(TLRPC.Chat chat, long dialogId, boolean forced) {
        notifications.add(new Notification(chat, dialogId, forced));
    }
}
