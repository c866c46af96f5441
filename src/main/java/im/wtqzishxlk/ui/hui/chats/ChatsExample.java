/*
 * Queues an update runnable and then a notification runnable for one chat on a single-thread
 * executor. It waits up to five seconds for both to finish, then prints what the dialogs screen
 * recorded.
 */
package im.wtqzishxlk.ui.hui.chats;

import im.wtqzishxlk.tgnet.TLRPC;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Example: hands both runnables to an executor and prints the dialogs and notifications they produced. */
public final class ChatsExample {
    private ChatsExample() {
    }

    public static void main(String[] args) throws InterruptedException {
        MryDialogsActivity screen = new MryDialogsActivity();
        TLRPC.Chat news = new TLRPC.Chat(1001, "News");
        // One thread runs tasks in submission order, so the update always runs before the
        // notification.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new ChatUpdateRunnable(screen, 0, -1001L, true, news, false));
        executor.execute(new ChatNotificationRunnable(screen, news, -1001L, true));
        executor.shutdown();
        // The boolean result is ignored: if five seconds pass, the lists are printed as they
        // stand.
        executor.awaitTermination(5, TimeUnit.SECONDS);
        screen.dialogs.forEach(dialog -> System.out.println("dialog " + dialog));
        screen.notifications.forEach(notification -> System.out.println("notification " + notification));
    }
}
