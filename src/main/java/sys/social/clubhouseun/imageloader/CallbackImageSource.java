package sys.social.clubhouseun.imageloader;

/**
 * Optional extension of {@link ImageDataSource} for data sources that can provide
 * preload callbacks. When the data source implements this interface, the ListPreloader
 * registers itself to be notified when new range data arrives.
 */
public interface CallbackImageSource extends ImageDataSource {
    /**
     * Register callbacks for preload-triggered events.
     */
    void setCallbacks(ListPreloader.PreloadCallbacks callbacks);
}
