/*
 * Checks the two chat runnables against a real MryDialogsActivity. The update runnable, when run,
 * replaces row 0 with a dialog built from the arguments it was constructed with. The notification
 * runnable adds the same notification each time it runs.
 */
package im.wtqzishxlk.ui.hui.chats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import im.wtqzishxlk.tgnet.TLRPC;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChatRunnablesTest {
    private final MryDialogsActivity screen = new MryDialogsActivity();
    private final TLRPC.Chat chat = new TLRPC.Chat(7, "Team");

    @Test
    void updateRunnableUpdatesTheRowWithItsCapturedArguments() {
        // A row already at position 0 makes the update replace it, so the list keeps one entry.
        screen.updateChatDialog(0, -1, false, new TLRPC.Chat(1, "Old"), false);
        Runnable update = new ChatUpdateRunnable(screen, 0, -7, true, chat, true);
        update.run();
        assertEquals(List.of(new MryDialogsActivity.Dialog(-7, true, chat, true)), screen.dialogs);
    }

    @Test
    void notificationRunnableRepeatsTheSameNotificationOnEachRun() {
        Runnable notify = new ChatNotificationRunnable(screen, chat, -7, false);
        notify.run();
        notify.run();
        MryDialogsActivity.Notification expected = new MryDialogsActivity.Notification(chat, -7, false);
        // Records compare by value, so both recorded entries equal expected.
        assertEquals(List.of(expected, expected), screen.notifications);
    }
}
