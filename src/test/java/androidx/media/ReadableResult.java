package androidx.media;

/** A MediaBrowserServiceCompat.Result a test can read, as a car host reads the children it is sent. */
public class ReadableResult<T> extends MediaBrowserServiceCompat.Result<T> {

    public boolean sent;
    public T items;

    public ReadableResult() {
        super("test");
    }

    /**
     * onResultSent is package-private, which is why this class sits in androidx.media.
     */
    @Override
    void onResultSent(T result) {
        sent = true;
        items = result;
    }
}
