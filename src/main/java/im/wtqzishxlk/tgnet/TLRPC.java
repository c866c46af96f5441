package im.wtqzishxlk.tgnet;

/** The chat types the dialogs screen shows. */
public final class TLRPC {
    private TLRPC() {
    }

    /** A chat a dialog shows. */
    public record Chat(long id, String title) {
    }
}
